package io.siren.federate.core.license;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.cluster.AbstractNamedDiffable;
import org.elasticsearch.cluster.NamedDiff;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.tribe.TribeService;

/**
 * Cluster-state custom metadata that keeps the encoded license bytes unchanged; decoding happens
 * in LicenseService.
 */
public class LicenseMetaData extends AbstractNamedDiffable<MetaData.Custom>
        implements MetaData.Custom, TribeService.MergableCustomMetaData<LicenseMetaData> {

  /**
   * The array is shared rather than copied by both the constructor and getLicense, so callers must
   * not modify it.
   */
  private final byte[] encodedLicense;

  public final static String TYPE_NAME = "siren_license";

  /**
   * The wire form is a variable-length int with the length, followed by that many bytes, matching
   * writeTo.
   */
  public LicenseMetaData(StreamInput in) throws IOException {
    int length = in.readVInt();
    encodedLicense = new byte[length];
    in.readBytes(encodedLicense, 0, length);
  }

  public LicenseMetaData(byte[] encodedLicense) {
    this.encodedLicense = encodedLicense;
  }

  public byte[] getLicense() {
    return encodedLicense;
  }

  @Override
  public EnumSet<MetaData.XContentContext> context() {
    // Written to XContent only in the gateway context.
    return EnumSet.of(MetaData.XContentContext.GATEWAY);
  }

  /**
   * Accepts only "data" fields holding an embedded binary value. Any other field or token fails, a
   * missing field fails, and a repeated field keeps the last value.
   */
  public static MetaData.Custom fromXContent(XContentParser parser) throws IOException {
    XContentParser.Token token;
    byte[] data = null;

    while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
      if (token == XContentParser.Token.FIELD_NAME) {
        String currentFieldName = parser.currentName();
        if ("data".equals(currentFieldName)) {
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

    if (data == null) {
      throw new ElasticsearchParseException("failed to parse license metadata, data not found");
    }

    return new LicenseMetaData(data);
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.field("data", encodedLicense);
    return builder;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeVInt(encodedLicense.length);
    out.writeBytes(encodedLicense, 0, encodedLicense.length);
  }

  public static NamedDiff<MetaData.Custom> readDiffFrom2(StreamInput in) throws IOException {
    return readDiffFrom(MetaData.Custom.class, TYPE_NAME, in);
  }

  @Override
  public String getWriteableName() {
    return TYPE_NAME;
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash depend on the bytes' content, so two instances read from the same bytes
    // are equal.
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LicenseMetaData that = (LicenseMetaData) o;

    if (!Arrays.equals(encodedLicense, that.encodedLicense))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(encodedLicense);
  }

  @Override
  public LicenseMetaData merge(LicenseMetaData other) {
    // A non-empty other wins. An empty other keeps this, even when this is empty too.
    if (other.encodedLicense.length > 0) {
      return other;
    } else {
      return this;
    }
  }

}
