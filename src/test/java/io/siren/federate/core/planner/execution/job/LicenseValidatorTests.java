/*
 * Checks that the licence validator refuses a search request, both when the licence service finds
 * no licence and when looking it up fails. Each test builds a validator over a real
 * LicenseService. That service uses a node client whose every executed action hands its listener
 * to a test-supplied callback, so the callback decides how the lookup answers. The thread pool and
 * cluster service are made fresh for each test and closed in reverse order.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.license.LicenseService;
import io.siren.federate.session.action.admin.cluster.GetSessionsResponse;

import java.util.List;
import java.util.function.Consumer;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.test.ClusterServiceUtils;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.test.client.NoOpNodeClient;
import org.elasticsearch.threadpool.TestThreadPool;

import solutions.siren.license.core.LicenseException;

/**
 * The licence gate that the planner search and PIT close actions run before the planner.
 */
public class LicenseValidatorTests extends ESTestCase {

    private TestThreadPool threadPool;
    private ClusterService clusterService;

    @Override
    public void setUp() throws Exception {
        super.setUp();
        threadPool = new TestThreadPool(getTestName());
        // The cluster service runs on the thread pool, so the pool must exist first.
        clusterService = ClusterServiceUtils.createClusterService(threadPool);
    }

    @Override
    public void tearDown() throws Exception {
        // Close the cluster service before terminating the pool it runs on.
        clusterService.close();
        terminate(threadPool);
        super.tearDown();
    }

    public void testRequestIsRefusedWithoutALicense() {
        LicenseValidator validator = validator(
                listener -> listener.onResponse(new GetSessionsResponse(clusterService.getClusterName(), List.of(), List.of())));
        LicenseException e = expectThrows(LicenseException.class, () -> validator.validate(new SearchRequest()));
        assertEquals("Invalid license: license", e.getMessage());
    }

    public void testRequestIsRefusedWhenTheValidationFails() {
        // A failed lookup is not passed through as is; it comes back as a LicenseException with
        // its own message and a cause attached.
        LicenseValidator validator = validator(listener -> listener.onFailure(new IllegalStateException("sessions unavailable")));
        LicenseException e = expectThrows(LicenseException.class, () -> validator.validate(new SearchRequest()));
        assertEquals("Failed to validate license", e.getMessage());
        assertNotNull(e.getCause());
    }

    @SuppressWarnings("unchecked")
    private LicenseValidator validator(Consumer<ActionListener<GetSessionsResponse>> sessions) {
        NoOpNodeClient client = new NoOpNodeClient(threadPool) {
            @Override
            public <Request extends ActionRequest, Response extends ActionResponse> void doExecute(
                    ActionType<Response> action, Request request, ActionListener<Response> listener) {
                // The cast holds only while the response the service waits for on this client is a
                // GetSessionsResponse.
                sessions.accept((ActionListener<GetSessionsResponse>) listener);
            }
        };
        return new LicenseValidator(new LicenseService(clusterService, client));
    }
}
