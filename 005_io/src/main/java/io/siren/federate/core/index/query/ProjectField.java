/*
 * Models one entry of a join's projected fields and converts it to and from the transport stream
 * and XContent. On the stream an entry is a kind byte, the name, and then the subclass content
 * written by doWriteTo; readFrom switches on that byte to rebuild an aliased or a computed field.
 * parseList walks an array, turning string tokens into unaliased fields and objects into aliased
 * or computed ones through parseObject. The parser must already be on the array start when
 * parseList is called.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.script.Script;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentParser;

/**
 * A field projected by a join: a field of the joined documents, possibly under an alias
 * ({@link AliasedProjectField}), or a value computed by a script ({@link ComputedProjectField}).
 * In XContent, an array whose elements are a field name, or an object with "field" and "alias",
 * or an object with "field", "type" and "script".
 */
public abstract class ProjectField implements Writeable, ToXContentFragment {
    static final ParseField FIELD_FIELD = new ParseField("field");
    static final ParseField ALIAS_FIELD = new ParseField("alias");
    static final ParseField TYPE_FIELD = new ParseField("type");
    static final ParseField SCRIPT_FIELD = new ParseField("script");

    /**
     * These are the wire tags for the kind of field. readFrom rejects any other byte with an
     * IOException, so writer and reader must use the same values.
     */
    private static final byte ALIASED = 0;
    private static final byte COMPUTED = 1;

    private final String name;

    protected ProjectField(String name) {
        this.name = Objects.requireNonNull(name);
    }

    public String getName() {
        return name;
    }

    /**
     * Reads a field written by {@link #writeTo}: its kind, then its content.
     */
    public static ProjectField readFrom(StreamInput in) throws IOException {
        // The kind and the name are read first, in the order writeTo writes them, and the
        // kind-specific content follows.
        byte kind = in.readByte();
        String name = in.readString();
        switch (kind) {
            case ALIASED:
                return new AliasedProjectField(name, in.readOptionalString());
            case COMPUTED:
                return new ComputedProjectField(name, in.readString(), new Script(in));
            default:
                throw new IOException("Unknown projected field kind: " + kind);
        }
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Any subclass other than ComputedProjectField is tagged as aliased, so readFrom rebuilds
        // it as an AliasedProjectField.
        out.writeByte(this instanceof ComputedProjectField ? COMPUTED : ALIASED);
        out.writeString(name);
        doWriteTo(out);
    }

    protected abstract void doWriteTo(StreamOutput out) throws IOException;

    /**
     * Parses the array of projected fields the parser is on.
     */
    public static List<ProjectField> parseList(XContentParser parser) throws IOException {
        // The caller must have moved the parser onto the array. nextToken then steps through the
        // elements until END_ARRAY.
        if (parser.currentToken() != XContentParser.Token.START_ARRAY) {
            throw new ParsingException(parser.getTokenLocation(), "[{}] expects an array of fields", JoinQueryBuilder.PROJECT_FIELD);
        }
        List<ProjectField> fields = new ArrayList<>();
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_ARRAY) {
            if (token == XContentParser.Token.VALUE_STRING) {
                fields.add(new AliasedProjectField(parser.text()));
            } else if (token == XContentParser.Token.START_OBJECT) {
                fields.add(parseObject(parser));
            } else {
                // Numbers, nested arrays and other tokens throw an error instead of being skipped.
                throw new ParsingException(parser.getTokenLocation(), "[{}] unexpected token [{}]", JoinQueryBuilder.PROJECT_FIELD, token);
            }
        }
        return fields;
    }

    private static ProjectField parseObject(XContentParser parser) throws IOException {
        String name = null;
        String alias = null;
        String type = null;
        Script script = null;
        String currentFieldName = null;
        XContentParser.Token token;
        // A FIELD_NAME token only records the key, and the value token that follows is matched
        // against that key. If a key appears twice, its last value wins.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (FIELD_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                name = parser.text();
            } else if (ALIAS_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                alias = parser.text();
            } else if (TYPE_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                type = parser.text();
            } else if (SCRIPT_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                script = Script.parse(parser);
            } else {
                throw new ParsingException(parser.getTokenLocation(), "[{}] does not support [{}]", JoinQueryBuilder.PROJECT_FIELD,
                    currentFieldName);
            }
        }
        // The name is checked before the kind is chosen, so an object that has only a script still
        // fails here.
        if (name == null) {
            throw new ParsingException(parser.getTokenLocation(), "[{}] requires a [{}]", JoinQueryBuilder.PROJECT_FIELD, FIELD_FIELD);
        }
        // A script makes the entry computed, and a computed entry needs a type; any alias is
        // dropped in that case. Without a script any type is dropped and the entry is aliased,
        // e.g. {"field":"a","type":"long"} gives an unaliased field a.
        if (script != null) {
            if (type == null) {
                throw new ParsingException(parser.getTokenLocation(), "[{}] a script field requires a [{}]",
                    JoinQueryBuilder.PROJECT_FIELD, TYPE_FIELD);
            }
            return new ComputedProjectField(name, type, script);
        }
        return new AliasedProjectField(name, alias);
    }
}
