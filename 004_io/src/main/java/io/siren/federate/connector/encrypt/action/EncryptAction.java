/*
 * Declares the single shared action type for the datasource encrypt call and gives
 * EncryptResponse::new as the reader that decodes its responses from a stream.
 */
package io.siren.federate.connector.encrypt.action;

import io.siren.federate.connector.action.base.write.EncryptResponse;

import org.elasticsearch.action.ActionType;

public class EncryptAction extends ActionType<EncryptResponse> {

  public static final EncryptAction INSTANCE = new EncryptAction();
  public static final String NAME = "cluster:admin/federate/connector/datasource/encrypt";

  private EncryptAction() {
    super(NAME, EncryptResponse::new);
  }
}
