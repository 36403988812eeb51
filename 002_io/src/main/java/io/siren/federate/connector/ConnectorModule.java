/*
 * Guice module that binds eleven connector services as eager singletons, so the injector builds
 * one shared instance of each while it is being created rather than on first injection.
 * ConnectorPlugin installs this module only on non-transport clients. The lifecycle services that
 * ConnectorPlugin lists for the node are among these bindings.
 */
package io.siren.federate.connector;

import io.siren.federate.connector.auth.AuthorizedClientProvider;
import io.siren.federate.connector.datasource.DatasourceFactory;
import io.siren.federate.connector.ingestion.IngestionService;
import io.siren.federate.connector.jdbc.ElasticVirtualQueryHandler;
import io.siren.federate.connector.jdbc.JdbcSearchService;
import io.siren.federate.connector.jdbc.QueryService;
import io.siren.federate.connector.jobs.JobService;
import io.siren.federate.connector.master.MasterNodeService;
import io.siren.federate.connector.provider.JdbcDriverLoader;
import io.siren.federate.connector.virtualindex2.VirtualIndexResolver;
import io.siren.federate.connector.virtualindex2.VirtualIndexService;

import org.elasticsearch.common.inject.AbstractModule;

public class ConnectorModule extends AbstractModule{

	@Override
	protected void configure() {
		// Because these are eager, an exception in any of these constructors surfaces when the
		// injector is built at node startup, not later on first use.
		bind(AuthorizedClientProvider.class).asEagerSingleton();
		bind(DatasourceFactory.class).asEagerSingleton();
		bind(IngestionService.class).asEagerSingleton();
		bind(JdbcSearchService.class).asEagerSingleton();
		bind(ElasticVirtualQueryHandler.class).asEagerSingleton();
		bind(QueryService.class).asEagerSingleton();
		bind(JobService.class).asEagerSingleton();
		bind(MasterNodeService.class).asEagerSingleton();
		bind(JdbcDriverLoader.class).asEagerSingleton();
		bind(VirtualIndexService.class).asEagerSingleton();
		bind(VirtualIndexResolver.class).asEagerSingleton();
	}

}
