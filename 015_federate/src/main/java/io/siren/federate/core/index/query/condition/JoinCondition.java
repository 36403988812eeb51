/*
 * Holds one join condition: the two fields it relates, the operator that relates them, which
 * bounds may be missing, and the boolean clause kind it belongs to. Instances are built in three
 * ways: directly, from a transport stream, or by parsing XContent in parseJoinConditions. The
 * stream constructor and writeTo must keep the same field order. toXContent writes an
 * operator-keyed object that the parser can read back. equals and hashCode cover all five values.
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
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Immutable once built; every field is final and set in the five-argument constructor, which all
 * other constructors delegate to.
 */
public class JoinCondition implements Writeable, ToXContentObject {
    private final String leftField;

    private final String rightField;

    private final Operator operator;

    // which bounds of this join condition may be missing
    private final OptionalBound bound;

    /**
     * Not parsed from the condition object itself: parseJoinConditions receives it from its caller
     * and stamps the same value on every condition it returns.
     */
    private final BooleanClauseOperator clauseOperator;
    public static final ParseField FIELDS_FIELD = new ParseField("fields");
    public static final ParseField ALLOW_MISSING_BOUND_FIELD = new ParseField("allow_missing_bound");

    public String getLeftField() {
        return leftField;
    }

    public String getRightField() {
        return rightField;
    }

    public Operator getOperator() {
        return operator;
    }

    /**
     * Reads the values in exactly the order writeTo writes them: left, right, operator, bound,
     * clause operator. Reordering either side alone breaks the wire format.
     */
    public JoinCondition(StreamInput input) throws IOException {
        this(input.readString(), input.readString(),
            input.readEnum(Operator.class), input.readEnum(OptionalBound.class),
             input.readEnum(BooleanClauseOperator.class)
        );
    }

    /**
     * Defaults to OptionalBound.NONE and BooleanClauseOperator.MUST, as the other short
     * constructors do for whichever value they omit.
     */
    public JoinCondition(String left, String right, Operator operator) {
        this(left, right, operator, OptionalBound.NONE, BooleanClauseOperator.MUST);
    }

    public JoinCondition(String left, String right, Operator operator, BooleanClauseOperator booleanClauseOperator) {
        this(left, right, operator, OptionalBound.NONE, booleanClauseOperator);
    }

    public JoinCondition(String left, String right, Operator operator, OptionalBound optionalBound) {
        this(left, right, operator, optionalBound, BooleanClauseOperator.MUST);
    }

    public JoinCondition(String left, String right, Operator operator, OptionalBound optionalBound,
                         BooleanClauseOperator booleanClauseOperator) {
        this.leftField = left;
        this.rightField = right;
        this.operator = operator;
        this.bound = optionalBound;
        this.clauseOperator = booleanClauseOperator;
        // Checked only when assertions are enabled. parseCondition runs the same compatibility
        // test itself and throws a ParsingException before it reaches this constructor.
        assert optionalBound.isCompatibleWith(operator);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The order here must mirror the StreamInput constructor.
        out.writeString(leftField);
        out.writeString(rightField);
        out.writeEnum(operator);
        out.writeEnum(bound);
        out.writeEnum(clauseOperator);
    }

    /**
     * Expects the parser to sit on START_ARRAY or START_OBJECT. An array is read element by
     * element, with each element being an object of conditions. Any other current token adds
     * nothing, so the empty check below then throws. The same clause operator is applied to every
     * parsed condition.
     */
    public static List<JoinCondition> parseJoinConditions(XContentParser parser,
                                                          BooleanClauseOperator booleanClauseOperator) throws IOException {
        List<JoinCondition> joinConditions = new ArrayList<>();
        if (parser.currentToken() == XContentParser.Token.START_ARRAY) {
            while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                parseConditionsInto(parser, joinConditions, booleanClauseOperator);
            }
        } else if (parser.currentToken() == XContentParser.Token.START_OBJECT) {
            parseConditionsInto(parser, joinConditions, booleanClauseOperator);
        }
        // Also rejects an empty array or an empty object, not only an unexpected token type.
        if (joinConditions.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(), "[{}] no value specified",
                JoinQueryBuilder.CONDITIONS_FIELD);
        }
        return joinConditions;
    }

    /**
     * Each key of the object is an operator name, so one object can yield several conditions. For
     * example, an object with two operator keys adds two entries in key order.
     */
    private static void parseConditionsInto(XContentParser parser,
                                            List<JoinCondition> joinConditions,
                                            BooleanClauseOperator booleanClauseOperator) throws IOException {
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token != XContentParser.Token.FIELD_NAME) {
                throw new ParsingException(parser.getTokenLocation(), "Expected a field name (operator)");
            }
            String operator = parser.currentName();
            // parseCondition consumes tokens up to the END_OBJECT of the operator's body, so the
            // loop resumes at the next operator key.
            JoinCondition conditionBuilder = JoinCondition.parseCondition(operator, parser, booleanClauseOperator);
            joinConditions.add(conditionBuilder);
        }
    }

    private static JoinCondition parseCondition(String operatorName, XContentParser parser,
                                                BooleanClauseOperator booleanClauseOperator) throws IOException {
        Operator op;
        try {
            // Matching is case-insensitive because the key is upper-cased first. An unknown name
            // makes valueOf throw, which is reported as a ParsingException naming the bad
            // operator.
            op = Operator.valueOf(operatorName.toUpperCase());
        } catch (Exception ex) {
            throw new ParsingException(parser.getTokenLocation(), String.format("Invalid operator specified [%s]", operatorName));
        }
        List<String> on = new ArrayList<>();
        XContentParser.Token token;
        OptionalBound optionalBound = OptionalBound.NONE;
        // Reads the keys of the operator body until its END_OBJECT. Each recognised key consumes
        // its own value tokens inside its branch.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                String fields = parser.currentName();
                if (FIELDS_FIELD.match(fields, parser.getDeprecationHandler())) {
                    token = parser.nextToken();
                    if (token == XContentParser.Token.START_ARRAY) {
                        while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                            String value = parser.textOrNull();
                            // textOrNull gives null for a JSON null element, which is rejected
                            // rather than stored.
                            if (value == null) {
                                throw new ParsingException(parser.getTokenLocation(), "[{}] no value specified", FIELDS_FIELD);
                            }
                            on.add(value);
                        }
                    } else {
                        throw new ParsingException(parser.getTokenLocation(), "[{}] wrong type value", FIELDS_FIELD);
                    }
                } else if (ALLOW_MISSING_BOUND_FIELD.match(fields, parser.getDeprecationHandler())) {
                    token = parser.nextToken();
                    if (token == XContentParser.Token.VALUE_STRING) {
                        String missingBoundsValue = parser.textOrNull();
                        try {
                            // Upper-cased like the operator, so "left" selects LEFT. A name that
                            // is not a constant makes valueOf throw an IllegalArgumentException,
                            // which the catch below turns into a ParsingException.
                            optionalBound = OptionalBound.valueOf(missingBoundsValue.toUpperCase());
                            if (!optionalBound.isCompatibleWith(op)) {
                                // ParsingException is not an IllegalArgumentException, so this one
                                // passes through the catch below unchanged.
                                throw new ParsingException(parser.getTokenLocation(), "[{}] does not support [{}]",
                                    op.name(),
                                    ALLOW_MISSING_BOUND_FIELD.getPreferredName());
                            }
                        } catch (IllegalArgumentException e) {
                            throw new ParsingException(parser.getTokenLocation(),
                                String.format("Invalid value for %s specified [%s]",
                                    ALLOW_MISSING_BOUND_FIELD.getPreferredName(),
                                    missingBoundsValue));
                        }
                    } else {
                        throw new ParsingException(parser.getTokenLocation(), "[{}] wrong type value",
                            ALLOW_MISSING_BOUND_FIELD);
                    }
                } else {
                    // Any key other than fields or allow_missing_bound is rejected.
                    throw new ParsingException(parser.getTokenLocation(), "[{}] does not support [{}]", op.name(),
                        fields);
                }
            }
        }
        // Also fires when the fields key is absent. Only the first two entries are used:
        // ["a","b","c"] gives left a and right b, and c is dropped.
        if (on.size() < 2) {
            throw new ParsingException(parser.getTokenLocation(), "[{}] requires two fields", FIELDS_FIELD);
        }
        return new JoinCondition(on.get(0), on.get(1), op, optionalBound, booleanClauseOperator);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        JoinCondition that = (JoinCondition) obj;
        // All five values must match. Conditions that differ only in clause operator or
        // missing-bound setting are unequal.
        return this.leftField.equals(that.leftField) &&
            this.rightField.equals(that.rightField) &&
            this.operator.equals(that.operator) &&
            this.bound.equals(that.bound) &&
            this.clauseOperator.equals(that.clauseOperator);
    }

    @Override
    public int hashCode() {
        return Objects.hash(leftField, rightField, operator, bound, clauseOperator);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Produces {OPNAME: {fields: [left, right], allow_missing_bound: BOUND}}. Names are
        // upper-case, which parseCondition accepts because it upper-cases keys. The clause
        // operator is not written.
        builder.startObject();
        builder.startObject(operator.name());
        builder.field(FIELDS_FIELD.getPreferredName(), new String[]{leftField, rightField});
        builder.field(ALLOW_MISSING_BOUND_FIELD.getPreferredName(), bound.name());
        builder.endObject();
        builder.endObject();
        return builder;
    }

    @Override
    public String toString() {
        return Strings.toString(this);
    }

    public BooleanClauseOperator getClauseOperator() {
        return clauseOperator;
    }

    public OptionalBound getBound() {
        return bound;
    }

    public boolean hasLeftBound() {
        // True for LEFT or BOTH. hasRightBound below mirrors this with RIGHT or BOTH.
        return bound.equals(OptionalBound.LEFT) || bound.equals(OptionalBound.BOTH);
    }

    public boolean hasRightBound() {
        return bound.equals(OptionalBound.RIGHT) ||
            bound.equals(OptionalBound.BOTH);
    }
}
