/*
 * Holds two flags for one projected field, whether it is a key and an optional id encoding mode,
 * and moves them through the Elasticsearch stream format. The stream constructor must read in the
 * same order that writeTo writes: a boolean first, then an optional enum. Because of that, a null
 * encoding round-trips as absent.
 */
package io.siren.federate.core.planner.physical;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

public class FieldSettings implements Writeable {

    public enum IdFieldEncoding {
        ENCODE,
        DECODE,
        NONE
    }

    /**
     * Defaults are not a key and no encoding; getEncoding turns the null encoding into an empty
     * Optional.
     */
    private boolean key = false;
    private IdFieldEncoding encoding = null;

    public FieldSettings() {}

    public FieldSettings(StreamInput in) throws IOException {
        key = in.readBoolean();
        encoding = in.readOptionalEnum(IdFieldEncoding.class);
    }

    public boolean isKey() {
        return key;
    }

    public Optional<IdFieldEncoding> getEncoding() {
        return Optional.ofNullable(encoding);
    }

    public void setEncoding(IdFieldEncoding idFieldEncoding) {
        this.encoding = idFieldEncoding;
    }

    public void setKey(boolean isKey) { this.key = isKey; }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeBoolean(key);
        out.writeOptionalEnum(encoding);;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldSettings fieldSettings = (FieldSettings) o;
        return Objects.equals(key, fieldSettings.key) && Objects.equals(encoding, fieldSettings.encoding);
    }

    @Override
    public int hashCode() {
        // The class name is folded into the hash, which matches the getClass check in equals, so a
        // subclass with equal values hashes differently.
        int hashcode = getClass().getName().hashCode();
        hashcode = 31 * hashcode + Objects.hash(key, encoding);
        return hashcode;
    }

    @Override
    public String toString() {
        return String.format("%s:%s", key, encoding);
    }
}
