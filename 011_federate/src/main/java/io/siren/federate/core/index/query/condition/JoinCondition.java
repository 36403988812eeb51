/*
 * Holds one join condition, made of two field names, an operator and a boolean clause kind, and
 * moves it between request JSON, the transport stream and XContent output. Parsing accepts one
 * object or an array of objects. Each key of an object is an operator name whose value is an
 * object carrying a fields array, and every key yields its own condition. The stream form writes
 * the four values in the order the stream constructor reads them back, and equality and hashing
 * cover all four.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.index.query.JoinQueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Join condition between a left and a right field, parsed from one or more
 * objects keyed by operator, e.g.
 * {
 *"eq": { "fields": ["left_field", "right_field"]},
 *"gte": { "fields": ["left_number", "right_number"]}
 * }
 *
 */
public class JoinCondition implements Writeable, ToXContentObject {

    private final String leftField;
    private final String rightField;
    private final Operator operator;
    private final BooleanClauseOperator booleanClauseOperator;
    /**
     * Matched through the parser's deprecation handler, so only names this ParseField accepts are
     * taken as the fields key.
     */
    public static final ParseField FIELDS = new ParseField("fields");

    public String getLeftField() { return leftField; }

    public String getRightField() { return rightField; }

    public Operator getOperator() { return operator; }

    /**
     * Reads left field, right field, operator and clause kind, the same order writeTo uses;
     * changing either side alone breaks the wire format.
     */
    public JoinCondition(final StreamInput input) throws IOException {
        this(input.readString(), input.readString(), input.readEnum(Operator.class), input.readEnum(BooleanClauseOperator.class));
    }

    public JoinCondition(final String leftField, final String rightField, final Operator operator) {
        // Conditions built without a clause kind default to MUST.
        this(leftField, rightField, operator, BooleanClauseOperator.MUST);
    }

    public JoinCondition(final String leftField,
                                  final String rightField,
                                  final Operator operator,
                                  final BooleanClauseOperator booleanClauseOperator) {
        this.leftField = leftField;
        this.rightField = rightField;
        this.operator = operator;
        this.booleanClauseOperator = booleanClauseOperator;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(leftField);
        out.writeString(rightField);
        out.writeEnum(operator);
        out.writeEnum(booleanClauseOperator);
    }

    public static List<JoinCondition> parse(XContentParser parser, BooleanClauseOperator booleanClauseOperator) throws IOException {
        List<JoinCondition> joinConditions = new ArrayList<>();
        // For an array, each nextToken lands on an element's START_OBJECT, and parseObject
        // consumes up to that element's END_OBJECT.
        if(parser.currentToken() == XContentParser.Token.START_ARRAY) {
            //array of objects
            while(parser.nextToken() != XContentParser.Token.END_ARRAY) {
                //inner object
                parseObject(parser, joinConditions, booleanClauseOperator);
            }
        } else if(parser.currentToken() == XContentParser.Token.START_OBJECT) {
            //Only one object
            parseObject(parser, joinConditions, booleanClauseOperator);
        }

        // Any other starting token leaves the list empty, as does an empty array or an object with
        // no keys, and these cases are reported here.
        if (joinConditions.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(), "[{}] no value specified", JoinQueryBuilder.CONDITIONS_FIELD);
        }
        return joinConditions;
    }

    private static void parseObject(XContentParser parser, List<JoinCondition> joinConditions, BooleanClauseOperator booleanClauseOperator) throws IOException {
        XContentParser.Token token;
        // Example: {"eq": {...}, "gte": {...}} gives two conditions, one per key, all sharing the
        // clause kind passed in.
        while((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token != XContentParser.Token.FIELD_NAME) {
                throw new ParsingException(parser.getTokenLocation(), "Expected a field name (operator)");
            }
            String operator = parser.currentName();
            JoinCondition conditionBuilder = parseCondition(operator, parser, booleanClauseOperator);
            joinConditions.add(conditionBuilder);
        }
    }

    private static JoinCondition parseCondition(String operatorName,
                                                             XContentParser parser,
                                                             BooleanClauseOperator booleanClauseOperator) throws IOException {
        io.siren.federate.core.index.query.condition.Operator op;
        try {
            // Names are uppercased first, so "gte" and "GTE" both give GTE. A name that is not a
            // constant raises IllegalArgumentException, which is turned into a ParsingException.
            op = io.siren.federate.core.index.query.condition.Operator.valueOf(operatorName.toUpperCase());
        } catch(Exception ex) {
            throw new ParsingException(parser.getTokenLocation(), String.format("Invalid operator specified [%s]", operatorName));
        }

        List<String> on = new ArrayList<>();
        XContentParser.Token token;
        // The first token read here is the START_OBJECT of the operator's value. It is neither a
        // field name nor END_OBJECT, so the loop passes over it and stops at that object's
        // END_OBJECT.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                String fields = parser.currentName();
                if (FIELDS.match(fields, parser.getDeprecationHandler())) {
                    // The fields value must be an array; a null element or a non-array value is
                    // rejected.
                    if(parser.nextToken() == XContentParser.Token.START_ARRAY) {
                        while(parser.nextToken() != XContentParser.Token.END_ARRAY) {
                            String value = parser.textOrNull();
                            if (value == null) {
                                throw new ParsingException(parser.getTokenLocation(), "[{}] no value specified", FIELDS);
                            }
                            on.add(value);
                        }
                    } else {
                        throw new ParsingException(parser.getTokenLocation(), "[{}] wrong type value", FIELDS);
                    }
                } else {
                    // Any key other than fields inside an operator object is an error naming the
                    // operator.
                    throw new ParsingException(parser.getTokenLocation(), "[{}] does not support [{}]", op.name(), fields);
                }
            }
        }
        // Takes the first two names as left and right and ignores any further ones. Fewer than two
        // names are reported as a parsing error.
        if (on.size() < 2) {
            throw new ParsingException(parser.getTokenLocation(), "[{}] requires two field names", FIELDS);
        }
        return new JoinCondition(on.get(0), on.get(1), op, booleanClauseOperator);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (this.getClass() != obj.getClass()) {
            return false;
        }

        final JoinCondition that = (JoinCondition) obj;

        // Compares all four values, matching hashCode, so two conditions that differ only in
        // clause kind are unequal.
        return leftField.equals(that.leftField)
                && rightField.equals(that.rightField)
                && operator.equals(that.operator)
                && booleanClauseOperator.equals(that.booleanClauseOperator);
    }

    @Override
    public int hashCode() {
        return Objects.hash(leftField, rightField, operator, booleanClauseOperator);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        // Writes the operator by its constant name, e.g. {"GTE": {"fields": ["a", "b"]}}. Because
        // parse uppercases names, this output reads back to the same operator. The clause kind is
        // not written here.
        builder.startObject(operator.name());
        builder.field(FIELDS.getPreferredName(), new String[] {leftField, rightField});
        builder.endObject();
        builder.endObject();
        return builder;
    }

    @Override
    public String toString() {
        // Renders the toXContent form as a JSON string.
        return Strings.toString(this);
    }

    public BooleanClauseOperator getBooleanClauseOperator() {
        return booleanClauseOperator;
    }
}
