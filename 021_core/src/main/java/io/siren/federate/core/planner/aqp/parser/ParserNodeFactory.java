/*
 * Builds the planner's parse tree for a SearchRequest and validates it before returning it.
 * buildParserTree extracts an expression plan with QueryPlanBuilder, normalizes it against the
 * same request, has PlanBuilder turn it into a ParserNode tree, then runs each registered
 * PlanVisitor over that tree. RuntimeFieldValidator is the only registered check: it rejects a
 * federate_object runtime field whose child names resolve to other federate_object fields in the
 * same mappings. A validation failure escapes as an IllegalArgumentException, and no tree is
 * returned.
 */
package io.siren.federate.core.planner.aqp.parser;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.planner.aqp.expr.QueryPlanBuilder;
import io.siren.federate.core.planner.aqp.fields.FederateObjectFields;
import io.siren.federate.core.planner.aqp.report.PlannerReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.search.SearchRequest;

/**
 * Holds only static factory methods; the private constructor prevents instances.
 */
public class ParserNodeFactory {
    private ParserNodeFactory() {
    }
    
    public static ParserNode createParserTree(
         final int rootPath, 
         final SearchRequest searchRequest, 
         final PlannerReport plannerReport) {
        // The parse report is started and stopped around the build alone, so its timing covers
        // tree building and validation and nothing else.
        plannerReport.getParseReport().start();
        final ParserNode parserNode = buildParserTree(rootPath, searchRequest);
        plannerReport.getParseReport().stop();
        return parserNode;
    }
    
    private static ParserNode buildParserTree(final int rootPath, final SearchRequest searchRequest) {
        final var parserNodeValidator = new ParserNodeValidator();
        // The same rootPath seeds both the expression plan and the node tree built from it.
        final var expressions = QueryPlanBuilder.buildPlan(rootPath, searchRequest);
        final var parserTreeBuilder = new PlanBuilder(searchRequest);
        // normalize reads the request to choose scoring or filtering form, so the tree is built
        // from the normalized plan, not from the raw one.
        final var node = parserTreeBuilder.buildTree(rootPath, expressions.normalize(searchRequest));
        // Validation runs only once the whole tree exists, so every validator sees every node.
        parserNodeValidator.validate(node);
        return node;
    }

    @VisibleForTesting
    public static ParserNode createDefaultParserTree(final SearchRequest searchRequest) {
        // Uses root path 0 and records no timing, since no PlannerReport is involved.
        return buildParserTree(0, searchRequest);
    }

    public static class ParserNodeValidator {
        private final List<PlanVisitor<?>> validators = new ArrayList<>();

        public ParserNodeValidator() {
            validators.add(new RuntimeFieldValidator());
        }

        /**
         * Each validator walks the whole tree through accept; return values are discarded, and a
         * validator signals failure only by throwing.
         */
        public void validate(final ParserNode node) {
            validators.forEach(node::accept);
        }

        public static class RuntimeFieldValidator implements PlanVisitor<Void> {

            /**
             * Formatted once with the type name, so SELF_REFERENCE_DETAIL_MESSAGE keeps exactly
             * two placeholders: the referencing field and the referenced field.
             */
            public static final String SELF_REFERENCE_MESSAGE = "A '%s' cannot reference others from the same scope".formatted("federate_object");
            public static final String REFERENCE_MESSAGE = "[%s] is referencing [%s]";
            public static final String SELF_REFERENCE_DETAIL_MESSAGE = SELF_REFERENCE_MESSAGE + ": " + REFERENCE_MESSAGE;

            @Override
            public Void finishSearch(final IndexedSearchNode node, final List<Void> children) {
                // Each node kind checks its own runtime mappings. The check sits in the finish
                // hook, so it runs after that node's children have been visited.
                validateRuntimeFields(node.getRuntimeFields());
                return null;
            }

            @Override
            public Void finishQueryJoin(final SearchNode node, final List<Void> children) {
                validateRuntimeFields(node.getRuntimeFields());
                return null;
            }

            @Override
            public Void finishAggsJoin(final AggsJoinRequestNode node, final List<Void> children) {
                validateRuntimeFields(node.getRuntimeFields());
                return null;
            }

            /**
             * Each federate_object field's child names are looked up in the same map, and a child
             * is rejected only if it exists and is also a federate_object. Example: with a as a
             * federate_object listing child b, and b also a federate_object, this throws "[a] is
             * referencing [b]". A child that is missing or of another type passes, and an empty
             * map passes.
             */
            private void validateRuntimeFields(final Map<String, Object> runtimeMappings) {
                for (var runtimeField : runtimeMappings.entrySet()) {
                    final var fieldName = runtimeField.getKey();
                    final var fieldMapping = runtimeField.getValue();
                    if ("federate_object".equals(FederateObjectFields.typeOf(fieldName, fieldMapping))) {
                        for (var subField : FederateObjectFields.childNames(fieldName, fieldMapping)) {
                            final var subFieldMapping = runtimeMappings.get(subField);
                            if (Objects.nonNull(subFieldMapping) &&
                                "federate_object".equals(FederateObjectFields.typeOf(subField, subFieldMapping)))
                                throw new IllegalArgumentException(SELF_REFERENCE_DETAIL_MESSAGE.formatted(fieldName, subField));
                        }
                    }
                }
            }

        }

    }
    
}
