/*
 * Holds a projected field name with an optional alias and writes it in both wire and XContent
 * forms. ProjectField.writeTo writes the kind byte and the name before calling doWriteTo, so
 * doWriteTo adds only the alias. toXContent uses the short string form when there is no alias, so
 * the output reads back through ProjectField.parseList.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A field of the joined documents, projected under its own name or under an alias.
 */
public class AliasedProjectField extends ProjectField {

    @Nullable
    private final String alias;

    public AliasedProjectField(String name) {
        this(name, null);
    }

    public AliasedProjectField(String name, @Nullable String alias) {
        super(name);
        this.alias = alias;
    }

    public Optional<String> getAlias() {
        return Optional.ofNullable(alias);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeOptionalString(alias);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Without an alias the field is written as a bare name such as "title", the same form
        // parseList turns back into an unaliased field.
        if (alias == null) {
            return builder.value(getName());
        }
        builder.startObject();
        builder.field(FIELD_FIELD.getPreferredName(), getName());
        builder.field(ALIAS_FIELD.getPreferredName(), alias);
        return builder.endObject();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes means a computed field with the same name is never equal to this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AliasedProjectField that = (AliasedProjectField) o;
        return getName().equals(that.getName()) && Objects.equals(alias, that.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), alias);
    }
}
