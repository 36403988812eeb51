/*
 * Writes a ConnectorTaskReport with TaskReport.writeReport, reads it back with readReport and
 * compares the totals. It also checks that a ConnectorSearchTaskRequest without indices fails
 * validation before it is sent.
 */
package io.siren.federate.connector.task;

import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.action.task.ConnectorSearchTaskRequest;
import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.TaskReport;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.test.ESTestCase;

/**
 * The node that runs a connector task sends its report back inside the node response: the totals
 * of every output sent must survive the trip.
 */
public class ConnectorTaskReportTests extends ESTestCase {

    public void testOutputTotalsAreSummedAndSent() throws Exception {
        ConnectorTask.ConnectorTaskReport report = new ConnectorTask.ConnectorTaskReport();
        // Counts added to this counter show up in the report's totals.
        TaskMetrics counter = report.createOutputCounter();
        counter.addDataOutCount(3);
        counter.addDataOutSize(100);
        // Each total gets two additions, 3 + 2 = 5 for the count and 100 + 50 = 150 for the size,
        // and the sums must come back.
        counter.addDataOutCount(2);
        counter.addDataOutSize(50);
        VirtualIndexSearchResponse response = VirtualIndexSearchResponse.empty();
        // The empty response's SearchResponse is taken out and released with decRef, so the report
        // is sent without hits and no reference is left held.
        SearchResponse hits = response.getSearchResponse();
        response.setSearchResponse(null);
        hits.decRef();
        report.setResponse(response);
        report.setTruncated(true);

        BytesStreamOutput out = new BytesStreamOutput();
        TaskReport.writeReport(report, out);
        // readReport gives back a ConnectorTaskReport, so the concrete report type is carried in
        // the stream.
        ConnectorTask.ConnectorTaskReport received = (ConnectorTask.ConnectorTaskReport) TaskReport.readReport(out.bytes().streamInput());
        assertEquals(5, received.getDataOutCount());
        assertEquals(150L, received.getDataOutSize());
        assertTrue(received.isTruncated());
        // The input count was never set and comes back as -1.
        assertEquals(-1, received.getDataInCount());
    }

    public void testSearchWithoutIndicesIsRefusedBeforeItIsSent() {
        // writeTo would fail on the missing indices when the request goes to another node
        ConnectorSearchTaskRequest request = new ConnectorSearchTaskRequest("node").query(QueryBuilders.matchAllQuery());
        // Validation reports the missing indices, so the error is raised on the sending node.
        assertTrue(request.validate().validationErrors().contains("Indices cannot be null"));
    }
}
