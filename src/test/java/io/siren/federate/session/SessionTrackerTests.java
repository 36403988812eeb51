/*
 * Checks the session tracker, an action filter that turns actions matching its predicate into
 * sessions while they run. Each session is named by the local node and task id and ends when its
 * listener is answered. Pool size and timeout come through suppliers, so a test can change the
 * timeout while sessions run, and a full pool rejects new sessions until timed-out ones are
 * dropped. Requests go to a stub chain that parks each listener in pending, so the test decides
 * when an action completes.
 */
package io.siren.federate.session;

import io.siren.federate.session.action.admin.cluster.ClearSessionsRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilterChain;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.cluster.node.DiscoveryNodeUtils;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.util.concurrent.EsRejectedExecutionException;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.json.JsonXContent;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class SessionTrackerTests extends ESTestCase {

    /**
     * Only this action name counts as a session in these tests.
     */
    private static final String SEARCH = "indices:data/read/federate/planner/search";

    public void testTracksSessionActionsWhileTheyRun() {
        SessionTracker tracker = tracker(10, 60);
        // A plain search is not tracked, so only task 2 is listed, as "node1:2".
        run(tracker, 1, "indices:data/read/search");
        run(tracker, 2, SEARCH);
        assertEquals(List.of("node1:2"), tracker.getSessions().stream().map(SessionTracker.Session::id).toList());

        // Both parked listeners are answered in the order they were added; answering the tracked
        // one ends its session.
        pending.remove(0).onResponse(null);
        pending.remove(0).onResponse(null);
        assertTrue(tracker.getSessions().isEmpty());
    }

    public void testRejectsWhenThePoolIsFullUntilSessionsTimeOut() throws Exception {
        AtomicInteger timeout = new AtomicInteger(60);
        // A pool of one: a second concurrent session is refused through its future rather than by
        // a thrown exception.
        SessionTracker tracker = new SessionTracker(SEARCH::equals, () -> 1, timeout::get, clusterService());
        run(tracker, 1, SEARCH);
        PlainActionFuture<ActionResponse> rejected = run(tracker, 2, SEARCH);
        expectThrows(EsRejectedExecutionException.class, rejected::actionGet);

        // A zero timeout makes the running session expire; assertBusy retries until the tracker
        // has dropped it.
        timeout.set(0);
        assertBusy(() -> assertTrue(tracker.getSessions().isEmpty()));
        timeout.set(60);
        // With the timeout restored and the pool free, a new session is accepted again.
        run(tracker, 3, SEARCH);
        assertEquals(1, tracker.getSessions().size());
    }

    public void testClearsGivenOrAllSessions() throws Exception {
        SessionTracker tracker = tracker(10, 60);
        for (int id = 1; id <= 3; id++) {
            run(tracker, id, SEARCH);
        }
        // Of the two ids only "node1:2" exists, so one session is freed and the unknown id is
        // ignored.
        assertEquals(1, tracker.clearSessions(new String[] { "node1:2", "node1:9" }));
        // An empty id list clears the two sessions that remain.
        assertEquals(2, tracker.clearSessions(new String[0]));
        assertTrue(tracker.getSessions().isEmpty());

        ClearSessionsRequest request = new ClearSessionsRequest().sessionIds(new String[] { "a" });
        try (XContentParser parser = createParser(JsonXContent.jsonXContent, "{\"session_id\": [\"b\", \"c\"]}")) {
            // Parsed session_id values are appended after the ids already set: "a", then "b" and
            // "c".
            request.fromXContent(parser);
        }
        assertArrayEquals(new String[] { "a", "b", "c" }, request.sessionIds());
        try (XContentParser parser = createParser(JsonXContent.jsonXContent, "{\"ids\": \"b\"}")) {
            // "ids" is not an accepted key, so parsing fails.
            expectThrows(IllegalArgumentException.class, () -> request.fromXContent(parser));
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * list.
     */
    private final List<ActionListener<ActionResponse>> pending = new ArrayList<>();

    private PlainActionFuture<ActionResponse> run(SessionTracker tracker, long taskId, String action) {
        PlainActionFuture<ActionResponse> future = new PlainActionFuture<>();
        ActionFilterChain<ActionRequest, ActionResponse> chain = (task, name, request, listener) -> pending.add(listener);
        // The request is null; the stub chain never reads it.
        tracker.apply(new Task(taskId, "transport", action, "", TaskId.EMPTY_TASK_ID, Map.of()), action, null, future, chain);
        return future;
    }

    private static SessionTracker tracker(int poolSize, int timeout) {
        return new SessionTracker(SEARCH::equals, () -> poolSize, () -> timeout, clusterService());
    }

    private static ClusterService clusterService() {
        ClusterService clusterService = mock(ClusterService.class);
        // The local node is "node1", which gives session ids their "node1:" prefix.
        when(clusterService.localNode()).thenReturn(DiscoveryNodeUtils.create("node1"));
        return clusterService;
    }
}
