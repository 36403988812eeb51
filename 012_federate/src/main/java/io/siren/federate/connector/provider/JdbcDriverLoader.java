package io.siren.federate.connector.provider;

import io.siren.federate.connector.common.JdbcConvention;
import io.siren.federate.connector.common.dialect.FederateDialect;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.index.IndexRoot;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.URIParameter;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.jdk.JarHell;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.FileSystemUtils;
import org.elasticsearch.core.PathUtils;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;

/**
 * Loads the provider through a class loader that contains the jars in the drivers directory. It
 * installs a JVM-wide policy that grants the driver jars extra permissions. If setup fails, the
 * cause is kept in initError, and every call except close then throws.
 */
public class JdbcDriverLoader implements DataProvider {
    private final static Logger logger = LogManager.getLogger(JdbcDriverLoader.class);
    private Path pluginDirectory = null;
    private Path driversDirectory = null;
    private Path policyFile = null;
    private ProviderBase driverProvider = null;
    private Throwable initError;
    private Settings settings;

    private final static String JAVA_POLICY_TYPE = "JavaPolicy";
    private final static String PLUGIN_NAME = "siren-federate";
    private final static String CODEBASE_PREFIX = "codebase.federate";
    private final static String COMMON_NAME = "common";
    private final static String COMMON_CODEBASE_PROPERTY = String.format("%s.%s", CODEBASE_PREFIX, COMMON_NAME);
    private final static String PROVIDER_CLASS_NAME = "io.siren.federate.connector.provider.CalciteProviderImpl";
    private final static String INIT_ERROR_MESSAGE = "Could not initialize the JDBC driver loader.";

    @Inject
    public JdbcDriverLoader(final Settings settings, final Environment environment) {
        // When the node attribute is off, driverProvider stays null. checkInitialized then throws
        // with a null cause.
        if (!ConnectorSettings.connectorJdbcNodeAttrSetting.get(settings))
            return;

        // set up the various paths we need; the policy file is taken from the plugin directory if it exists,
        // otherwise it is loaded from the JAR's resources
        final String driversPathSetting = ConnectorSettings.driversPathSetting.get(settings);
        // The default directory is not checked here. A configured path must be an accessible
        // directory, or the constructor throws.
        if (StringUtils.isEmpty(driversPathSetting)) {
            this.driversDirectory = Paths.get(environment.configFile().toString(), "jdbc-drivers");
        } else {
            final Path configuredDriversPath = PathUtils.get(driversPathSetting);
            if (!FileSystemUtils.isAccessibleDirectory(configuredDriversPath, logger)) {
                throw new ElasticsearchException("Cannot access drivers directory at {}.", driversPathSetting);
            }
            this.driversDirectory = configuredDriversPath;
        }
        this.pluginDirectory = Paths.get(environment.pluginsFile().toString(), PLUGIN_NAME);
        // The policy file is only located here. Whether it exists is checked later in
        // buildDriverPolicy.
        if (FileSystemUtils.isAccessibleDirectory(this.pluginDirectory, JdbcDriverLoader.logger)) {
            this.policyFile = Paths.get(this.pluginDirectory.toString(), "drivers-security.policy");
        } else {
            try {
                this.policyFile = Paths.get(getClass().getClassLoader()
                    .getResource("drivers-security.policy").toURI());
            } catch (URISyntaxException | NullPointerException | FileSystemNotFoundException e) {
                // do nothing, an exception will be thrown later if an attempt is made to use this class instance.
                return;
            }
        }
        // The provider gets only the resolved drivers path, not the node settings.
        this.settings = Settings.builder().put("siren.connector.path.drivers",
            this.driversDirectory).build();
        initDriverLoader();
    }

    private void initDriverLoader() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        // A null result leaves driverProvider null, with the cause in initError.
        this.driverProvider = AccessController.doPrivileged((PrivilegedAction<ProviderBase>)() -> {
            // first we create a new class loader including all the driver jars
            ClassLoader classLoader;
            // without an accessible drivers directory, just use the current classloader
            if (!FileSystemUtils.isAccessibleDirectory(this.driversDirectory, logger)) {
                classLoader = getClass().getClassLoader();
            } else {
                // get the list of jars present in the plugin dir (which we get first) and in the driver dir (which we
                // get next), this is used to determine if jars used by the plugin conflict with jars used by drivers.
                Set<URL> driverJarUrls = new HashSet<>();
                Set<URL> pluginJarUrls = new HashSet<>();
                if (FileSystemUtils.isAccessibleDirectory(this.pluginDirectory, logger)) {
                    // Plugin jars are collected only for the conflict check below.
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.pluginDirectory, "*.jar")) {
                        for (Path path : stream) {
                            pluginJarUrls.add(path.toRealPath().toUri().toURL());
                        }
                    } catch (Throwable t) {
                        initError = new ElasticsearchException("Could not read siren-federate jars.", t);
                        return null;
                    }
                }
                // get all the extra jars found in the drivers directory
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.driversDirectory, "*.jar")) {
                    for (Path path : stream) {
                        // toRealPath resolves links, so one jar reached by two paths is added
                        // once. The same URLs build the class loader and are matched by
                        // CombinedPolicy, so they must keep the same form.
                        driverJarUrls.add(path.toRealPath().toUri().toURL());
                    }
                } catch (Throwable t) {
                    initError = new ElasticsearchException("Could not read JDBC drivers jars.", t);
                    return null;
                }
                // then check for jar conflicts between the classpath, the plugin jars and the driver jars
                if (driverJarUrls.size() > 0) {
                    // The classpath, plugin jars and driver jars are checked together. A class
                    // found in two of them stops initialization.
                    Set<URL> jarsToCheck = new HashSet<>(JarHell.parseClassPath());
                    jarsToCheck.addAll(pluginJarUrls);
                    jarsToCheck.addAll(driverJarUrls);
                    try {
                        JarHell.checkJarHell(jarsToCheck, logger::debug);
                    } catch (Throwable t) {
                        initError = new ElasticsearchException("Detected conflicting jars in the JDBC drivers " +
                            "directory, please remove them and restart Elasticsearch.", t);
                        return null;
                    }

                    // now that we know that we don't have conflicting jars across the board, the next step is to
                    // overwrite the Java Policy we are loading with a new version that grants all the permissions we
                    // need for the driver jars.
                    Policy driversPolicy;
                    try {
                        driversPolicy = buildDriverPolicy(policyFile.toUri().toURL(), driverJarUrls);
                    } catch (MalformedURLException | URISyntaxException e) {
                        throw new ElasticsearchException("Could not read driver policy file.", e);
                    }

                    // This replaces the policy for the whole JVM and keeps the current policy as
                    // the base. It runs only from the constructor, so a second run would wrap a
                    // CombinedPolicy.
                    Policy.setPolicy(new CombinedPolicy(Policy.getPolicy(), driversPolicy, driverJarUrls));
                    // this classloader is used to load drivers code, with the plugin's class loader as parent
                    classLoader = URLClassLoader.newInstance(driverJarUrls.toArray(new URL[0]),
                        this.getClass().getClassLoader());
                } else {
                    // no drivers loaded, we can use the default elasticsearch classloader
                    classLoader = getClass().getClassLoader();
                }
            }
            // now load an instance of driverProvider in the context of the new class loader.
            Class<? extends ProviderBase> providerClass;
            try {
                // A class that is not a ProviderBase fails here, and the failure is stored in
                // initError.
                providerClass = classLoader.loadClass(PROVIDER_CLASS_NAME).asSubclass(ProviderBase.class);
                return providerClass.getConstructor(URLClassLoader.class, Logger.class, Settings.class)
                    .newInstance(classLoader, JdbcDriverLoader.logger, settings);
            } catch (Throwable t) {
                initError = t;
                return null;
            }
        });
    }

    /**
     * Maps a jar file name to the system property that the policy file can refer to. For example,
     * "ojdbc8.jar" gives "codebase.federate.oracle", and "foo-1.0.jar" gives
     * "codebase.federate.foo-1.0.jar".
     */
    private String driverCodebaseProperty(URL jarUrl) throws URISyntaxException {
        final String jarName = PathUtils.get(jarUrl.toURI()).getFileName().toString();
        final String property;

        if (jarName.startsWith("presto-jdbc-"))
            property = "presto";
        else if (jarName.startsWith("mssql-jdbc-") || jarName.startsWith("sqljdbc"))
            property = "mssql";
        else if (jarName.startsWith("dremio-jdbc-"))
            property = "dremio";
        else if (jarName.startsWith("ojdbc"))
            property = "oracle";
        else if (jarName.startsWith("jtds-"))
            property = "jtds";
        else
            property = jarName;

        return String.format("%s.%s", CODEBASE_PREFIX, property);
    }

    /**
     * System properties are global. They are set only for the time the policy file is parsed, then
     * cleared in finally, including on failure.
     */
    private Policy buildDriverPolicy(URL policyFile, Set<URL> jarUrls) throws URISyntaxException {
        if (!FileSystemUtils.exists(this.policyFile)) {
            throw new ElasticsearchException("Drivers policy file not found at {}", this.policyFile.toString());
        }
        try {
            // we keep all the codebase properties we set to be able to clear these global variables in
            // a finally block once the policy has been read.
            Set<String> codebaseProperties = new HashSet<>();
            // common codebase root for all the driver jars
            codebaseProperties.add(COMMON_CODEBASE_PROPERTY);
            // a dash is appended so that the content of the directory is what is granted the permissions.
            System.setProperty(COMMON_CODEBASE_PROPERTY, driversDirectory.toUri().toURL().toString().concat("-"));
            try {
                for (URL url : jarUrls) {
                    String property = driverCodebaseProperty(url);
                    // in case two jars map to the same property, the last one wins
                    System.setProperty(driverCodebaseProperty(url), url.toString());
                    codebaseProperties.add(property);
                }

                // Property references in the file are expanded at this point, while the codebase
                // properties are still set.
                return Policy.getInstance(JAVA_POLICY_TYPE,
                    new URIParameter(policyFile.toURI()));
            } finally {
                for (String property : codebaseProperties) {
                    System.clearProperty(property);
                }
            }
        } catch (URISyntaxException | MalformedURLException | NoSuchAlgorithmException e) {
            throw new ElasticsearchException("Could not read Federate connector policy file.", e);
        }
    }

    /**
     * The cause is null when the loader was disabled or the policy resource URI could not be read.
     */
    private void checkInitialized() {
        if (this.driverProvider == null)
            throw new ElasticsearchException(INIT_ERROR_MESSAGE, initError);
    }

    @Override
    public DataSource getDataSource(Datasource datasouce, ClusterSettings settings) throws SQLException {
        checkInitialized();
        return driverProvider.getDataSource(datasouce, settings);
    }

    @Override
    public FederateDialect getDialect(Datasource datasouce, ClusterSettings settings) throws SQLException {
        checkInitialized();
        return driverProvider.getDialect(datasouce, settings);
    }

    @Override
    public JdbcSchema getSchema(Datasource datasouce, IndexRoot root, JdbcConvention convention, ClusterSettings settings) throws SQLException {
        checkInitialized();
        return driverProvider.getSchema(datasouce, root, convention, settings);
    }

    @Override
    public JdbcConvention getConvention(SchemaPlus parentSchema, Datasource datasouce, ClusterSettings settings) throws SQLException {
        checkInitialized();
        return driverProvider.getConvention(parentSchema, datasouce, settings);
    }

    @Override
    public void close() {
        // Does nothing when initialization never produced a provider.
        if (this.driverProvider != null) {
                this.driverProvider.close();
        }
    }
}
