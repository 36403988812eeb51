/*
 * Covers job request handling without a running cluster. It checks JobType lookup by id or from a
 * set of keys, and how the running-jobs, get-job and job-log requests validate their type. It also
 * checks how GetJobResponse picks a status from the answers of each node, and that
 * SearchJobLogRequest keeps its fields through a write to a byte stream and a read back.
 */
package io.siren.federate.connector.job;

import io.siren.federate.connector.action.job.get.GetJobNodeResponse;
import io.siren.federate.connector.action.job.get.GetJobRequest;
import io.siren.federate.connector.action.job.get.GetJobResponse;
import io.siren.federate.connector.action.job.runningjobs.RunningJobsRequest;
import io.siren.federate.connector.action.job.searchjoblog.SearchJobLogRequest;
import io.siren.federate.connector.ingestion.IngestionJobStatus;
import io.siren.federate.core.constants.CoreConstants;

import java.util.List;
import java.util.Set;

import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNodeUtils;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.test.ESTestCase;

public class JobRequestsTests extends ESTestCase {

    public void testJobTypeIsFoundByItsIdAmongKeys() {
        assertSame(JobType.INGESTION, JobType.fromId("ingestion"));
        // Unknown ids and null both give null rather than an exception.
        assertNull(JobType.fromId("unknown"));
        assertNull(JobType.fromId(null));
        // fromKeys finds the type when any key in the set is a known id and ignores the other
        // keys; a set with no known id gives null.
        assertSame(JobType.INGESTION, JobType.fromKeys(Set.of("other", "ingestion")));
        assertNull(JobType.fromKeys(Set.of("other")));
    }

    public void testRequestsWithoutAKnownTypeAreRejected() {
        // The running-jobs request targets the core node selector instead of listing node ids.
        assertArrayEquals(new String[] { CoreConstants.NODE_SELECTOR }, new RunningJobsRequest("ingestion").nodesIds());
        assertNull(new RunningJobsRequest("ingestion").validate());
        // An unknown type and a missing type give the same "[type] is missing." error, so
        // validation needs a type that resolves.
        assertEquals(List.of("[type] is missing."), new RunningJobsRequest("unknown").validate().validationErrors());
        assertEquals(List.of("[type] is missing."), new GetJobRequest("id", null).validate().validationErrors());
        assertEquals(List.of("[type] is missing."), new SearchJobLogRequest().validate().validationErrors());
    }

    public void testGetJobAnswersTheFirstNodeThatKnowsTheJob() {
        JobStatus status = (JobStatus) IngestionJobStatus.builder().withJobId("job").build();
        GetJobResponse none = new GetJobResponse(ClusterName.DEFAULT,
                List.of(new GetJobNodeResponse(DiscoveryNodeUtils.create("a"), "job", JobType.INGESTION, null)),
                List.of(), "job", JobType.INGESTION);
        // A node answering with a null status does not know the job; when no node knows it, the
        // response holds no job.
        assertNull(none.getJob());

        GetJobResponse found = new GetJobResponse(ClusterName.DEFAULT, List.of(
                new GetJobNodeResponse(DiscoveryNodeUtils.create("a"), "job", JobType.INGESTION, null),
                new GetJobNodeResponse(DiscoveryNodeUtils.create("b"), "job", JobType.INGESTION, status)),
                List.of(), "job", JobType.INGESTION);
        // Node a answers null and node b answers with a status, so getJob passes over the null
        // answer and returns b's status.
        assertEquals(status, found.getJob());
    }

    public void testJobLogSearchKeepsItsFiltersOnTheWire() throws Exception {
        SearchJobLogRequest request = new SearchJobLogRequest().setJobType(JobType.INGESTION).setJobId("job")
                .setState(JobStatus.JobState.ERROR).setStartTimeFrom(1000);
        BytesStreamOutput out = new BytesStreamOutput();
        request.writeTo(out);
        // Reading the bytes back through the stream constructor must restore each filter that was
        // set.
        SearchJobLogRequest read = new SearchJobLogRequest(out.bytes().streamInput());

        assertSame(JobType.INGESTION, read.getJobType());
        assertEquals("job", read.getJobId());
        assertSame(JobStatus.JobState.ERROR, read.getState());
        assertEquals(1000, read.getStartTimeFrom());
        // The end time was never set, and it comes back as JobQueryBuilder.UNSET.
        assertEquals(JobQueryBuilder.UNSET, read.getStartTimeTo());
    }
}
