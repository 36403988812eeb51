/*
 * Covers the license metadata and the two REST handlers for licenses. The metadata must round-trip
 * byte for byte over the transport stream, and must parse back from SMILE, where its bytes are an
 * embedded binary value. The handlers run against a NoOpNodeClient subclass that answers every
 * action at once with a fixed response. That lets the rendered body, or the request passed on, be
 * inspected without a cluster. Each handler test owns a TestThreadPool and terminates it in
 * finally.
 */
package io.siren.federate.core.license;

import io.siren.federate.core.action.license.get.GetLicenseResponse;
import io.siren.federate.core.action.license.put.PutLicenseRequest;
import io.siren.federate.core.rest.license.GetLicenseRestHandler;
import io.siren.federate.core.rest.license.PutLicenseRestHandler;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.test.client.NoOpNodeClient;
import org.elasticsearch.test.rest.FakeRestChannel;
import org.elasticsearch.test.rest.FakeRestRequest;
import org.elasticsearch.threadpool.TestThreadPool;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.XContentParserConfiguration;
import org.elasticsearch.xcontent.XContentType;

public class LicenseTests extends ESTestCase {

    public void testMetadataKeepsTheLicenseBytesOnTheWire() throws Exception {
        // 20 random bytes; the round-trip check passes only if equals compares byte contents,
        // since the read copy is a new instance.
        LicenseMetadata metadata = new LicenseMetadata(randomByteArrayOfLength(20));
        BytesStreamOutput out = new BytesStreamOutput();
        metadata.writeTo(out);
        assertEquals(metadata, new LicenseMetadata(out.bytes().streamInput()));
    }

    public void testMetadataParsesOnlyEmbeddedBinaryData() throws Exception {
        LicenseMetadata metadata = new LicenseMetadata("signed".getBytes(StandardCharsets.UTF_8));
        // SMILE keeps the byte array as embedded binary, so the parsed metadata equals the
        // original.
        assertEquals(metadata, parse(XContentType.SMILE, metadata::toXContent));

        // JSON renders the bytes as a base64 string, which is not an embedded binary value
        expectThrows(ElasticsearchParseException.class, () -> parse(XContentType.JSON, metadata::toXContent));
        // A binary value under any field name other than the one toXContent writes is refused.
        expectThrows(ElasticsearchParseException.class, () -> parse(XContentType.SMILE, (b, p) -> b.field("other", new byte[] { 1 })));
        // An empty object with no field at all is refused too.
        expectThrows(ElasticsearchParseException.class, () -> parse(XContentType.SMILE, (b, p) -> b));
    }

    public void testGetHandlerRendersTheLicenseOnlyWhenOneIsStored() throws Exception {
        // With no stored license the handler writes an empty object and drops the validity flag
        // entirely.
        assertEquals("{}", get(new GetLicenseResponse(null, false)));
        // A stored license is nested under license, with its content and the isValid flag.
        assertEquals("{\"license\":{\"content\":\"abc\",\"isValid\":true}}", get(new GetLicenseResponse("abc", true)));
    }

    /**
     * The content is wrapped in an object, and the single nextToken puts the parser on its
     * START_OBJECT before fromXContent reads it.
     */
    private static LicenseMetadata parse(XContentType type, ToXContent content) throws Exception {
        XContentBuilder builder = XContentBuilder.builder(type.xContent()).startObject();
        content.toXContent(builder, ToXContent.EMPTY_PARAMS);
        BytesReference bytes = BytesReference.bytes(builder.endObject());
        try (XContentParser parser = type.xContent().createParser(XContentParserConfiguration.EMPTY, bytes.streamInput())) {
            parser.nextToken();
            return (LicenseMetadata) LicenseMetadata.fromXContent(parser);
        }
    }

    private String get(GetLicenseResponse response) throws Exception {
        TestThreadPool threadPool = new TestThreadPool(getTestName());
        try {
            // Every action executed through this client completes at once with the given response,
            // whatever its type; the unchecked cast holds only because the handler expects that
            // response type.
            NoOpNodeClient client = new NoOpNodeClient(threadPool) {
            @Override
            @SuppressWarnings("unchecked")
            public <Request extends ActionRequest, Response extends ActionResponse> void doExecute(
                    ActionType<Response> action, Request request, ActionListener<Response> listener) {
                listener.onResponse((Response) response);
            }
            };
            FakeRestRequest request = new FakeRestRequest();
            // The channel has detailed errors off and expects one response.
            FakeRestChannel channel = new FakeRestChannel(request, false, 1);
            new GetLicenseRestHandler(Settings.EMPTY, null).handleRequest(request, channel, client);
            // The client answers synchronously inside handleRequest, so the response is already
            // captured and no waiting is needed.
            return channel.capturedResponse().content().utf8ToString();
        } finally {
            // The pool is shut down even when an assertion fails, so no threads outlive the test.
            terminate(threadPool);
        }
    }

    public void testPutHandlerHandsTheRawBodyOnAsTheLicence() throws Exception {
        TestThreadPool threadPool = new TestThreadPool(getTestName());
        try {
            // Records the request the handler passes to the client, so its license bytes can be
            // inspected.
            AtomicReference<ActionRequest> sent = new AtomicReference<>();
            NoOpNodeClient client = new NoOpNodeClient(threadPool) {
            @Override
            @SuppressWarnings("unchecked")
            public <Request extends ActionRequest, Response extends ActionResponse> void doExecute(
                    ActionType<Response> action, Request request, ActionListener<Response> listener) {
                sent.set(request);
                // The put action is answered with an acknowledgement, which the handler renders as
                // the acknowledged body checked below.
                listener.onResponse((Response) AcknowledgedResponse.TRUE);
            }
            };
            // The body is JSON with a signed field, yet the handler passes it on as raw bytes
            // instead of parsing the field out.
            FakeRestRequest request = new FakeRestRequest.Builder(xContentRegistry()).withMethod(RestRequest.Method.PUT)
                    .withPath("/_siren/license").withContent(new BytesArray("{\"signed\": \"licence\"}"), XContentType.JSON).build();
            FakeRestChannel channel = new FakeRestChannel(request, false, 1);
            new PutLicenseRestHandler(Settings.EMPTY, null).handleRequest(request, channel, client);
            // The request carries the body byte for byte, spacing included, decoded here as UTF-8.
            assertEquals("{\"signed\": \"licence\"}",
                    new String(((PutLicenseRequest) sent.get()).getLicenseData(), StandardCharsets.UTF_8));
            assertEquals("{\"acknowledged\":true}", channel.capturedResponse().content().utf8ToString());
        } finally {
            terminate(threadPool);
        }
    }
}
