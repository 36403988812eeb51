package io.siren.federate.connector.processor;

import com.jayway.jsonpath.InvalidPathException;

import io.siren.federate.core.SirenPlatformPlugin;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.ingest.TestIngestDocument;
import org.elasticsearch.test.ESTestCase;

/**
 * An ingest processor of the connector fails a document with an Elasticsearch exception that names the processor, whatever
 * the failure it meets.
 */
public class TypedProcessorTests extends ESTestCase {

    public void testAFailureThatIsNotAnElasticsearchExceptionIsWrappedWithTheProcessorType() throws Exception {
        // The input path is not a JSON path: reading the document fails before any call is made.
        Map<String, Object> config = new HashMap<>(Map.of("url", "http://localhost/unused", "resource_name", "test",
                "input_map", new HashMap<>(Map.of("$[", "person")), "output_map", new HashMap<>(Map.of("name", "$.name"))));
        Processor processor = new SirenPlatformPlugin(Settings.EMPTY).getProcessors(null).get("json-ws").create(Map.of(), "tag", null, config);
        ElasticsearchException e = expectThrows(ElasticsearchException.class,
                () -> processor.execute(TestIngestDocument.withDefaultVersion(new HashMap<>(Map.of("id", "p1")))));
        assertEquals("Error while using the processor json-ws.", e.getMessage());
        assertTrue(e.getCause() instanceof InvalidPathException);
    }
}
