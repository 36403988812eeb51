/*
 * Wraps a BenchmarkNodesRequest as a plain action request so it can be sent through the client,
 * and every getter reads through to the wrapped request. On the wire the parent's fields come
 * first and the wrapped request follows. The stream constructor reads them back in that same
 * order.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class BenchmarkActionRequest extends ActionRequest {
    private final BenchmarkNodesRequest request;

    public BenchmarkActionRequest(BenchmarkNodesRequest benchmarkRequest) {
        this.request = benchmarkRequest;
    }

    public BenchmarkActionRequest(StreamInput in) throws IOException {
        super(in);
        this.request = new BenchmarkNodesRequest(in);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // A null request can only come from the first constructor, since the stream constructor
        // always builds one. The getters dereference it unguarded, so validation reports it before
        // they are reached.
        if (request == null) {
            validationException = ValidateActions.addValidationError("request is missing", validationException);
        }
        return validationException;
    }

    public final String getBenchmarkId() {
        return this.request.getBenchmarkId();
    }

    public final BenchmarkFactory.BenchmarkType getTestType() {
        return this.request.getTestType();
    }

    public final String[] getTargetNodes() {
        return this.request.getTargetNodes();
    }

    public final int getPacketSize() {
        return this.request.getPacketSize();
    }

    public final int getThreadCount() {
        return this.request.getThreadCount();
    }

    public final int getPacketCount() {
        return this.request.getPacketCount();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        request.writeTo(out);
    }

}
