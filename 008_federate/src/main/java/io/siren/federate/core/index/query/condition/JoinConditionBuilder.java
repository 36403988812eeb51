/*
 * Holds one parsed join condition: a left and a right field name, a comparison operator, which
 * sides may lack a bound, and the boolean clause it joins under. Instances come from the JSON
 * request through parse. They travel between nodes through writeTo and the StreamInput
 * constructor, and render back to JSON through toXContent. Parsing accepts one object or an array
 * of objects, and each operator key inside an object yields its own builder. The chained
 * constructors fill absent settings with OptionalBound.NONE and BooleanClauseOperator.MUST.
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

public class JoinConditionBuilder implements Writeable, ToXContentObject {
    /**
     * First entry of the request's fields array; rightField holds the second.
     */
    private final String leftField;

    private final String rightField;
    private final Operator operator;
    /**
     * Says whether the left side, the right side, both sides or neither may be missing;
     * hasLeftBound and hasRightBound read it.
     */
    private final OptionalBound optionalBound;
    /**
     * Not part of the JSON form; parse takes it from its caller and applies it to every condition
     * it builds.
     */
    private final BooleanClauseOperator clauseOperator;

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
     * FIELDS and ALLOW_MISSING_BOUND are the only keys parseCondition accepts inside an operator's
     * object; any other key is rejected.
     */
    public static final ParseField FIELDS = new ParseField("fields");
    public static final ParseField ALLOW_MISSING_BOUND = new ParseField("allow_missing_bound");

    /**
     * Reads the five values in the same order writeTo writes them; changing either order without
     * the other breaks transport between nodes.
     */
    public JoinConditionBuilder (StreamInput input) throws IOException {
        this(input.readString(), input.readString(), input.readEnum(Operator.class),
                input.readEnum(OptionalBound.class), input.readEnum(BooleanClauseOperator.class));
    }

    public JoinConditionBuilder (String leftField, String rightField, Operator operator) {
        this(leftField, rightField, operator, OptionalBound.NONE, BooleanClauseOperator.MUST);
    }

    public JoinConditionBuilder (String leftField, String rightField, Operator operator, BooleanClauseOperator booleanClauseOperator) {
        this(leftField, rightField, operator, OptionalBound.NONE, booleanClauseOperator);
    }

    public JoinConditionBuilder (String leftField, String rightField, Operator operator,
                                 OptionalBound optionalBound) {
        this(leftField, rightField, operator, optionalBound, BooleanClauseOperator.MUST);
    }

    public JoinConditionBuilder (String leftField, String rightField, Operator operator,
                                OptionalBound optionalBound, BooleanClauseOperator booleanClauseOperator) {
        this.leftField = leftField;
        this.rightField = rightField;
        this.operator = operator;
        this.optionalBound = optionalBound;
        this.clauseOperator = booleanClauseOperator;

        // Checked only with assertions enabled; parseCondition rejects an incompatible
        // allow_missing_bound with a ParsingException before construction.
        assert optionalBound.isCompatibleWith(operator);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(leftField);
        out.writeString(rightField);
        out.writeEnum(operator);
        out.writeEnum(optionalBound);
        out.writeEnum(clauseOperator);
    }

    /**
     * Expects the parser to be positioned on the conditions value. An array is read element by
     * element and a single object is read directly. Any other token leaves the list empty, which,
     * like an empty object or array, raises a ParsingException naming the conditions field. An
     * object with two operator keys yields two builders, in key order.
     */
    public static List<JoinConditionBuilder> parse(XContentParser parser,
                                                   BooleanClauseOperator booleanClauseOperator) throws IOException {
        List<JoinConditionBuilder> joinConditions = new ArrayList<>();
        if (parser.currentToken() == XContentParser.Token.START_ARRAY) {
            while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                parseInto(parser, joinConditions, booleanClauseOperator);
            }
        } else if (parser.currentToken() == XContentParser.Token.START_OBJECT) {
            parseInto(parser, joinConditions, booleanClauseOperator);
        }
        if (joinConditions.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(), "[{}] no value specified", JoinQueryBuilder.CONDITIONS_FIELD);
        }

        return joinConditions;
    }

    /**
     * Every key is taken as an operator name, and parseCondition consumes that operator's nested
     * object. It leaves the parser on the nested END_OBJECT, so the next nextToken here moves on
     * to the following key.
     */
    private static void parseInto(XContentParser parser, List<JoinConditionBuilder> joinConditions,
                                  BooleanClauseOperator booleanClauseOperator) throws IOException {
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token != XContentParser.Token.FIELD_NAME)
                throw new ParsingException(parser.getTokenLocation(), "Expected a field name (operator)");

            String operator = parser.currentName();
            JoinConditionBuilder conditionBuilder = parseCondition(operator, parser, booleanClauseOperator);
            joinConditions.add(conditionBuilder);
        }
    }

    /**
     * The operator is resolved before any key is read, so fields and allow_missing_bound may
     * appear in either order and the bound can still be checked against it.
     */
    private static JoinConditionBuilder parseCondition(String operatorName, XContentParser parser,
                                                       BooleanClauseOperator booleanClauseOperator) throws IOException {
        Operator op;

        try {
            // Upper-casing makes the operator name case-insensitive; an unknown name makes valueOf
            // throw IllegalArgumentException, which is reported as a ParsingException carrying the
            // name as given.
            op = Operator.valueOf(operatorName.toUpperCase());
        } catch (Exception ex) {
            throw new ParsingException(parser.getTokenLocation(),
                    String.format("Invalid operator specified [%s]", operatorName));
        }

        List<String> fieldNames = new ArrayList<>();
        OptionalBound optionalBound = OptionalBound.NONE;

        XContentParser.Token token;
        // The first token read is the START_OBJECT opening the operator's body; only FIELD_NAME
        // tokens are acted on, so it is passed over.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                String fields = parser.currentName();
                if (FIELDS.match(fields, parser.getDeprecationHandler())) {
                    if (parser.nextToken() == XContentParser.Token.START_ARRAY) {
                        while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                            // textOrNull gives null for a JSON null element, which is rejected
                            // rather than stored as a field name.
                            String value = parser.textOrNull();
                            if (value == null) {
                                throw new ParsingException(parser.getTokenLocation(), "[{}] no value specified", FIELDS);
                            }
                            fieldNames.add(value);
                        }
                    } else {
                        throw new ParsingException(parser.getTokenLocation(), "[{}] wrong type value", FIELDS);
                    }
                } else if (ALLOW_MISSING_BOUND.match(fields, parser.getDeprecationHandler())) {
                    if (parser.nextToken() == XContentParser.Token.VALUE_STRING) {
                        String missingBoundsValue = parser.textOrNull();
                        try {
                            // Only a VALUE_STRING token reaches here, so the text is not null; the
                            // value is matched case-insensitively, like the operator name.
                            optionalBound = OptionalBound.valueOf(missingBoundsValue.toUpperCase());
                            if (!optionalBound.isCompatibleWith(op)) {
                                // ParsingException is not an IllegalArgumentException, so it
                                // passes the catch below unchanged; only an unknown enum name is
                                // rewritten there.
                                throw new ParsingException(parser.getTokenLocation(), "[{}] does not support [{}]",
                                        op.name(), ALLOW_MISSING_BOUND.getPreferredName());
                            }
                        } catch (IllegalArgumentException e) {
                            throw new ParsingException(parser.getTokenLocation(),
                                    String.format("Invalid value for %s specified [%s]",
                                            ALLOW_MISSING_BOUND.getPreferredName(), missingBoundsValue));
                        }
                    } else {
                        throw new ParsingException(parser.getTokenLocation(), "[{}] wrong type value", ALLOW_MISSING_BOUND);
                    }
                } else {
                    throw new ParsingException(parser.getTokenLocation(), "[{}] does not support [{}]", op.name(), fields);
                }
            }
        }

        // Requires at least two field names, and any extra names are ignored. With fewer than two,
        // a ParsingException is thrown.
        if (fieldNames.size() < 2) {
            throw new ParsingException(parser.getTokenLocation(), "[{}] requires two field names", FIELDS);
        }
        // The first two names become the left and right fields, in request order.
        return new JoinConditionBuilder(fieldNames.get(0), fieldNames.get(1), op, optionalBound, booleanClauseOperator);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || (this.getClass() != obj.getClass())) {
            return false;
        }
        JoinConditionBuilder that = (JoinConditionBuilder) obj;

        // Compares all five values and requires the exact same class, which keeps it consistent
        // with hashCode over the same five.
        return leftField.equals(that.leftField) && rightField.equals(that.rightField) && operator.equals(that.operator) && optionalBound.equals(that.optionalBound) &&
                clauseOperator.equals(that.clauseOperator);
    }

    @Override
    public int hashCode() {
        return Objects.hash(leftField, rightField, operator, optionalBound, clauseOperator);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Output shape is {OPERATOR: {fields: [left, right], allow_missing_bound: BOUND}}, using
        // enum names that parseCondition upper-cases back to the same constants. The clause
        // operator is left out, so a round trip through JSON relies on the caller passing it to
        // parse again.
        builder.startObject();
        builder.startObject(operator.name());
        builder.field(FIELDS.getPreferredName(), new String[] {leftField, rightField});
        builder.field(ALLOW_MISSING_BOUND.getPreferredName(), optionalBound.name());
        builder.endObject();
        builder.endObject();

        return builder;
    }

    @Override
    public String toString() {
        // Renders the JSON produced by toXContent.
        return Strings.toString(this);
    }

    public BooleanClauseOperator getClauseOperator() {
        return clauseOperator;
    }

    public OptionalBound getOptionalBound() {
        return optionalBound;
    }

    /**
     * BOTH counts as a bound on each side; NONE and the opposite side count as neither.
     */
    public boolean hasLeftBound() { return optionalBound.equals(OptionalBound.LEFT) ||
            optionalBound.equals(OptionalBound.BOTH); }

    public boolean hasRightBound() { return optionalBound.equals(OptionalBound.RIGHT) ||
            optionalBound.equals(OptionalBound.BOTH); }
}
