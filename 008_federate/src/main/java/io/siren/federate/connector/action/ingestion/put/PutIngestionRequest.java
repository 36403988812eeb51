/*
 * Carries a request to store an ingestion configuration under an id, holding the parsed
 * IngestionProperties next to the id and raw source kept by the superclass. The properties come
 * from one of three places: parseSource, which accepts a body with a single "ingest" object;
 * setIngestion; or the stream constructor. writeTo and the stream constructor exchange an "ingest"
 * type tag followed by the properties. validate appends the properties' own errors to the
 * superclass checks, and equality and hashing look only at the id and the properties.
 */
package io.siren.federate.connector.action.ingestion.put;

import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutRequest;
import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutRequestBuilder;
import io.siren.federate.connector.ingestion.IngestionProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

public class PutIngestionRequest extends ConfigDocumentPutRequest<PutIngestionRequest> {

  /**
   * Null until parseSource, setIngestion or the stream constructor assigns it; validate reports
   * the null case.
   */
  private IngestionProperties ingestion;

  public PutIngestionRequest() {
    super();
  }

  public PutIngestionRequest(final String id, final BytesReference source, final XContentType xContentType) {
    super(id, source, xContentType);
  }

  public PutIngestionRequest(final StreamInput in) throws IOException {
    super(in);
    // The tag written by writeTo is checked first, and any other string stops decoding with an
    // IOException before the properties are read.
    final String type = in.readString();
    if (!"ingest".equals(type)) {
      throw new IOException("Wrong type: " + type + ". \"ingest\" was expected.");
    }
    ingestion = IngestionProperties.readFrom(in).build();
  }

  @Override
  protected PutIngestionRequest self() {
    return this;
  }

  /**
   * Set the ingestion of the document.
   *
   * @param ingestion Ingestion content
   * @return the request itself
   */
  public PutIngestionRequest setIngestion(final IngestionProperties ingestion) {
    this.ingestion = ingestion;
    return this;
  }

  public IngestionProperties getIngestion() {
    return ingestion;
  }

  @Override
  public PutIngestionRequest parseSource(final BytesReference source, final XContentType xContentType) {
    // Passing true keeps the body's key order, so when there are several keys, the first unknown
    // one in the body is the one reported.
    final Map<String, Object> sourceAsMap = XContentHelper.convertToMap(source, true, xContentType).v2();
    // Each top-level key is visited and only "ingest" is accepted, so {"ingest": {...}, "extra":
    // 1} fails on "extra".
    sourceAsMap.forEach((sourceKey, sourceValue) -> {
      switch (sourceKey) {
        case "ingest":
          if (!(sourceValue instanceof Map)) {
            throw new IllegalArgumentException(String.format("[%s] must be an object.", sourceKey));
          }
          // The "ingest" value must be an object; a string or a list is rejected just above.
          this.ingestion = IngestionProperties.fromMap((Map<String, Object>) sourceValue).build();
          break;
        default:
          throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", sourceKey));
      }
    });
    // An empty body {} never enters the loop, so it is rejected here instead of leaving ingestion
    // unset.
    if (sourceAsMap.isEmpty() || this.ingestion == null) {
      throw new IllegalArgumentException("Empty ingestion is not allowed.");
    }
    return this;
  }

  @Override
  public ActionRequestValidationException validate() {
    // Superclass errors come first, and ingestion errors are added to the same exception, which
    // stays null only when no check fails.
    ActionRequestValidationException validationException = super.validate();
    if (this.ingestion != null) {
      final List<String> validationErrors = new ArrayList<>();
      // validate2 reports each problem through the callback; the messages are gathered in a list
      // and then added one at a time.
      this.ingestion.validate2(validationErrors::add);
      for (final String errorMessage : validationErrors) {
        validationException = ValidateActions.addValidationError(errorMessage, validationException);
      }
    } else {
      // writeTo calls ingestion.writeTo, so a request that was never parsed or given properties
      // has to be caught here.
      validationException = ValidateActions.addValidationError("the type of the ingestion is missing.", validationException);
    }
    return validationException;
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    super.writeTo(out);
    // The tag must come before the properties, because the stream constructor reads and checks it
    // before calling IngestionProperties.readFrom.
    out.writeString("ingest"); // type
    this.ingestion.writeTo(out);
  }

  @Override
  public final boolean equals(final Object other) {
    if (!(other instanceof PutIngestionRequest)) {
      return false;
    }

    final PutIngestionRequest o = (PutIngestionRequest) other;
    // The source bytes and content type are not compared, so two requests with the same id and
    // properties are equal even if their bodies were formatted differently.
    return Objects.equals(getId(), o.getId()) && Objects.equals(getIngestion(), o.getIngestion());
  }

  @Override
  public final int hashCode() {
    return Objects.hash(getId(), getIngestion());
  }

  public static class PutIngestionRequestBuilder extends ConfigDocumentPutRequestBuilder<PutIngestionRequest> {

    public PutIngestionRequestBuilder(final ElasticsearchClient client, final PutIngestionAction action) {
      // The builder starts from a request built with the no-argument constructor, whose ingestion
      // stays null until set.
      super(client, action, new PutIngestionRequest());
    }
  }

}
