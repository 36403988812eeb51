/*
 * Deep-copies a SearchRequest by writing it to an in-memory byte stream and reading it back. The
 * registry lets named writeables, such as query builders, be read back as their concrete types. An
 * I/O error in either step is wrapped in a PlannerException.
 */
package io.siren.federate.core.planner.plan;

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

public class RequestCloner {

    /**
     * Must know every named writeable in the request, or reading it back fails.
     */
    private final NamedWriteableRegistry registry;

    public RequestCloner(NamedWriteableRegistry namedWriteableRegistry) {
        this.registry = namedWriteableRegistry;
    }

    public SearchRequest cloneRequest(final SearchRequest searchRequest) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try (OutputStreamStreamOutput out = new OutputStreamStreamOutput(baos)) {
            searchRequest.writeTo(out);
            // Flushes before the bytes are taken from baos, so none are left in the stream's
            // buffer.
            out.flush();
        } catch (final IOException e) {
            throw new PlannerException("Error while cloning the search request", e);
        }

        try (StreamInput in = new NamedWriteableAwareStreamInput(
                new InputStreamStreamInput(new ByteArrayInputStream(baos.toByteArray())),
                registry)) {
            return new SearchRequest(in);
        } catch (final IOException e) {
            throw new PlannerException("Error while cloning the search request", e);
        }
    }
}
