package io.siren.federate.connector.provider;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.Policy;
import java.security.URIParameter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.jdk.JarHell;
import org.elasticsearch.common.io.FileSystemUtils;
import org.elasticsearch.core.PathUtils;

/**
 * Multi-JAR {@link ClassLoader}
 */
public class DriverClassLoader extends ClassLoader implements Closeable {

    /** Logger */
    private final Logger logger = LogManager.getLogger(getClass());

    /** Provider classes by qualified name */
    private final HashMap<String, URLClassLoader> loadersByClassName = new HashMap<>();

    /** Set of driver loaders */
    private final Set<URLClassLoader> driverLoaders = new HashSet<>();

    /** Parent class loader */
    private final ClassLoader parentLoader;

    /** Extension classloader */
    private final ClassLoader extClassLoader;

    /** Drivers path */
    private final Path driversPath;

    /** Policy path */
    private final Path policyPath;

    private static final String POLICY_TYPE = "JavaPolicy";

    private static final String CODEBASE_PREFIX = "codebase.federate";
    private static final String COMMON_NAME = "common";
    private static final String COMMON_CODEBASE_PROPERTY = String.format("%s.%s", CODEBASE_PREFIX, COMMON_NAME); // NOSONAR
    private static final String POLICY_FILE_NAME = "security.policy";

    private static final DirectoryStream.Filter<Path> directoryFilter = new DirectoryStream.Filter<Path>() {
        public boolean accept(Path path) {
            return Files.isDirectory(path);
        }
    };

    /**
     * Creates a new public loader. Please note that this classloader will not load
     * the classes of each folder on its own, but will delegate to a child loader.
     * 
     * @param driversPath directory where the driver jars are stored.
     * @param policyPath  common policy file for the drivers.
     * @param parent      parent classloader for delegation.
     */
    public DriverClassLoader(Path driversPath, Path policyPath, ClassLoader parent) {
        super(parent);
        this.parentLoader = parent;
        this.extClassLoader = findExtClassLoader(parent);
        this.driversPath = driversPath;
        this.policyPath = policyPath;
        // Jars in the root directory are loaded first, one loader per jar, without a jar hell
        // check.
        loadDriverJars(this.driversPath, false);

        // Load the jars of each driver sub-directory together, and check for jar hell
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(this.driversPath, directoryFilter)) {
            for (Path subPath : dirs) {
                if (FileSystemUtils.isAccessibleDirectory(subPath, logger)) {
                    loadDriverJars(subPath, true);
                }
            }
        } catch (IOException e) {
            throw new ElasticsearchException("Could not read driver directory", e);
        }
    }

    /**
     * This method returns the ExtClassLoader. Needed for delegation of the core JDK classes.
     * 
     * @param parent parent classloader
     * @return Ext value
     */
    private static ClassLoader findExtClassLoader(ClassLoader parent) {
        // Returns null if no loader with that class name is in the chain. A URLClassLoader with a
        // null parent delegates to the bootstrap loader only.
        ClassLoader cur = parent;
        while (cur != null) {
            if (cur.getClass().getName().equals("sun.misc.Launcher$ExtClassLoader")) {
                return cur;
            }

            cur = cur.getParent();
        }

        // No extension classloader in the hierarchy
        return null;
    }

    /**
     * Maps a jar name to the system property used by policy files. Unknown names keep the whole
     * file name, so x-1.0.jar gives codebase.federate.x-1.0.jar. Two jars with the same prefix
     * share one property, and the last one set wins.
     */
    private static String jarCodebaseProperty(URL jarUrl) throws URISyntaxException {
        String jarName = PathUtils.get(jarUrl.toURI()).getFileName().toString();
        String name;

        if (jarName.startsWith("presto-jdbc-")) {
            name = "presto";
        } else if (jarName.startsWith("mssql-jdbc-") || jarName.startsWith("sqljdbc")) {
            name = "mssql";
        } else if (jarName.startsWith("dremio-jdbc-")) {
            name = "dremio";
        } else if (jarName.startsWith("ojdbc")) {
            name = "oracle";
        } else if (jarName.startsWith("jtds-")) {
            name = "jtds";
        } else {
            name = jarName;
        }
        return String.format("%s.%s", CODEBASE_PREFIX, name);
    }

    @SuppressWarnings("removal")
    private static Policy loadDriverPolicy(URL policyFile, Set<URL> jarUrls, Path driverDirectory) {
        try {
            final Set<String> originalCodeBaseProperties = new HashSet<>();

            // The common property is tracked so the finally block clears it together with the
            // per-jar properties.
            originalCodeBaseProperties.add(COMMON_CODEBASE_PROPERTY);

            // We add the common codebase path for all drivers: this is the directory where you can place jars not listed explicitly
            // in the security policy used by all drivers.
            System.setProperty(COMMON_CODEBASE_PROPERTY, driverDirectory.toUri().toURL().toString() + "-");

            // For a directory at file:/d/x/ the value is file:/d/x/-, which in policy syntax
            // covers every file below that directory.
            try {
                // Create System properties needed by Security Manager policies
                for (URL j : jarUrls) {
                    String codeBaseSystemProperty = jarCodebaseProperty(j);
                    System.setProperty(codeBaseSystemProperty, j.toString());
                    originalCodeBaseProperties.add(codeBaseSystemProperty);
                }

                // The properties must exist while the file is parsed, so that codebase references
                // in it expand.
                return Policy.getInstance(POLICY_TYPE, new URIParameter(policyFile.toURI()));
            } finally {
                // The properties are cleared afterwards so they cannot affect how the next
                // directory's policy is parsed.
                for (String codeBaseSystemProperty : originalCodeBaseProperties) {
                    System.clearProperty(codeBaseSystemProperty);
                }
            }
        } catch (URISyntaxException | MalformedURLException | NoSuchAlgorithmException e) {
            throw new ProviderException("Could not read Federate connector policy file {}", e, policyFile.toString());
        }
    }

    /**
     * Loads all the JARs located within a folder in a new class loader.
     */
    private void loadDriverJars(Path subPath, boolean failOnJarHell) {
        // Get also a list of jars to check for classpath hell
        Set<URL> jars = new HashSet<>();

        // Get all jars in the drivers directory
        try (DirectoryStream<Path> jarPaths = Files.newDirectoryStream(subPath, "*.jar")) {
            for (Path jarPath : jarPaths) {
                // This same URL set goes to both the class loader and CompositePolicy, so code
                // source locations match by equality.
                URL jarPathUrl = jarPath.toRealPath().toUri().toURL();
                jars.add(jarPathUrl);
            }
        } catch (Throwable t) {
            // Any failure while listing jars stops the whole loader construction.
            throw new ElasticsearchException("Could not read JDBC drivers jars in directory {}", t, subPath.toString());
        }

        // Only when at least one jar was found
        if (jars.size() > 0) {

            if (failOnJarHell) {
                // Check jars for potential hell, we stop if it does not comply
                try {
                    // Only jars inside one subdirectory are checked against each other. Root jars
                    // are never checked.
                    JarHell.checkJarHell(jars, logger::debug);
                } catch (Throwable t) {
                    throw new ElasticsearchException(
                            "Detected conflicting jars in the JDBC drivers directory {}, please remove them and restart Elasticsearch.",
                            t, subPath.toString());
                }

            }

            // Override Java policy file for each driver
            Path driverPolicyPath = Paths.get(subPath.toString(), POLICY_FILE_NAME);
            try {
                // Use the common policy file for drivers if no specific policy is provided
                final Policy driversPolicy;
                // A security.policy file in the directory takes precedence over the common policy
                // file.
                if (FileSystemUtils.exists(driverPolicyPath)) {
                    driversPolicy = loadDriverPolicy(driverPolicyPath.toUri().toURL(), jars, subPath);
                } else if (FileSystemUtils.exists(this.policyPath)) {
                    driversPolicy = loadDriverPolicy(this.policyPath.toUri().toURL(), jars, subPath);
                } else {
                    throw new ProviderException("Drivers policy file not found at {}", this.policyPath.toString());
                }
                // Each loaded directory wraps the current JVM policy, so the policies stack in
                // loading order. Each layer grants its driver policy only to its own jars.
                Policy.setPolicy(new CompositePolicy(Policy.getPolicy(), driversPolicy, jars));
            } catch (MalformedURLException e) {
                throw new ProviderException("Could not read driver policy file.", e);
            }

            // Create either an individual URLClassLoader with multiple 
            // jars for the specific driver, or an individual loader per jar
            if (failOnJarHell) {
                // Register the loader with multiple jars for the driver
                this.driverLoaders.add(
                        URLClassLoader.newInstance(jars.toArray(new URL[jars.size()]), this.extClassLoader));
            } else {
                // The loader only works for one jar and we warn the user about how the jars must be placed
                for (URL url: jars) {
                    logger.warn(
                            "Found driver jar: {} in the root of JDBC Drivers directory: {}. All the jars pertaining to a single Driver should be placed inside their separate sub-folders to be able to access each other. Jars found in the root folder are loaded onto separate classloaders and if a Driver needs more than one jar, you'll get a ClassNotFoundException.",
                            FilenameUtils.getName(url.getPath()), subPath.toString());
                    // Using the extension loader as parent means driver jars cannot see plugin
                    // classes.
                    this.driverLoaders.add(
                            URLClassLoader.newInstance(new URL[] { url }, this.extClassLoader));
                }
            }
        }
    }

    /*
     * Whenever a real class is requested to this classloader, the classloader needs to load it, we need to communicate
     * to our sub classloaders that they should start finding it.
     *
     * (non-Javadoc)
     *
     * @see java.lang.ClassLoader#findClass(java.lang.String)
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // First, delegate to the existing loader
        Class<?> toReturn = null;
        // The parent is tried first. Driver loaders are tried only for names the parent cannot
        // find.
        try {
            toReturn = this.parentLoader.loadClass(name);
        } catch (ClassNotFoundException cnfe) {
            // Look up the cache of loaders
            if (!this.loadersByClassName.containsKey(name)) {
                // The set has no defined order, so if several jars hold the same class, the first
                // loader that finds it is the one used.
                for (URLClassLoader urlClassLoader : this.driverLoaders) {
                    try {
                        toReturn = urlClassLoader.loadClass(name);
                        // This loader is not registered as parallel capable, so loadClass
                        // serializes calls and the HashMap is not accessed concurrently.
                        this.loadersByClassName.put(name, urlClassLoader);
                        break;
                    } catch (ClassNotFoundException ignore) {
                    }
                }
            } else {
                // Pick the loader directly
                URLClassLoader urlClassLoader = this.loadersByClassName.get(name);
                toReturn = urlClassLoader.loadClass(name);
            }
        }

        // This is reached when neither the parent nor any driver loader has the class.
        if (toReturn == null) {
            throw new ClassNotFoundException("Unable to load " + name);
        }

        return toReturn;
    }

    @Override
    public void close() throws IOException {
        // Every loader is closed. The first IOException is thrown and later ones are attached to
        // it as suppressed.
        IOException exception = null;
        for (URLClassLoader urlClassLoader : this.driverLoaders) {
            try {
                urlClassLoader.close();
            } catch (IOException e) {
                if (exception == null) {
                    exception = e;
                } else {
                    exception.addSuppressed(e);
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }
}
