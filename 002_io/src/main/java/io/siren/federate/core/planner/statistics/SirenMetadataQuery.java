/*
 * Extends Calcite's metadata query with four statistics for a relational node: a sample of search
 * hits, a total-hits estimate, an average field value and a field cardinality. Each statistic has
 * its own handler field, set up from its Handler interface. When a handler cannot serve a node's
 * class, it throws NoHandler; revise then builds a handler that covers that class from the
 * statistic's definition, the field is replaced and the call is retried. Handlers therefore live
 * per instance and widen as new node classes are met.
 */
package io.siren.federate.core.planner.statistics;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.JaninoRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHits;

/**
 * Collection of {@link org.apache.calcite.rel.metadata.Metadata Siren metadata} API's.
 */
public class SirenMetadataQuery extends RelMetadataQuery {

    private SirenMetadata.Sample.Handler sampleHandler;
    private SirenMetadata.TotalHits.Handler totalHitsHandler;
    private SirenMetadata.AverageValues.Handler averageValuesHandler;
    private SirenMetadata.Cardinality.Handler cardinalityHandler;

    /**
     * The prototype's state goes to the superclass before the four handlers are set up; each
     * handler is looked up by its Handler interface class.
     */
    protected SirenMetadataQuery(final JaninoRelMetadataProvider metadataProvider, final RelMetadataQuery prototype) {
        super(metadataProvider, prototype);
        this.sampleHandler = (SirenMetadata.Sample.Handler) initialHandler(SirenMetadata.Sample.Handler.class);
        this.totalHitsHandler = (SirenMetadata.TotalHits.Handler) initialHandler(SirenMetadata.TotalHits.Handler.class);
        this.averageValuesHandler = (SirenMetadata.AverageValues.Handler) initialHandler(SirenMetadata.AverageValues.Handler.class);
        this.cardinalityHandler = (SirenMetadata.Cardinality.Handler) initialHandler(SirenMetadata.Cardinality.Handler.class);
    }

    /** Creates a SirenMetadataQuery. */
    public static SirenMetadataQuery newInstance() {
        // THREAD_PROVIDERS gives the metadata provider bound to the current thread, and EMPTY
        // gives a prototype with no prior state.
        return new SirenMetadataQuery(THREAD_PROVIDERS.get(), EMPTY);
    }

    /** Creates a SirenMetadataQuery and an existing instance of RelMetadataQuery. */
    public static SirenMetadataQuery newInstanceFrom(RelMetadataQuery relMetadataQuery) {
        // Same provider lookup as newInstance, but the given query serves as the prototype for the
        // inherited Calcite state.
        return new SirenMetadataQuery(THREAD_PROVIDERS.get(), relMetadataQuery);
    }

    public SearchHits sample(RelNode rel, int sampleSize, String includeField) {
        // Retry loop: each NoHandler swaps in a handler revised for e.relClass and calls again, so
        // the loop ends only when the handler returns a value or throws something else. The three
        // methods below follow the same shape.
        for (;;) {
            try {
                return sampleHandler.sample(rel, this, sampleSize, includeField);
            } catch (JaninoRelMetadataProvider.NoHandler e) {
                sampleHandler =
                    (SirenMetadata.Sample.Handler)
                        revise(e.relClass, SirenMetadata.Sample.DEF);
            }
        }
    }

    /**
     * Returns the an estimate of the total number of hits for an index given a relation expression and a query.
     */
    public Double totalHits(final RelNode rel, final QueryBuilder queryBuilder, final boolean estimateNestedJoinHits) {
        for (;;) {
            try {
                // estimateNestedJoinHits is passed through unchanged; what it does is up to the
                // handler.
                return totalHitsHandler.getTotalHits(rel, this, queryBuilder, estimateNestedJoinHits);
            } catch (JaninoRelMetadataProvider.NoHandler e) {
                totalHitsHandler =
                    (SirenMetadata.TotalHits.Handler)
                        revise(e.relClass, SirenMetadata.TotalHits.DEF);
            }
        }
    }

    /**
     * Returns the an estimate of the average value for a node.
     */
    public Double getAverageValue(final RelNode rel, final String fieldName) {
        for (;;) {
            try {
                return averageValuesHandler.averageValues(rel, this, fieldName);
            } catch (JaninoRelMetadataProvider.NoHandler e) {
                averageValuesHandler =
                    (SirenMetadata.AverageValues.Handler)
                        revise(e.relClass, SirenMetadata.AverageValues.DEF);
            }
        }
    }

    /**
     * Returns the an estimate of the field cardinality for a node.
     */
    public Double cardinality(final RelNode rel, final String fieldName) {
        // Same retry loop as sample, revised against the cardinality definition.
        for (;;) {
            try {
                return cardinalityHandler.cardinality(rel, this, fieldName);
            } catch (JaninoRelMetadataProvider.NoHandler e) {
                cardinalityHandler =
                    (SirenMetadata.Cardinality.Handler)
                        revise(e.relClass, SirenMetadata.Cardinality.DEF);
            }
        }
    }
}
