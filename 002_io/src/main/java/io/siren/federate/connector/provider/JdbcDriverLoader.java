package io.siren.federate.connector.provider;

import io.siren.federate.connector.jdbc.SirenJdbcConvention;

import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlDialect;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.FileSystemUtils;
import org.elasticsearch.core.PathUtils;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex2.VirtualIndex;

/**
 * Loads CalciteProviderImpl by name through the driver class loader and forwards every call to it.
 * Setup failures are recorded rather than thrown, and they surface on the first call.
 */
public class JdbcDriverLoader implements CalciteProvider {

    /** Logger */
    private static final Logger logger = LogManager.getLogger(JdbcDriverLoader.class);

    /** Plugin directory */
    private Path pluginPath;

    /** Drivers jars directory */
    private Path driversPath;

    /** Public policy file */
    private Path policyPath;

    /** Reference to the actual provider. Can be invoked with specific priviledges. */
    private CalciteProvider delegate;

    /** Error during initialization */
    private Throwable initError;

    /** Provider settings */
    private Settings settings;

    /** Reference to the cluster settings */
    private ClusterSettings clusterSettings;

    /** Federate plugin directory name */
    private static final String PLUGIN_NAME = "siren-federate";

    /** Policy file name */
    private static final String POLICY_FILE_NAME = "drivers-security.policy";

    /** ProviderImpl class name */
    private static final String PROVIDER_CLASS_NAME = "io.siren.federate.connector.provider.CalciteProviderImpl";

    /** Error message when the provider initialization fails */
    private static final String INIT_FAILURE_MESSAGE = "Could not initialize the JDBC driver loader.";

    /**
     * Public constructor.
     * 
     * @param settings    Settings.
     * @param environment Node environment.
     * @param service     Reference to the Elasticseach cluster service.
     */
    @Inject
    public JdbcDriverLoader(Settings settings, Environment environment,
            ClusterService service) {
        // Plugin settings disable the JDBC drivers functionality
        if (!ConnectorSettings.jdbcNodeAttributeSetting.get(settings)) {
            // When JDBC is disabled, the delegate stays null, so every call except close throws
            // INIT_FAILURE_MESSAGE.
            return;
        }

        // Cluster settings
        this.clusterSettings = service.getClusterSettings();

        // Settings for the Drivers path
        String pathSetting = ConnectorSettings.PATH_DRIVERS_SETTING.get(settings);
        // The default directory under the config path is not checked here. initDelegate checks
        // whether it is accessible.
        if (StringUtils.isEmpty(pathSetting)) {
            // No location provided in the node settings.
            this.driversPath = Paths.get(environment.configFile().toString(), "jdbc-drivers");
        } else {
            Path path = PathUtils.get(pathSetting);
            if (!FileSystemUtils.isAccessibleDirectory(path, logger)) {
                // An explicitly configured directory must be accessible, otherwise node
                // construction fails.
                throw new ElasticsearchException("Cannot access drivers directory at {}.", pathSetting);
            }
            this.driversPath = path;
        }

        // Plugin path
        this.pluginPath = Paths.get(environment.pluginsFile().toString(), PLUGIN_NAME);

        // First we look for the policy in our plugin path
        if (FileSystemUtils.isAccessibleDirectory(pluginPath, logger)) {
            // The policy path is set without checking that the file exists. DriverClassLoader
            // fails later if neither this file nor a per-driver policy is found.
            this.policyPath = Paths.get(this.pluginPath.toString(), POLICY_FILE_NAME);
        } else {
            // As a fall back, we try to find the policy among the resources
            try {
                this.policyPath = Paths.get(getClass().getClassLoader().getResource(POLICY_FILE_NAME).toURI());
            } catch (URISyntaxException | NullPointerException | FileSystemNotFoundException e) {
                // On this path the delegate stays null and initError stays null.
                return;
            }
        }

        // Create the settings to initialize the provider objects
        this.settings = Settings.builder().put("siren.connector.path.drivers", this.driversPath).build();
        initDelegate();
    }

    @SuppressWarnings("unchecked")
    private void initDelegate() {
        SpecialPermission.check(); // NOSONAR
        this.delegate = (CalciteProvider) AccessController.doPrivileged((PrivilegedAction<CalciteProvider>) () -> {
            ClassLoader driverClassLoader;
            if (FileSystemUtils.isAccessibleDirectory(this.driversPath, logger)) {
                try {
                    driverClassLoader = new DriverClassLoader(this.driversPath, this.policyPath, getClass().getClassLoader());
                } catch (ElasticsearchException e) {
                    this.initError = e;
                    return null;
                }
            } else {
                // Without an accessible drivers directory, the loader that defined this class is
                // used instead.
                driverClassLoader = getClass().getClassLoader();
            }

            Throwable caught;
            try {
                // The constructor is looked up by its exact parameter types, so it must match the
                // CalciteProviderImpl constructor.
                Class<? extends CalciteProvider> cls = (Class<? extends CalciteProvider>) driverClassLoader
                        .loadClass(PROVIDER_CLASS_NAME).asSubclass(CalciteProvider.class);
                Constructor<?> ctor = cls.getConstructor(ClassLoader.class, Logger.class, ClusterSettings.class, Settings.class); // NOSONAR
                return (CalciteProvider) ctor.newInstance(driverClassLoader, logger, this.clusterSettings, this.settings);
            } catch (Throwable t) {
                caught = t;
            }
            this.initError = caught;
            return null;
        });
    }

    /**
     * Called before every delegated call except close.
     */
    private void ensureInitialized() {
        if (this.delegate == null) {
            throw new ElasticsearchException(INIT_FAILURE_MESSAGE, this.initError);
        }
    }

    @Override
    public DataSource getDataSource(Datasource datasource) {
        ensureInitialized();
        return this.delegate.getDataSource(datasource);
    }

    @Override
    public SqlDialect getDialect(DatabaseMetaData databaseMetaData) {
        ensureInitialized();
        return this.delegate.getDialect(databaseMetaData);
    }
    

	@Override
	public JdbcSchema getSchema(Datasource datasource, VirtualIndex root, SirenJdbcConvention convention) {
		ensureInitialized();
        return this.delegate.getSchema(datasource, root, convention);
	}

    @Override
    public SirenJdbcConvention getConvention(SchemaPlus parentSchema, Datasource datasource, SqlDialect sqlDialect) {
        ensureInitialized();
        return this.delegate.getConvention(parentSchema, datasource, sqlDialect);
    }

    @Override
    public void close() {
        // If the loader is initialized, we close and dispose the existing delegate
        if (this.delegate != null) {
            // With no delegate there are no pools to close.
            this.delegate.close();
        }
    }

}
