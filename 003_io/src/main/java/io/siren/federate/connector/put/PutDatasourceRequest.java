/*
 * Holds a datasource put request. parseSource turns the request body into a typed
 * DatasourceConfiguration; the body is an object whose key names a DatasourceType and whose value
 * is that type's settings object. validate adds that configuration's own errors to the base
 * request's errors, and readFrom and writeTo carry the request between nodes. The configuration is
 * the only state added to the base request, and equals and hashCode combine it with the id and
 * version.
 */
package io.siren.federate.connector.put;

import io.siren.federate.connector.document.create.AbstractDatasourceRequest;
import io.siren.federate.connector.document.create.AbstractDatasourceRequestBuilder;
import io.siren.federate.connector.datasource.DatasourceConfiguration;
import io.siren.federate.connector.datasource.DatasourceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

public class PutDatasourceRequest extends AbstractDatasourceRequest<PutDatasourceRequest> {
	
	/**
	 * Null until parseSource, setConfiguration or readFrom sets it; validate reports that case as
	 * a missing type.
	 */
	private DatasourceConfiguration configuration;
	
    public PutDatasourceRequest() {}
    
    public PutDatasourceRequest(final String id, final BytesReference source, final XContentType sourceType, @Nullable final Long version) {
		super(id, source, sourceType, version);
	}
    
    @Override
    protected final PutDatasourceRequest self() {
    	return this;
    }

    public PutDatasourceRequest setConfiguration(final DatasourceConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public DatasourceConfiguration getConfiguration() {
        return configuration;
    }
    
    @Override
    @SuppressWarnings("unchecked")
	public PutDatasourceRequest parseSource(final BytesReference source, final XContentType xContentType) {
    	// The true flag asks convertToMap to keep key order, and v2() drops the detected content
    	// type, keeping only the map.
    	final Map<String, Object> sourceMap = XContentHelper.convertToMap(source, true, xContentType).v2();
    	// each top-level key names the datasource type, its value holds the configuration
    	sourceMap.forEach((key, val) -> {
    		final DatasourceType type = DatasourceType.forName(key);
    		// A value that is not an object, such as a string, number or list, is rejected with
    		// the offending key named in the message.
    		if (!(val instanceof Map<?, ?>)) {
    			throw new IllegalArgumentException(String.format("[%s] must be an object.", key));
    		}
    		this.configuration = type.createConfiguration((Map<String, Object>)val);
    	});
    	// An empty body such as {} never enters the loop, so the first condition catches it; the
    	// null check also covers a createConfiguration call that returned null.
    	if (sourceMap.isEmpty() || this.configuration == null) {
    		throw new IllegalArgumentException("Empty datasource is not allowed.");
    	}
    	return this;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = super.validate();
        // Configuration errors arrive through a callback into a list and are then folded one by
        // one into a single exception. addValidationError creates that exception when the base
        // validation returned null.
        if (configuration != null) {
        	final List<String> configurationErrors = new ArrayList<>();
        	configuration.validate(configurationErrors::add);
        	for (final String error : configurationErrors) {
        		e = ValidateActions.addValidationError(error, e);
        	}
        } else {
        	e = ValidateActions.addValidationError("the type of the datasource is missing.", e);
        }
        // Null when neither the base request nor the configuration reported any error.
        return e;
    }
    
    @Override
    public void readFrom(final StreamInput in) throws IOException {
        super.readFrom(in);
        // Mirrors writeTo: base fields first, then the type name, then the configuration body.
        // Changing the order on one side breaks deserialisation on the other node.
        this.configuration = DatasourceType.forName(in.readString()).readConfiguration(in);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(this.configuration.getType().getName());
        this.configuration.writeTo(out);
    }

    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof PutDatasourceRequest)) {
            return false;
        }
        final PutDatasourceRequest other = (PutDatasourceRequest) o;
        return Objects.equals(this.getId(), other.getId()) && 
        			Objects.equals(this.getConfiguration(), other.getConfiguration()) &&
        			Objects.equals(this.getVersion(), other.getVersion());
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields equals compares, so equal requests always hash alike; the
        // differing argument order does not affect that.
        return Objects.hash(this.getId(), this.getVersion(), this.getConfiguration());
    }
    
    public static class PutDatasourceRequestBuilder extends AbstractDatasourceRequestBuilder<PutDatasourceRequest> {
		
		PutDatasourceRequestBuilder(final ElasticsearchClient client, final PutDatasourceActionBase putAction) {
            super(client, putAction, new PutDatasourceRequest());
        }
    }
}
