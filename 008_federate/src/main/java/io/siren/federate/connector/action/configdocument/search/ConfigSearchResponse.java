/*
 * Holds one page of configuration-document search results, a total hit count plus documents keyed
 * by id, and carries it between nodes and out to REST clients. On the wire the total and entry
 * count are variable-length ints, followed by each id and the body written by the subclass's
 * writeDocument. The stream constructor reads that layout back through readDocument into an
 * insertion-ordered map. toXContent renders the page in a search-hits shape and asks each document
 * to leave out its password.
 */
package io.siren.federate.connector.action.configdocument.search;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import io.siren.federate.connector.configdocument.ConfigDocumentApi;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class ConfigSearchResponse<Document extends ConfigDocumentApi<Document, ?>> extends ActionResponse
  implements ToXContentObject {

  /**
   * Never null after construction: a zero count or a null map becomes Collections.emptyMap, which
   * cannot be modified.
   */
  private final Map<String, Document> documents;
  private final int totalHits;

  public ConfigSearchResponse(StreamInput in) throws IOException {
    super(in);

    this.totalHits = in.readVInt();
    int mapSize = in.readVInt();

    if (mapSize > 0) {
      // LinkedHashMap keeps entries in the order they were written, so the order of the search
      // results survives the transfer.
      documents = new LinkedHashMap<>();

      for (int i = 0; i < mapSize; i += 1) {
        String id = in.readString();
        documents.put(id, readDocument(id, in));
      }
    } else {
      documents = Collections.emptyMap();
    }
  }

  public ConfigSearchResponse(int totalHits, @Nullable Map<String, Document> configDocuments) {
    this.totalHits = totalHits;
    this.documents = (configDocuments == null) ? Collections.emptyMap() : configDocuments;
  }

  public int getTotalHits() {
    return totalHits;
  }

  public Map<String, Document> getDocuments() {
    return documents;
  }

  /**
   * A search that fails is answered with a failure, never with a response, so a response is never
   * an error.
   */
  public boolean isError() {
    return false;
  }

  protected abstract Document readDocument(String id, StreamInput in) throws IOException;

  protected abstract void writeDocument(Document document, StreamOutput out) throws IOException;

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeVInt(totalHits);

    if (documents != null) {
      // The id comes from document.getId(), not the map key, and the reader uses it as the key
      // again; each body's layout is left to writeDocument and must match readDocument.
      out.writeVInt(documents.size());
      for (Document document : documents.values()) {
        out.writeString(document.getId());
        writeDocument(document, out);
      }
    } else {
      out.writeVInt(0);
    }
  }

  protected void writeDocumentContent(Document configDocument, XContentBuilder builder, ToXContent.Params params)
    throws IOException {
    configDocument.toXContent(builder, params);
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    // Produces {"hits":{"total":{"value":N},"hits":[{"_id":...,"_source":{...}}]}}; for example,
    // two documents out of 7 total give value 7 and a two-element hits array.
    builder
      .startObject()
        .startObject("hits")

          .startObject("total")
            .field("value", totalHits)
          .endObject()

          .startArray("hits");

        if (documents != null) {
          for (Document configDocument : documents.values()) {
            builder.startObject()
              .field("_id", configDocument.getId())
              .field("_source");

            // Do not return the password in REST response
            ToXContent.Params recordParams = new ToXContent.DelegatingMapParams(
                Collections.singletonMap("include_password", "false"),
                params);

            // In the delegating params the include_password entry takes precedence over any value
            // the caller passed, while all other params fall through to the caller's. Subclasses
            // can override writeDocumentContent to change how a source is written.
            writeDocumentContent(configDocument, builder, recordParams);
            builder.endObject();
          }
        }

        // Closes the hits array, then the hits object, then the outer object, matching the three
        // opens above.
        builder.endArray();
        builder.endObject();
        builder.endObject();
    return builder;
  }
}
