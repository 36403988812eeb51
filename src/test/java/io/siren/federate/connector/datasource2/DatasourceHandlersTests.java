package io.siren.federate.connector.datasource2;

import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentResponse;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;

import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.test.client.NoOpNodeClient;
import org.elasticsearch.test.rest.FakeRestChannel;
import org.elasticsearch.test.rest.FakeRestRequest;
import org.elasticsearch.threadpool.TestThreadPool;

public class DatasourceHandlersTests extends ESTestCase {

    public void testValidateAnswersNotFoundForAnInvalidDatasource() throws Exception {
        DatasourceValidateHandler handler = new DatasourceValidateHandler(Settings.EMPTY, null);
        assertEquals(RestStatus.OK, status(handler, RestRequest.Method.POST, new ConfigValidateResponse("ds", true, true)));
        assertEquals(RestStatus.NOT_FOUND, status(handler, RestRequest.Method.POST, new ConfigValidateResponse("ds", true, false)));
    }

    public void testDeleteAnswersNotFoundWhenNothingWasDeleted() throws Exception {
        DatasourceDeleteHandler handler = new DatasourceDeleteHandler(Settings.EMPTY, null);
        assertEquals(RestStatus.OK, status(handler, RestRequest.Method.DELETE,
                new DeleteConfigDocumentResponse("ds", 1, 1, DocWriteResponse.Result.DELETED)));
        assertEquals(RestStatus.NOT_FOUND, status(handler, RestRequest.Method.DELETE,
                new DeleteConfigDocumentResponse("ds", 1, 1, DocWriteResponse.Result.NOT_FOUND)));
    }

    private RestStatus status(BaseRestHandler handler, RestRequest.Method method, ActionResponse response) throws Exception {
        TestThreadPool threadPool = new TestThreadPool(getTestName());
        try {
            NoOpNodeClient client = new NoOpNodeClient(threadPool) {
                @Override
                @SuppressWarnings("unchecked")
                public <Request extends ActionRequest, Response extends ActionResponse> void doExecute(
                        ActionType<Response> action, Request request, ActionListener<Response> listener) {
                    listener.onResponse((Response) response);
                }
            };
            FakeRestRequest request = new FakeRestRequest.Builder(xContentRegistry()).withMethod(method)
                    .withParams(Map.of("id", "ds")).build();
            FakeRestChannel channel = new FakeRestChannel(request, false, 1);
            handler.handleRequest(request, channel, client);
            return channel.capturedResponse().status();
        } finally {
            terminate(threadPool);
        }
    }
}
