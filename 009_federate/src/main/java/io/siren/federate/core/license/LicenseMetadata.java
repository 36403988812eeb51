/*
 * Holds the encoded license bytes as a custom cluster metadata entry registered under TYPE_NAME.
 * Over the transport layer the bytes travel as a variable-length int length followed by the raw
 * bytes: writeTo writes that form and the StreamInput constructor reads it back. In XContent the
 * bytes sit in a single binary "data" field, which toXContent writes and fromXContent parses.
 * Diffs are handled by the inherited named-diffable logic via readDiffFrom. Equality and hashing
 * compare the byte contents, not the array identity.
 */
package io.siren.federate.core.license;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.cluster.AbstractNamedDiffable;
import org.elasticsearch.cluster.NamedDiff;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.common.collect.Iterators;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

public class LicenseMetadata extends AbstractNamedDiffable<Metadata.Custom> implements Metadata.Custom {

  /**
   * Opaque license payload; this class never decodes it, and getLicenseData hands out the same
   * array without copying.
   */
  private final byte[] encodedLicense;

  public final static String TYPE_NAME = "siren_license";

  /**
   * Reads exactly the layout writeTo produces: a variable-length int length followed by that many
   * raw bytes.
   */
  public LicenseMetadata(StreamInput in) throws IOException {
    int length = in.readVInt();
    encodedLicense = new byte[length];
    in.readBytes(encodedLicense, 0, length);
  }

  public LicenseMetadata(byte[] encodedLicense) {
    this.encodedLicense = encodedLicense;
  }

  public byte[] getLicenseData() {
    return encodedLicense;
  }

  @Override
  public EnumSet<Metadata.XContentContext> context() {
    // Only the GATEWAY context is returned, so the entry is written with the persisted cluster
    // metadata and is left out of the other XContent contexts.
    return EnumSet.of(Metadata.XContentContext.GATEWAY);
  }

  /**
   * Reads tokens until the enclosing END_OBJECT; "data" is the only accepted field name, and any
   * other token or field name fails the parse at once.
   */
  public static Metadata.Custom fromXContent(XContentParser parser) throws IOException {
    XContentParser.Token token;
    byte[] data = null;

    while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
      if (token == XContentParser.Token.FIELD_NAME) {
        String currentFieldName = parser.currentName();
        if ("data".equals(currentFieldName)) {
          // The value must arrive as an embedded binary token; a plain string or number under
          // "data" is rejected here rather than being converted.
          if (parser.nextToken() != XContentParser.Token.VALUE_EMBEDDED_OBJECT) {
            throw new ElasticsearchParseException("failed to parse license metadata, invalid data type");
          }
          data = parser.binaryValue();
        } else {
          throw new ElasticsearchParseException("failed to parse license metadata, unknown field [{}]", currentFieldName);
        }
      } else {
        throw new ElasticsearchParseException("failed to parse license metadata");
      }
    }

    // An empty object reaches this check with data still null, so it is rejected instead of
    // producing an entry with no payload.
    if (data == null) {
      throw new ElasticsearchParseException("failed to parse license metadata, data not found");
    }

    return new LicenseMetadata(data);
  }

  @Override
  public Iterator<? extends ToXContent> toXContentChunked(ToXContent.Params params) {
    // The whole entry fits in one chunk, which is the toXContent output below.
    return Iterators.single(this::toXContent);
  }

  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.field("data", encodedLicense);
    return builder;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    // The length prefix lets the StreamInput constructor size its array before reading the bytes.
    out.writeVInt(encodedLicense.length);
    out.writeBytes(encodedLicense, 0, encodedLicense.length);
  }

  public static NamedDiff<Metadata.Custom> readDiffFrom(StreamInput in) throws IOException {
    // Builds a diff for the custom entry registered under TYPE_NAME, so the name here has to match
    // getWriteableName.
    return readDiffFrom(Metadata.Custom.class, TYPE_NAME, in);
  }

  @Override
  public String getWriteableName() {
    return TYPE_NAME;
  }

  @Override
  public TransportVersion getMinimalSupportedVersion() {
    return TransportVersions.MINIMUM_COMPATIBLE;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LicenseMetadata that = (LicenseMetadata) o;

    if (!Arrays.equals(encodedLicense, that.encodedLicense))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(encodedLicense);
  }

  /**
   * The other entry wins unless its payload is empty; for example, merging with a zero-length
   * array keeps this instance.
   */
  public LicenseMetadata merge(LicenseMetadata other) {
    if (other.encodedLicense.length > 0) {
      return other;
    } else {
      return this;
    }
  }

}
