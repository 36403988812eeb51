/*
 * Checks how ingestion settings are protected, validated and applied to records. One test encrypts
 * and decrypts an IngestionProperties that holds both credential sets, using a random key. Another
 * feeds validate2 a callback that collects the error messages. A third applies a RecordTransform,
 * built from column configurations, to a record map. Each test builds its own objects, so the
 * tests share no state.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.ingestion.transform.InputPair;
import io.siren.federate.connector.ingestion.transform.RecordTransform;
import io.siren.federate.connector.ingestion.transform.TransformConfiguration;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.elasticsearch.test.ESTestCase;

public class IngestionPropertiesTests extends ESTestCase {

    public void testCredentialsAreEncryptedAndDecryptedWithTheKey() {
        // The key is 16 random bytes, Base64-encoded, because encrypt and decrypt take it as a
        // string.
        String key = Base64.getEncoder().encodeToString(randomByteArrayOfLength(16));
        IngestionProperties plain = IngestionProperties.builder().setDatasource("ds").setTarget("index")
            .setEsCredentials(new BasicCredentials("es", "secret")).setDsCredentials(new BasicCredentials("ds", "pass")).build();
        IngestionProperties encrypted = plain.encrypt(key);
        assertFalse(plain.isEncrypted());
        assertTrue(encrypted.isEncrypted());
        assertNotEquals(plain, encrypted);
        // Decrypting with the same key must give an object equal to the plain one, so the equality
        // check covers the credentials too.
        assertEquals(plain, encrypted.decrypt(key));
    }

    public void testScheduleIsValidatedWithTheOtherProperties() {
        List<String> errors = new ArrayList<>();
        // A missing datasource and a cron string that doesn't parse give two errors, and the
        // datasource error is reported first.
        IngestionProperties.builder().setTarget("index").setSchedule("not a cron").build().validate2(errors::add);
        assertEquals(2, errors.size());
        assertEquals("[ingest.datasource] is missing.", errors.get(0));
        errors.clear();
        // With a datasource and a cron expression that parses, validation reports nothing.
        IngestionProperties.builder().setDatasource("ds").setTarget("index").setSchedule("0 0 12 * * ?").build().validate2(errors::add);
        assertEquals(List.of(), errors);
    }

    public void testTransformsCopySplitAndRejectUnknownFunctions() {
        RecordTransform transform = RecordTransform.createRecordTransform(List.of(
            TransformConfiguration.forColumn("id"),
            new TransformConfiguration(List.of(new InputPair(InputPair.SOURCE_TYPE, "tags")), "split", "tag", null)));
        // Fields named by no configuration, like "other", are kept. "id" is copied as is. The
        // "tags" value "a,b" is split on the comma into the "tag" list, and "tags" itself is gone
        // from the result.
        assertEquals(Map.of("id", 1, "other", "x", "tag", List.of("a", "b")),
            transform.transform(Map.of("id", 1, "tags", "a,b", "other", "x")));
        // An unknown function name is refused when the transform is created, before any record is
        // processed.
        expectThrows(IllegalArgumentException.class, () -> RecordTransform.createRecordTransform(List.of(
            new TransformConfiguration(List.of(new InputPair(InputPair.SOURCE_TYPE, "a")), "unknown", "b", null))));
    }
}
