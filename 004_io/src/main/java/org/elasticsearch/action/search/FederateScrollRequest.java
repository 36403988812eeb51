/*
 * A scroll request that also presents itself as an indices request. Index-level handling therefore
 * sees it as covering every index under lenient, open-expanding options, while the scroll id and
 * keep-alive come from the parent class.
 */
package org.elasticsearch.action.search;

import java.io.IOException;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.io.stream.StreamInput;

public class FederateScrollRequest extends SearchScrollRequest implements IndicesRequest, IndicesRequest.Replaceable {

	public FederateScrollRequest() {
	}

	public FederateScrollRequest(String scrollId) {
		super(scrollId);
	}

	public FederateScrollRequest(StreamInput in) throws IOException {
		super(in);
	}

	@Override
	public String[] indices() {
		return new String[]{"*"};
	}

	public IndicesOptions indicesOptions() {
		return IndicesOptions.lenientExpandOpen();
	}

	/**
	 * Ignores the given indices and returns this unchanged, so indices() keeps answering the
	 * wildcard.
	 */
	public IndicesRequest indices(String... indices) {
		return this;
	}
}
