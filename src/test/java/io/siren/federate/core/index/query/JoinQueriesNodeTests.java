package io.siren.federate.core.index.query;

import io.siren.federate.core.SirenPlatformPlugin;
import io.siren.federate.core.action.admin.cluster.benchmark.TextDataId;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.CleanJobsNodesRequest;
import io.siren.federate.core.action.job.InitJobAction;
import io.siren.federate.core.action.job.InitJobsNodesRequest;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.partition.ContainerBatch;
import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.vector.NullableLongVector;
import io.siren.federate.core.planner.elasticsearch.FieldType2;
import io.siren.federate.core.planner.physical.AliasedField;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.staging.DataStagingService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.test.ESSingleNodeTestCase;
import org.elasticsearch.xcontent.XContentType;

/**
 * The shard-level join queries run in a plain search, on a node that loads the entry plug-in.
 */
public class JoinQueriesNodeTests extends ESSingleNodeTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return List.of(SirenPlatformPlugin.class);
    }

    public void testDataTermsFiltersAnIndexByStagedValues() throws Exception {
        client().admin().indices().prepareCreate("people").setMapping("company_id", "type=long").get();
        for (int i = 1; i <= 4; i++) {
            client().prepareIndex("people").setId("p" + i).setSource("{\"company_id\":" + i + "}", XContentType.JSON).get();
        }
        client().admin().indices().prepareRefresh("people").get();

        client().execute(InitJobAction.INSTANCE, new InitJobsNodesRequest().setJobId("job1")).get();
        RelDataType type = new JavaTypeFactoryImpl().createJavaType(FieldType2.LongType.class);
        ProjectField[] fields = { new AliasedField(new RelDataTypeFieldImpl("id", 0, type)) };
        CreateDataRequest create = new CreateDataRequest().setJobId("job1").setDataId(new TextDataId("companies"));
        create.setFields(fields);
        assertFalse(client().execute(CreateDataAction.INSTANCE, create).get().hasFailures());

        VectorContainer container = new VectorContainer(getInstanceFromNode(BufferAllocatorService.class).getJobManager("job1").getAllocator(),
                new Schema(() -> Arrays.stream(fields).map(f -> f.toArrowField((byte) 1)).iterator()), 2);
        NullableLongVector ids = (NullableLongVector) container.getVector(0);
        ids.setValue(0, 1, 2);
        ids.setValue(1, 1, 4);
        ids.setValueCount(2);
        container.updateRowCount();
        getInstanceFromNode(DataStagingService.class).getDataStore().findDataEntry("job1", "companies").get()
                .createPartition(List.of()).addPacket("source", new ContainerBatch(container.snapshot()));

        SearchResponse response = client().prepareSearch("people")
                .setQuery(new DataTermsQueryBuilder("company_id", "job1", new TextDataId("companies"), -1, null, null)).get();
        SearchResponse semiJoin = client().prepareSearch("people")
                .setQuery(new HashSemiJoinQueryBuilder("company_id", "job1", new TextDataId("companies"))).get();
        try {
            assertEquals(List.of("p2", "p4"), Arrays.stream(response.getHits().getHits()).map(SearchHit::getId).sorted().toList());
            assertEquals(List.of("p2", "p4"), Arrays.stream(semiJoin.getHits().getHits()).map(SearchHit::getId).sorted().toList());
        } finally {
            response.decRef();
            semiJoin.decRef();
            client().execute(CleanJobAction.INSTANCE, new CleanJobsNodesRequest().setJobIds("job1")).get();
        }
    }
}
