/*
 * Checks that DatasourceSearchRequest reads its optional type from a REST parameter and keeps it
 * across the transport stream, and that a federate configuration built from an empty map survives
 * the same stream unchanged.
 */
package io.siren.federate.connector.action.datasource;

import io.siren.federate.connector.action.datasource.search.DatasourceSearchRequest;
import io.siren.federate.connector.datasource.Configuration;
import io.siren.federate.connector.datasource.ConfigurationType;

import java.util.Map;

import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.test.rest.FakeRestRequest;

public class DatasourceSearchRequestTests extends ESTestCase {

    public void testTypeIsReadFromTheRestRequestAndSent() throws Exception {
        DatasourceSearchRequest request = new DatasourceSearchRequest(
            new FakeRestRequest.Builder(xContentRegistry()).withParams(Map.of("type", "jdbc")).build());
        // The value jdbc maps to ConfigurationType.JDBC, a missing parameter leaves the type null,
        // and an unrecognised value throws IllegalArgumentException when the request is built.
        assertEquals(ConfigurationType.JDBC, request.getType());
        BytesStreamOutput out = new BytesStreamOutput();
        request.writeTo(out);
        // Equality after reading the written bytes back shows that writeTo and the stream
        // constructor agree on the type.
        assertEquals(request, new DatasourceSearchRequest(out.bytes().streamInput()));
        assertNull(new DatasourceSearchRequest(new FakeRestRequest.Builder(xContentRegistry()).build()).getType());
        expectThrows(IllegalArgumentException.class, () -> new DatasourceSearchRequest(
            new FakeRestRequest.Builder(xContentRegistry()).withParams(Map.of("type", "unknown")).build()));
    }

    public void testAConfigurationWithoutAnAliasTravelsAndComesBackWithoutOne() throws Exception {
        Configuration configuration = ConfigurationType.FEDERATE.newConfiguration(Map.of());
        BytesStreamOutput out = new BytesStreamOutput();
        configuration.writeTo(out);
        // Equality with the read-back copy shows an absent alias comes back absent rather than
        // filled in.
        assertEquals(configuration, ConfigurationType.FEDERATE.newConfiguration(out.bytes().streamInput()));
    }
}
