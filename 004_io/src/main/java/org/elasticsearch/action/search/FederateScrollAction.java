/*
 * Defines the federated scroll action as a single shared action type whose responses are read back
 * through the SearchResponse stream constructor.
 */
package org.elasticsearch.action.search;

import org.elasticsearch.action.ActionType;

public class FederateScrollAction extends ActionType<SearchResponse> {

	public static final FederateScrollAction INSTANCE = new FederateScrollAction();
	public static final String NAME = "indices:data/read/federate/scroll";

	private FederateScrollAction() {
		super(NAME, SearchResponse::new);
	}
}
