/*
 * Checks the fields and join conditions of Calcite relational nodes against the Elasticsearch
 * field types behind them. The validate methods feed collectFieldErrors, which walks a node's
 * top-level row type and adds a message for each rejected field to a set that stays null until the
 * first error. Callers can therefore chain calls through one set and treat null as success. Join
 * checks find whether each field referenced by a join condition is a range type, and throw when a
 * within, contains or intersect join has the wrong range sides.
 */
package io.siren.federate.core.planner.join2;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.elasticsearch.FieldType2;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.rewrite.QueryTreeVisitor;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory.ElasticsearchJavaType;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.commons.lang.mutable.MutableBoolean;

public class RelValidationUtils {

    /**
     * Validate that all fields are indexed.
     *
     * @param node input rel node
     * @param errors existing error set
     * @return the updated or new error set
     */
    public static Set<String> validateIndexed(RelNode node, Set<String> errors) {
        return collectFieldErrors(node, ElasticsearchJavaType::isIndexed, errors, "Field [%s] is not indexed");

    }

    /**
     * Validate that all fields are aggregatable.
     *
     * @param node input rel node
     * @param errors existing error set
     * @return the updated or new error set
     */
    public static Set<String> validateAggregatable(RelNode node, Set<String> errors) {
        return collectFieldErrors(node, ElasticsearchJavaType::isAggregatable, errors, "Field [%s] is not aggregatable");
    }

    /**
     * Validate that all fields from both left and right are aggregatable.
     * Throws an exception if any fields are not aggregatable.
     *
     * @param left a RelNode
     * @param right a RelNode
     * @throws IllegalArgumentException if any field is not aggregatable
     */
    public static void validateBothAggregatable(RelNode left, RelNode right) {
        // Starting from null and passing the result through both calls gathers errors from both
        // sides into one set, which exists only if something failed; the message joins every error
        // with a comma.
        Set<String> errors = null;
        errors = validateAggregatable(left, errors);
        errors = validateAggregatable(right, errors);
        if (errors != null) {
            throw new IllegalArgumentException(errors.stream().collect(Collectors.joining(", ")));
        }
    }

    /**
     * Return true if all fields are indexed.
     */
    public static boolean allFieldsIndexed(RelNode left) {
        // Passing null means a set is made only on failure, so a null result means every checked
        // field is indexed; range and metadata fields never count as failures.
        Set<String> errors = validateIndexed(left , null);
        return errors == null;
    }

    public static Set<String> validateNotRuntime(RelNode node, Set<String> errors) {
        // Rejects any field whose type reports itself as a runtime field.
        return collectFieldErrors(node, mt -> !mt.isRuntimeField(), errors, "Field [%s] is a runtime field");
    }

    public static Set<String> validateRuntimeOfType(RelNode node, Class clazz, Set<String> errors) {
        // A field fails only when it is a runtime field and its full type string contains the
        // class's fully qualified name; non-runtime fields always pass.
        return collectFieldErrors(
            node,
            mt -> !mt.isRuntimeField() || !mt.getFullTypeString().contains(clazz.getName()),
            errors,
            "Field [%s] is a runtime field of type " + clazz.getSimpleName()
        );
    }

    public static Set<String> validateSupportedType(RelNode node, Class clazz, Set<String> errors) {
        // Matches by substring of the full type string, so any field whose type text contains the
        // class name fails, runtime or not.
        return collectFieldErrors(
            node,
            mt -> !mt.getFullTypeString().contains(clazz.getName()),
            errors,
            "Field [%s] of type [" + clazz.getSimpleName() + "] is not supported"
        );
    }

    public static Set<String> validateExactType(RelNode node, Class clazz, Set<String> errors) {
        // Unlike the type-string checks, this needs the field's Java class to equal the given
        // class exactly; a subclass fails.
        return collectFieldErrors(
            node,
            mt -> mt.getJavaClass().equals(clazz),
            errors,
            "Field [%s] must be of type [" + clazz.getSimpleName() + "]"
        );
    }

    public static boolean hasRangeField(RelNode node) {
        // Returns as soon as it meets the first field typed as ElasticsearchJavaType, so only that
        // field decides the answer; false when no field has such a type.
        for (RelDataTypeField relDataTypeField : node.getRowType().getFieldList()) {
            final RelDataType relDataType = relDataTypeField.getType();
            if (relDataType instanceof ElasticsearchJavaType mt) {
                return FieldType2.isRangeType(
                    mt.getJavaClass()
                );
            }
        }
        return false;
    }

    public static boolean isRangeType(RelDataType relDataType) {
        if (relDataType instanceof ElasticsearchJavaType mt) {
            return FieldType2.isRangeType(
                mt.getJavaClass()
            );
        }

        return false;
    }

    /**
     * For a given node, add an error for every top-level field that the validator rejects.
     * A new error set will be created if one does not already exist.
     */
    private static Set<String> collectFieldErrors(RelNode node, Function<ElasticsearchJavaType, Boolean> validator, Set<String> errors, String errorStrFormat) {
        // Only the node's own row type is read; inputs are not walked. Fields whose type is not an
        // ElasticsearchJavaType are skipped and never produce an error.
        for (RelDataTypeField relDataTypeField : node.getRowType().getFieldList()) {
            // Metadata fields are exempt from every validator.
            if (IndexTable.isMetadataField(relDataTypeField.getName())) {
                continue;
            }

            final RelDataType relDataType = relDataTypeField.getType();

            if (relDataType instanceof ElasticsearchJavaType mt) {
                // fields of these types always pass the validation
                if (FieldType2.isRangeType(
                    mt.getJavaClass())
                ) {
                    continue;
                }
                // otherwise, keep checking
                if (!validator.apply(mt)) {
                    // The set is created lazily here, so a null errors argument comes back null
                    // when nothing fails; being a HashSet, the same field failing twice yields one
                    // message.
                    if (errors == null) {
                        errors = new HashSet<>();
                    }
                    // The format takes the field name for %s, e.g. a field price failing
                    // validateIndexed gives "Field [price] is not indexed".
                    errors.add(String.format(errorStrFormat, relDataTypeField.getName()));
                }
            }
        }

        return errors;
    }

    public static IndexTable getTableDefinition(RelNode node) {
        // A HepRelVertex is unwrapped to the node it currently holds, which is then cast to
        // SirenTableFunctionScan; any other node type is rejected.
        RelNode rel;
        if (node instanceof HepRelVertex) {
            rel = ((HepRelVertex) node).getCurrentRel();
        } else if (node instanceof SirenTableFunctionScan) {
            rel = node;
        } else {
            throw new IllegalArgumentException(String.format("Unexpected instance of %s. This method only supports instances of %s and %s.",
                    node.getClass().getSimpleName(), HepRelVertex.class.getSimpleName(), SirenTableFunctionScan.class.getSimpleName()));
        }

        return ((SirenTableFunctionScan)rel).getTableDefinition();
    }

    /**
     * Looks up the field at the given position and reports whether its Java class is a range type;
     * types that are not ElasticsearchJavaType count as not range.
     */
    private static boolean isRangeField(List<RelDataTypeField> node, int index) {
        RelDataTypeField relDataTypeField = node.get(index);
        RelDataType relDataType = relDataTypeField.getType();

        if (relDataType instanceof ElasticsearchJavaType) {
            ElasticsearchJavaType mt = (ElasticsearchJavaType) relDataType;
            return FieldType2.isRangeType(
                mt.getJavaClass()
            );
        }
        return false;
    }

    public static void validateJoinCondition(BaseJoin join) {
        // Input reference indexes in the condition point into this row type's field list, which is
        // what isRangeField indexes.
        List<RelDataTypeField> relDataTypeFields = join.getRowType().getFieldList();
        RexNode rexNode = join.getCondition();
        // The first operand chooses the shape: a nested call means the top-level call combines
        // several comparisons, while an input reference means the condition itself is one
        // comparison between two fields.
        rexNode = ((RexCall) rexNode).getOperands().get(0);

        if (rexNode instanceof RexCall) {
            List<RexNode> rexNodes = ((RexCall) join.getCondition()).getOperands();

            // Each operand is read as a call whose first two operands are input references, e.g.
            // for comparisons over fields 0 and 3, then 1 and 4, fields 0 and 3 are checked
            // against the first comparison's kind.
            for (RexNode rex : rexNodes) {
                rexNodes = ((RexCall) rex).getOperands();
                boolean checkLeftFieldClazz = isRangeField(relDataTypeFields, ((RexInputRef) rexNodes.get(0)).getIndex());
                boolean checkRightFieldClazz = isRangeField(relDataTypeFields, ((RexInputRef) rexNodes.get(1)).getIndex());

                checkJoinKind(rex, checkLeftFieldClazz, checkRightFieldClazz);
            }

        } else if (rexNode instanceof RexInputRef) {
            List<RexNode> rexNodes = ((RexCall) join.getCondition()).getOperands();

            boolean checkLeftFieldClazz = isRangeField(relDataTypeFields, ((RexInputRef) rexNodes.get(0)).getIndex());
            boolean checkRightFieldClazz = isRangeField(relDataTypeFields, ((RexInputRef) rexNodes.get(1)).getIndex());

            checkJoinKind(join.getCondition(), checkLeftFieldClazz, checkRightFieldClazz);
        }
    }

    /**
     * Throws when the range sides do not fit the comparison kind: BETWEEN, treated as a within
     * join, needs a non-range left and a range right; CONTAINS needs a range left and a non-range
     * right; INTERSECT needs both sides to be range fields. Any other kind passes unchecked.
     */
    private static void checkJoinKind(RexNode rex, boolean checkLeftFieldClazz, boolean checkRightFieldClazz) {
        if (rex.isA(SqlKind.BETWEEN)) {
            if (checkLeftFieldClazz) {
                throw new IllegalArgumentException("Within join is not supported when the left field is a range field.");
            }
            if (!checkRightFieldClazz) {
                throw new IllegalArgumentException("Within join is not supported when the right field is not a range field.");
            }
        } else if (rex.isA(SqlKind.CONTAINS)) {
            if (!checkLeftFieldClazz) {
                throw new IllegalArgumentException("Contains join is not supported when the left side of the join is not a range field.");
            }
            if (checkRightFieldClazz) {
                throw new IllegalArgumentException("Contains join is not supported when the left and right sides of the join are range fields.");
            }
        } else if (rex.isA(SqlKind.INTERSECT)) {
            if (!checkLeftFieldClazz || !checkRightFieldClazz) {
                throw new IllegalArgumentException("Intersect join is not supported when the left or right side of the join is not a range field.");
            }
        }
    }

    /**
     * Check if join's condition is an `=` condition
     * @param join the join to be used
     * @return true if the condition is an `=`
     */
    public static boolean isEqualsJoin(Join join) {
        // Only the top-level kind is tested, so a conjunction of several equalities is not an
        // equals join and isNonEquiJoin reports it as non-equi.
        RexNode condition = join.getCondition();
        return condition.isA(SqlKind.EQUALS);
    }

    public static boolean isNonEquiJoin(Join join) {
        return !isEqualsJoin(join);
    }

    public static boolean hasAggregationInside(SirenTableFunctionScan join) {

        // A MutableBoolean holds the result because the anonymous visitor cannot assign to a local
        // variable of the enclosing method.
        final MutableBoolean isInsideAggregation = new MutableBoolean(false);
        final QueryTreeVisitor visitor = new QueryTreeVisitor() {
            @Override
            public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
                // Once a join query marked as inside an aggregation is found, its subtree is not
                // visited; other join queries fall through to the default traversal so nested ones
                // are still searched.
                if (joinQueryBuilder.isInsideAggregation()) {
                    isInsideAggregation.setValue(true);
                    return;
                }
                QueryTreeVisitor.super.visitJoinQuery(joinQueryBuilder);
            }
        };
        visitor.visitSearchRequest(join.getSearchRequest());

        return isInsideAggregation.booleanValue();
    }

    public static List<Integer> collectInputIndexes(RexCall condition) {
        // Flattens nested calls depth first in operand order, e.g. AND(=($0,$5), =($1,$6)) gives
        // [0, 5, 1, 6]; duplicates are kept, a literal or any other operand throws, and the list
        // from toList is unmodifiable.
        return condition.getOperands().stream().flatMap(t -> {
            if (t instanceof RexCall tCondition) {
                return Objects.requireNonNull(collectInputIndexes(tCondition)).stream();
            } else if (t instanceof RexInputRef inputRef) {
                return Stream.of(inputRef.getIndex());
            } else {
                throw new IllegalArgumentException("Operands in RexCall should be of type RexCall or RexInputRef");
            }
        }).toList();
    }
}
