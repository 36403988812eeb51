/*
 * Deep-copies a SearchRequest by writing it in Elasticsearch's wire format to an in-memory byte
 * array and reading a new request back. The read side is wrapped with the NamedWriteableRegistry
 * so that named writeables inside the request, such as queries, can be rebuilt. Either phase
 * failing raises a PlannerException.
 */
package io.siren.federate.core.support;

import io.siren.federate.core.planner.PlannerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.InputStreamStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.OutputStreamStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * A Serialization-based search request cloner
 */
public final class SearchRequestCloner implements SearchRequestCopier {

    /**
     * Must know every named writeable the request can carry, or reading the copy back fails.
     */
    private final NamedWriteableRegistry registry;
    private static final int BUFFER_SIZE = 1024;

    public SearchRequestCloner(NamedWriteableRegistry namedWriteableRegistry) {
        this.registry = namedWriteableRegistry;
    }

    @Override
    public SearchRequest copy(SearchRequest searchRequest) {
        // Sets only the initial capacity; the stream grows for larger requests.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
        try (OutputStreamStreamOutput out = new OutputStreamStreamOutput(baos)) {
            searchRequest.writeTo(out);
        } catch (IOException e) {
            throw new PlannerException("Error while cloning the search request", e);
        }
        try (
                StreamInput in = new NamedWriteableAwareStreamInput(
                        new InputStreamStreamInput(new ByteArrayInputStream(baos.toByteArray()), baos.size()),
                        registry
                )
        ) {
            // The copy holds only what writeTo serializes, so any state not written to the stream
            // is absent from it.
            return new SearchRequest(in);
        } catch (IOException e) {
            throw new PlannerException("Error while cloning the search request", e);
        }
    }
}
