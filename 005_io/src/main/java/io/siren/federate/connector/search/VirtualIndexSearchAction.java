/*
 * Declares the single action type for virtual index searches; its name falls under
 * indices:data/read, which marks it as a read on indices.
 */
package io.siren.federate.connector.search;

import org.elasticsearch.action.ActionType;

public class VirtualIndexSearchAction extends ActionType<VirtualIndexSearchResponse> {

  public static final VirtualIndexSearchAction INSTANCE = new VirtualIndexSearchAction();
  public static final String NAME = "indices:data/read/federate/connector/search";

  private VirtualIndexSearchAction() {
    super(NAME);
  }

}
