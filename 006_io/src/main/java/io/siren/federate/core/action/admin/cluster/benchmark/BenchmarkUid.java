/*
 * Identifies a benchmark data entry by a single string, which callers in this package fill with
 * the job id. That string serves as uid, key, text form and JSON value. Equality and hashing use
 * it alone, so two instances built from the same job id match.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import io.siren.federate.core.io.data.DataId;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class BenchmarkUid implements DataId, ToXContentFragment {

    private String uid;
    
    public BenchmarkUid(String uid) {
        this.uid = uid;
    }

    /**
     * Reads the one string that writeTo writes; the wire form is just that string, so the two
     * methods must change together.
     */
    public BenchmarkUid(StreamInput in) throws IOException {
        uid = in.readString();
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getKey() {
        return uid;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || !(other instanceof BenchmarkUid)) {
            return false;
        }
        BenchmarkUid that = (BenchmarkUid) other;
        return Objects.equals(uid, that.uid);
    }

    @Override
    public String toString() {
        return uid;
    }

    /**
     * Emits the uid as a bare value rather than an object, since this type is an XContent
     * fragment.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        return builder.value(toString());
    }
    
}
