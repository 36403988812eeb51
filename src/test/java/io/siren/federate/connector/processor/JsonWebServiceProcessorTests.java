/*
 * Drives the "json-ws" ingest processor, obtained from SirenPlatformPlugin, against a JDK
 * HttpServer on the loopback address that is started for each test. The /ok context stores the
 * request body in receivedBody and answers with a fixed JSON object; /fail answers 500 with no
 * body. Each test then compares the body the processor sent with the fields it wrote on the
 * document. run() supplies the common configuration: it maps the document's id to "person" in the
 * request, and the reply paths to "name" and "age".
 */
package io.siren.federate.connector.processor;

import com.carrotsearch.randomizedtesting.ThreadFilter;
import com.carrotsearch.randomizedtesting.annotations.ThreadLeakFilters;
import com.sun.net.httpserver.HttpServer;

import io.siren.federate.core.SirenPlatformPlugin;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.ingest.IngestDocument;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.ingest.TestIngestDocument;
import org.elasticsearch.test.ESTestCase;

/**
 * The leak filter stops the test framework from failing the suite on the HTTP client's threads
 * that are still alive after the test.
 */
@ThreadLeakFilters(filters = JsonWebServiceProcessorTests.HttpClientThreads.class)
public class JsonWebServiceProcessorTests extends ESTestCase {

    /** The HTTP client keeps its pool and watchdog threads alive after a call. */
    public static class HttpClientThreads implements ThreadFilter {
        @Override
        public boolean reject(Thread t) {
            return t.getName().startsWith("OkHttp") || t.getName().startsWith("Okio");
        }
    }

    private HttpServer server;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it after
     * execute returns.
     */
    private volatile String receivedBody;

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ok", exchange -> {
            // The whole request body is stored before the reply is sent, so it is in place by the
            // time execute returns.
            receivedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = "{\"out\":{\"name\":\"Ada\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Giving the exact reply length sends a fixed-length response instead of a chunked
            // one.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/fail", exchange -> {
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @Override
    public void tearDown() throws Exception {
        // Stopping with no delay frees the server before the next test starts its own.
        server.stop(0);
        super.tearDown();
    }

    private IngestDocument run(String path, Map<String, Object> extraConfig) throws Exception {
        // The caller's options are copied into a mutable map so the fixed entries can be added; a
        // put overrides an extra option with the same key.
        Map<String, Object> config = new HashMap<>(extraConfig);
        config.put("url", url(path));
        config.put("method", "post");
        config.put("resource_name", "test");
        config.put("input_map", new HashMap<>(Map.of("$.id", "person")));
        config.put("output_map", new HashMap<>(Map.of("name", "$.out.name", "age", "$.out.age")));
        config.put("output_default", new HashMap<>(Map.of("age", "unknown")));
        // The document holds only id "p1", which input_map turns into the body {"person":"p1"}.
        return processor(config).execute(TestIngestDocument.withDefaultVersion(new HashMap<>(Map.of("id", "p1"))));
    }

    private String url(String path) {
        // The URL is built from the bound address so it carries the port chosen when the server
        // started.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private static Processor processor(Map<String, Object> config) throws Exception {
        // The processor is looked up under "json-ws" in the plugin's processor map, as a pipeline
        // would find it, and created with a fixed tag and a null description.
        return new SirenPlatformPlugin(Settings.EMPTY).getProcessors(null).get("json-ws").create(Map.of(), "tag", null, config);
    }

    public void testMapsDocumentFieldsToTheServiceAndItsReplyBack() throws Exception {
        IngestDocument document = run("/ok", Map.of());
        assertEquals("{\"person\":\"p1\"}", receivedBody);
        assertEquals("Ada", document.getFieldValue("name", String.class));
        // A path missing from the reply falls back to its output default.
        assertEquals("unknown", document.getFieldValue("age", String.class));
    }

    public void testTakesTheUrlFromTheDocumentAndSendsNoBodyByDefault() throws Exception {
        // There is no url, method or input_map here; the URL is read from the document's "service"
        // field.
        Map<String, Object> config = new HashMap<>(Map.of("url_from_json_path", "$.service", "resource_name", "test"));
        config.put("output_map", new HashMap<>(Map.of("name", "$.out.name")));
        IngestDocument document = processor(config).execute(TestIngestDocument.withDefaultVersion(new HashMap<>(Map.of("service", url("/ok")))));
        // With neither input_map nor method set, the request carries an empty body.
        assertEquals("", receivedBody);
        assertEquals("Ada", document.getFieldValue("name", String.class));
    }

    public void testPairsTheMethodWithTheBody() throws Exception {
        // input_map without a method is posted; post without input_map sends an empty body.
        for (Map.Entry<String, Object> option : Map.<String, Object>of("input_map", Map.of("$.id", "person"), "method", "post").entrySet()) {
            Map<String, Object> config = new HashMap<>(Map.of("url", url("/ok"), "resource_name", "test", option.getKey(), option.getValue()));
            config.put("output_map", new HashMap<>(Map.of("name", "$.out.name")));
            IngestDocument document = processor(config).execute(TestIngestDocument.withDefaultVersion(new HashMap<>(Map.of("id", "p1"))));
            // The body tells the two passes apart: method alone sends "", and input_map alone
            // sends the mapped JSON.
            assertEquals(option.getKey().equals("method") ? "" : "{\"person\":\"p1\"}", receivedBody);
            assertEquals("Ada", document.getFieldValue("name", String.class));
        }
    }

    public void testAFailureNamesTheUrlTakenFromTheDocument() throws Exception {
        Map<String, Object> config = new HashMap<>(Map.of("url_from_json_path", "$.service", "resource_name", "test"));
        // An empty target field name makes the processor fail, and the message must still contain
        // the URL resolved from the document.
        config.put("output_map", new HashMap<>(Map.of("", "$.out.name")));
        ElasticsearchException e = expectThrows(ElasticsearchException.class,
            () -> processor(config).execute(TestIngestDocument.withDefaultVersion(new HashMap<>(Map.of("service", url("/ok"))))));
        assertTrue(e.getMessage(), e.getMessage().contains(url("/ok")));
    }

    public void testAFailedCallFailsTheDocumentUnlessAnErrorFieldIsSet() throws Exception {
        // Without error_output_field, the 500 reply makes execute throw.
        expectThrows(ElasticsearchException.class, () -> run("/fail", Map.of()));
        IngestDocument document = run("/fail", Map.of("error_output_field", "error"));
        // With error_output_field set, the failure message goes into "error" and the mapped name
        // field is not written.
        assertTrue(document.getFieldValue("error", String.class).contains("not successful"));
        assertFalse(document.hasField("name"));
    }
}
