/*
 * Tests the requests that create or delete data on nodes. It checks which nodes they target by
 * default, the validation errors returned when fields are missing, and a round trip through a
 * stream for both the top-level request and the per-node DeleteDataRequest.Request.
 */
package io.siren.federate.core.action.data;

import io.siren.federate.core.action.admin.cluster.benchmark.TextDataId;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.data.delete.DeleteDataRequest;
import io.siren.federate.core.io.cache.DataId;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.test.ESTestCase;

public class DataRequestsTests extends ESTestCase {

    /**
     * The data id travels as a named writeable of type DataId, so reading it back needs this
     * entry, which maps TextDataId's writeable name to its stream constructor.
     */
    private static final NamedWriteableRegistry REGISTRY = new NamedWriteableRegistry(
            List.of(new NamedWriteableRegistry.Entry(DataId.class, TextDataId.WRITEABLE_NAME, TextDataId::new)));

    public void testRequestWithoutIdsReportsBothAndTargetsDataNodes() {
        DeleteDataRequest request = new DeleteDataRequest();
        // With no node ids given, the request targets the "data:true" selector, meaning data
        // nodes.
        assertArrayEquals(new String[] { "data:true" }, request.nodesIds());
        // Both missing fields are reported together, job id first and data id second.
        assertEquals(List.of("Job id is missing", "Data id is missing"), request.validate().validationErrors());

        request.setJobId("job").setDataId(new TextDataId("data"));
        assertNull(request.validate());
        // Node ids passed to the constructor replace the default selector.
        assertArrayEquals(new String[] { "a", "b" }, new DeleteDataRequest("a", "b").nodesIds());
    }

    public void testCreateRequestAlsoNeedsItsFields() {
        CreateDataRequest request = new CreateDataRequest().setJobId("job").setDataId(new TextDataId("data"));
        // With job and data ids set, only the missing payload is reported, so a create request
        // needs all three fields.
        assertEquals(List.of("Payload is missing"), request.validate().validationErrors());
    }

    public void testJobAndDataIdsSurviveTheWire() throws Exception {
        DeleteDataRequest request = new DeleteDataRequest("a").setJobId("job").setDataId(new TextDataId("data"));
        BytesStreamOutput out = new BytesStreamOutput();
        request.writeTo(out);
        DeleteDataRequest read = new DeleteDataRequest(in(out));
        assertEquals("job", read.getJobId());
        assertEquals(new TextDataId("data"), read.getDataId());

        // The per-node request is written and read on its own, without the node ids of the
        // top-level request.
        out = new BytesStreamOutput();
        new DeleteDataRequest.Request("job", new TextDataId("data")).writeTo(out);
        DeleteDataRequest.Request node = new DeleteDataRequest.Request(in(out));
        assertEquals("job", node.getJobId());
        assertEquals("data", node.getDataId().getIdentifier());
    }

    /**
     * Wraps the written bytes so that named writeables such as the DataId resolve through
     * REGISTRY.
     */
    private static StreamInput in(BytesStreamOutput out) throws IOException {
        return new NamedWriteableAwareStreamInput(out.bytes().streamInput(), REGISTRY);
    }
}
