/*
 * Holds the result of a datasource metadata lookup: the id, whether it was found, and a tree of
 * catalogs, schemas and resources. Between nodes the tree travels as nested lists, each prefixed
 * by its count, and it is rendered to JSON as nested arrays of named objects. The stream
 * constructor rebuilds the tree through builders in the exact order writeTo emits it, so a change
 * on one side must be mirrored on the other.
 */
package io.siren.federate.connector.metadata;

import io.siren.federate.connector.action.metadata.CatalogMetadata;
import io.siren.federate.connector.action.metadata.DatasourceMetadata;
import io.siren.federate.connector.action.metadata.SchemaMetadata;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class DatasourceMetadataResponse extends ActionResponse implements ToXContentObject {

  private final String id;

  private final boolean found;

  private final DatasourceMetadata metadata;

  /**
   * Constructor. Read response from stream input.
   * 
   * @param in the stream input
   *
   * @throws IOException in case of I/O errors
   */
  public DatasourceMetadataResponse(StreamInput in) throws IOException {
    super(in);
    this.id = in.readString();
    this.found = in.readBoolean();

    DatasourceMetadata.DatasourceMetadataBuilder metadataBuilder = DatasourceMetadata.builder();

    // Each level starts with a variable-length count followed by that many entries. For one
    // catalog "c" holding schema "s" with resources "a" and "b", the stream after found reads 1,
    // "c", 1, "s", 2, "a", "b".
    int size = in.readVInt();

    for (int i = 0; i < size; i++) {
      final String catalogName = in.readString();
      CatalogMetadata.CatalogMetadataBuilder catalogMetadataBuilder = metadataBuilder.addCatalog(catalogName);

      int schemaCount = in.readVInt();

      for (int j = 0; j < schemaCount; j++) {
        final String schemaName = in.readString();
        SchemaMetadata.SchemaMetadataBuilder schemaMetadataBuilder = catalogMetadataBuilder.addSchema(schemaName);

        int resourceCount = in.readVInt();

        for (int k = 0; k < resourceCount; k++) {
          final String resourceName = in.readString();
          schemaMetadataBuilder.addResource(resourceName);
        }
      }

    }

    // The tree is built even when found is false, so metadata is never null after a read.
    this.metadata = metadataBuilder.build();
  }

  /**
   * 
   * @param id
   * @param found
   * @param metadata the metadata, an empty one is used when null
   */
  public DatasourceMetadataResponse(final String id, boolean found,
      @Nullable final DatasourceMetadata metadata) {
    super();
    this.id = id;
    this.found = found;

    // Substituting an empty metadata object keeps writeTo and toXContent free of null checks.
    if (metadata == null) {
      this.metadata = new DatasourceMetadata();
    } else {
      this.metadata = metadata;
    }

  }

  public String getId() {
    return id;
  }

  /**
   * Returns {@code true} if the datasource metadata was found
   *
   * @return {@code true} if the datasource metadata was found
   */
  public boolean isFound() {
    return found;
  }

  public DatasourceMetadata getMetadata() {
    return metadata;
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    out.writeString(id);
    out.writeBoolean(found);

    // Each count is written before its nested loop so the reader knows how many entries to consume
    // at that level.
    out.writeVInt(metadata.getCatalogs().size());

    for (CatalogMetadata catalogMetadata : metadata.getCatalogs()) {
      out.writeString(catalogMetadata.getName());

      out.writeVInt(catalogMetadata.getSchemas().size());

      for (SchemaMetadata schemaMetadata : catalogMetadata.getSchemas()) {
        out.writeString(schemaMetadata.getName());

        out.writeVInt(schemaMetadata.getResources().size());

        for (String resourceName : schemaMetadata.getResources()) {
          out.writeString(resourceName);
        }
      }
    }


  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {

    // Produces {"_id":…, "found":…, "catalogs":[{"name":…, "schemas":[{"name":…,
    // "resources":[{"name":…}]}]}]}, where each resource is an object with a name field rather
    // than a bare string.
    builder.startObject().field("_id", id).field("found", found);

    builder.startArray("catalogs");

    for (CatalogMetadata catalogMetadata : metadata.getCatalogs()) {
      builder.startObject().field("name", catalogMetadata.getName());

      builder.startArray("schemas");

      for (SchemaMetadata schemaMetadata : catalogMetadata.getSchemas()) {
        builder.startObject().field("name", schemaMetadata.getName());

        builder.startArray("resources");

        for (String resourceName : schemaMetadata.getResources()) {
          builder.startObject().field("name", resourceName).endObject();
        }

        builder.endArray();

        builder.endObject();
      }

      builder.endArray();

      builder.endObject();

    }

    // The closing calls must pair with each startArray and startObject above, innermost first.
    builder.endArray();


    builder.endObject();


    return builder;
  }


}
