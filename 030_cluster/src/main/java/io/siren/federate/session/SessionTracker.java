/*
 * Acts as an action filter that admits requests of matching actions into a bounded pool and
 * removes each one when its listener completes. apply first expires stale sessions under the
 * tracker's lock, then rejects the request if the pool is full, or else adds the session. Only
 * after that does it pass the request down the chain. getSessions and clearSessions read and drop
 * entries of the same map for the list and clear endpoints.
 */
package io.siren.federate.session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.action.support.ActionFilterChain;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.util.concurrent.EsRejectedExecutionException;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Tracks every request of a session action as a session while it runs on this node. A session is
 * keyed by the id of its task ("nodeId:taskId"). The pool holds at most the session pool size: a
 * request that finds it full is rejected. A session older than the session timeout, in seconds, no
 * longer counts and is dropped from the pool.
 */
public class SessionTracker implements ActionFilter {

    private final Predicate<String> sessionActionFilter;
    private final Supplier<Integer> sizeSessionPool;
    private final Supplier<Integer> sessionTimeout;
    private final ClusterService clusterService;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public SessionTracker(Predicate<String> sessionActionFilter, Supplier<Integer> sizeSessionPool,
                          Supplier<Integer> sessionTimeout, ClusterService clusterService) {
        this.sessionActionFilter = sessionActionFilter;
        this.sizeSessionPool = sizeSessionPool;
        this.sessionTimeout = sessionTimeout;
        this.clusterService = clusterService;
    }

    @Override
    public int order() {
        // Filters run in ascending order, so the lowest value puts this one first, and a rejected
        // request reaches no other filter.
        return Integer.MIN_VALUE;
    }

    @Override
    public <Request extends ActionRequest, Response extends ActionResponse> void apply(Task task, String action, Request request,
                                                                                       ActionListener<Response> listener,
                                                                                       ActionFilterChain<Request, Response> chain) {
        if (sessionActionFilter.test(action) == false) {
            chain.proceed(task, action, request, listener);
            return;
        }
        // Example: local node id abc and task 42 give the id abc:42. The start time is taken
        // before the lock, so waiting for the lock does not make the session look younger.
        final Session session = new Session(new TaskId(clusterService.localNode().getId(), task.getId()).toString(), action,
                System.currentTimeMillis());
        // Read once per request, so the check and the error message use the same value; a size of
        // 0 or less rejects every session request.
        final int poolSize = sizeSessionPool.get();
        // The lock makes expire, size check and put one step, so two concurrent requests cannot
        // both take the last free slot. Removal on completion does not take the lock, which the
        // concurrent map allows.
        synchronized (this) {
            // Expiring first keeps timed-out sessions from counting against the limit. Example:
            // pool size 2 with two sessions past the timeout: both are dropped and the new request
            // is admitted.
            expireSessions();
            if (sessions.size() >= poolSize) {
                listener.onFailure(new EsRejectedExecutionException("the session pool is full: [" + poolSize + "] sessions"));
                return;
            }
            sessions.put(session.id(), session);
        }
        // runBefore drops the session before the caller's listener sees the response or the
        // failure, on both paths. If the session was already cleared or expired, the remove finds
        // nothing and does nothing.
        chain.proceed(task, action, request, ActionListener.runBefore(listener, () -> sessions.remove(session.id())));
    }

    /**
     * The sessions of this node that have not timed out.
     */
    public List<Session> getSessions() {
        // This read is not under the lock. The copy is a snapshot of the concurrent map and may
        // miss changes made while it is taken.
        expireSessions();
        return new ArrayList<>(sessions.values());
    }

    /**
     * Drops the given sessions from the pool, or all of them when no id is given, and returns how many
     * were dropped.
     */
    public synchronized int clearSessions(String[] sessionIds) {
        // An empty array means every session, and the count is the size just before clearing.
        // Dropping a session only frees its slot; its request keeps running.
        if (sessionIds.length == 0) {
            final int size = sessions.size();
            sessions.clear();
            return size;
        }
        int cleared = 0;
        for (String sessionId : sessionIds) {
            // remove returns null for an absent key, so unknown ids add nothing and a repeated id
            // counts once.
            if (sessions.remove(sessionId) != null) {
                cleared++;
            }
        }
        return cleared;
    }

    private void expireSessions() {
        // Example: a timeout of 60 at 1,000,000 ms gives a cutoff of 940,000. A session started at
        // 939,999 is dropped and one started at 940,000 stays.
        final long oldest = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(sessionTimeout.get());
        sessions.values().removeIf(session -> session.startTime() < oldest);
    }

    /**
     * Written as id, action, start time; the stream constructor reads in the same order, so the
     * two must change together.
     */
    public record Session(String id, String action, long startTime) implements Writeable, ToXContentObject {

        public Session(StreamInput in) throws IOException {
            this(in.readString(), in.readString(), in.readLong());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(id);
            out.writeString(action);
            out.writeLong(startTime);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            return builder.startObject()
                    .field("id", id)
                    .field("action", action)
                    .field("start_time_in_millis", startTime)
                    .endObject();
        }
    }
}
