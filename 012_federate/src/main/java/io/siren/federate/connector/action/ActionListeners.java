/*
 * Adapts a pair of lambdas into an Elasticsearch ActionListener. create wraps them in a
 * CallbackListener, which runs the response callback and sends any exception it throws to the
 * failure callback, so callers handle errors in one place.
 */
package io.siren.federate.connector.action;

import java.util.Objects;

import org.elasticsearch.action.ActionListener;

public interface ActionListeners {

  public static <Response> ActionListener<Response> create(ResponseCallback<Response> onResponse,
                                                           FailureCallback onFailure) {
    return new CallbackListener<>(onResponse, onFailure);
  }

  @FunctionalInterface
  public interface ResponseCallback<Response> {
    /**
     * This may throw any Exception, and CallbackListener turns it into a call to the failure
     * callback.
     */
    void onResponse(Response response) throws Exception;
  }

  @FunctionalInterface
  public interface FailureCallback {
    void onFailure(Exception e);
  }

  static final class CallbackListener<Response> implements ActionListener<Response> {

    private final ResponseCallback<Response> responseCallback;
    private final FailureCallback failureCallback;

    private CallbackListener(ResponseCallback<Response> onResponse, FailureCallback onFailure) {
      // Both callbacks are required, so a null one fails here with a NullPointerException rather
      // than later, when a result arrives.
      this.responseCallback = Objects.requireNonNull(onResponse);
      this.failureCallback = Objects.requireNonNull(onFailure);
    }

    @Override
    public void onResponse(Response response) {
      try {
        responseCallback.onResponse(response);
      } catch (Exception e) {
        onFailure(e);
      }
    }

    @Override
    public void onFailure(Exception e) {
      failureCallback.onFailure(e);
    }
  }
}
