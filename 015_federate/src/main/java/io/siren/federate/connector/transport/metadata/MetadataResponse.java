/*
 * Carries the result of a metadata lookup: an id, a found flag and a catalog-to-schema-to-table
 * tree. The tree crosses the transport layer through writeTo and the StreamInput constructor,
 * which must agree field for field. toXContent renders it as JSON for REST callers.
 */
package io.siren.federate.connector.transport.metadata;

import io.siren.federate.connector.tables.Catalog;
import io.siren.federate.connector.tables.Catalogs;
import io.siren.federate.connector.tables.Schema;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class MetadataResponse extends ActionResponse implements ToXContentObject {
  private final String id;
  private final boolean found;
  /**
   * Never null after construction, because the explicit constructor substitutes a new Catalogs
   * when given null.
   */
  private final Catalogs metadata;
  
  public MetadataResponse(StreamInput in) throws IOException {
    super(in);
    
    // Reads follow exactly the order writeTo uses: id, found, then the nested counted lists; any
    // mismatch misaligns every later read.
    this.id = in.readString();
    this.found = in.readBoolean();
    
    Catalogs.CatalogsBuilder metadataBuilder = Catalogs.builder();
    
    // Catalogs, their schemas and their tables are written as nested counted lists
    int catalogCount = in.readVInt();
    for (int i = 0; i < catalogCount; i++) {
      String catalogName = in.readString();
      // Each catalog gets its builder from the top-level builder, and its schemas and tables are
      // added through it before build() is called.
      Catalog.CatalogBuilder catalogMetadata = metadataBuilder.catalogBuilder(catalogName);
      
      int schemaCount = in.readVInt();
      for (int s = 0; s < schemaCount; s++) {
        String schemaName = in.readString();
        Schema.SchemaBuilder schemaMetadataBuilder = catalogMetadata.schemaBuilder(schemaName);
        
        int resourceCount = in.readVInt();
        for (int r = 0; r < resourceCount; r++) {
          schemaMetadataBuilder.addTable(in.readString());
        }
      }
    }
    
    // build() runs once, after every catalog, schema and table has been read.
    this.metadata = metadataBuilder.build();
  }
  
  public MetadataResponse(String id, boolean found, @Nullable Catalogs metadata) {
    this.id = id;
    this.found = found;
    
    // Substituting a new Catalogs for null keeps writeTo and toXContent from dereferencing null.
    if (metadata == null) {
      this.metadata = new Catalogs();
    } else {
      this.metadata = metadata;
    }
  }
  
  public String getId() {
    return this.id;
  }
  
  public boolean getFound() {
    return this.found;
  }
  
  public Catalogs getMetadata() {
    return this.metadata;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeString(id);
    out.writeBoolean(found);
    
    // A count precedes each list so the reader knows how many entries follow; for catalog c
    // holding schema s with tables a and b, the stream after id and found is 1, c, 1, s, 2, a, b.
    out.writeVInt(metadata.getCatalogs().size());
    for (Catalog catalogMetadata : metadata.getCatalogs()) {
      out.writeString(catalogMetadata.getName());
      
      out.writeVInt(catalogMetadata.getSchemas().size());
      for (Schema schemaMetadata : catalogMetadata.getSchemas()) {
        out.writeString(schemaMetadata.getName());
        
        out.writeVInt(schemaMetadata.getTables().size());
        for (String resourceName : schemaMetadata.getTables()) {
          out.writeString(resourceName);
        }
      }
    }
  }
  
  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) 
      throws IOException {
    // Produces an object with _id, found and a catalogs array; each catalog has a name and
    // schemas, and each schema has a name and a resources array of objects holding a table name.
    builder.startObject()
      .field("_id", id)
      .field("found", found);
    
    builder.startArray("catalogs");
    for (Catalog catalogMetadata : metadata.getCatalogs()) {
      builder.startObject()
        .field("name", catalogMetadata.getName());
      builder.startArray("schemas");
      for (Schema schemaMetadata : catalogMetadata.getSchemas()) {
        builder.startObject()
          .field("name", schemaMetadata.getName());
        builder.startArray("resources");
        for (String resourceName : schemaMetadata.getTables()) {
          builder.startObject()
            .field("name", resourceName)
          .endObject();
        }
        // Each endArray and endObject closes what was opened for the current level; reordering
        // them would produce malformed JSON.
        builder.endArray();
        builder.endObject();
      }
      builder.endArray();
      builder.endObject();
    }
    builder.endArray();
    
    builder.endObject();
    return builder;
  }
}
