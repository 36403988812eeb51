/*
 * Restricts hits to documents whose configured field holds one of the dataspaces listed in a
 * signed request header. Building from JSON or from the transport stream only records the field
 * name. The work happens in doRewrite on a shard: it reads the header from the thread context,
 * drops the marker and nonce, checks the RSA signature against the node's public key, and returns
 * a terms query over the comma-separated payload. A missing or malformed header yields match-none,
 * while an unparseable or badly signed JWS throws.
 */
package io.siren.federate.dataspaces.query;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSAVerifier;

import io.siren.federate.dataspaces.DataspacesPlugin;
import io.siren.federate.dataspaces.DataspacesSettings;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.search.Query;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryRewriteContext;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

public class SirenDataspacesQueryBuilder extends AbstractQueryBuilder<SirenDataspacesQueryBuilder> {

    public final static String NAME = "siren_dataspaces";

    /**
     * Field that the rewritten terms query matches dataspace names against. It is the only state
     * this class adds to the wire format, equality and hashing.
     */
    private final String fieldName;
    private static final ParseField FIELD_FIELDNAME = new ParseField("field");

    public SirenDataspacesQueryBuilder(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * The base constructor reads boost and query name first, mirroring the base writeTo that runs
     * before doWriteTo.
     */
    public SirenDataspacesQueryBuilder(StreamInput in) throws IOException {
        super(in);
        this.fieldName = in.readString();
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(this.fieldName);
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(NAME);
        builder.field(FIELD_FIELDNAME.getPreferredName(), this.fieldName);
        printBoostAndQueryName(builder);
        builder.endObject();
    }

    /**
     * Accepts only scalar values for field, _name and boost; any other key, object or array
     * throws. For example {"field":"ds","boost":2} builds field ds with boost 2.0.
     */
    public static SirenDataspacesQueryBuilder fromXContent(XContentParser parser) throws IOException {
        String fieldName = null;
        String queryName = null;
        float boost = DEFAULT_BOOST;

        XContentParser.Token token;
        String currentFieldName = null;

        // Stops at the query object's closing brace, so the parser must already be positioned
        // inside that object.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (token.isValue()) {
                if (FIELD_FIELDNAME.match(currentFieldName, parser.getDeprecationHandler())) {
                    fieldName = parser.text();
                } else if (NAME_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                    queryName = parser.text();
                } else if (BOOST_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                    boost = parser.floatValue();
                } else {
                    throw new ParsingException(parser.getTokenLocation(),
                        "[" + NAME + "] query does not support [" + currentFieldName + "]");
                }
            } else {
                throw new ParsingException(parser.getTokenLocation(),
                    "[" + NAME + "] unknown token [" + token + "] after [" + currentFieldName + "]");
            }
        }

        // field is the only required key; boost and query name fall back to their defaults.
        if (fieldName == null) {
            throw new ParsingException(parser.getTokenLocation(),
                "["+ NAME + "] query must contain a [field] attribute.");
        }

        final SirenDataspacesQueryBuilder builder = new SirenDataspacesQueryBuilder(fieldName);
        builder.boost(boost);
        builder.queryName(queryName);

        return builder;
    }

    @Override
    protected QueryBuilder doRewrite(QueryRewriteContext queryShardContext) {
        // A null context means no shard is available yet. Returning this defers the work until a
        // shard context exists, where the client and its thread context can be reached.
        final SearchExecutionContext shardContext = queryShardContext.convertToSearchExecutionContext();
        if (shardContext == null) {
            // not on a shard yet, rewritten again there
            return this;
        }

        final Client client = queryShardContext.convertToSearchExecutionContext().getClient();

        // Retrieve JWS.
        final ThreadContext threadContext = client.threadPool().getThreadContext();

        final String header = threadContext.getHeader(DataspacesPlugin.SIREN_DATASPACE_HEADER);

        // Requests without the header see no documents rather than failing.
        if (header == null || header.isEmpty()) {
            return new MatchNoneQueryBuilder();
        }

        // Parse the header.
        final String [] parts = header.split(",");
        // Needs marker, nonce size, nonce and JWS as comma-separated parts. Fewer parts is treated
        // as no access rather than as an error.
        if (parts.length < 4) {
            return new MatchNoneQueryBuilder();
        }

        // The first part is the marker (DS1),
        // the second part the nonce size,
        // the third the nonce,
        // the fourth the dataspaces payload.
        if (!parts[0].equals(DataspacesPlugin.SIREN_DATASPACE_HEADER_PREFIX)) {
            return new MatchNoneQueryBuilder();
        }

        int nonceSize;
        try {
            nonceSize = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return new MatchNoneQueryBuilder();
        }

        // The nonce length must equal the declared size because the substring below skips exactly
        // nonceSize characters. For DS1,4,abcd,xxx.yyy.zzz the offset is 3+1+1+1+4+1 = 11, leaving
        // xxx.yyy.zzz. Everything after the third comma is kept, including any further commas.
        if (parts[2].length() != nonceSize) {
            return new MatchNoneQueryBuilder();
        }

        // Drop the leading marker and
        // nonce from the header before parsing.
        final String jws = header.substring(
                DataspacesPlugin.SIREN_DATASPACE_HEADER_PREFIX.length() + 1 +
                parts[1].length() + 1 + nonceSize + 1);

        JWSObject jwsObject;
        try {
            // Unlike the header checks above, a JWS that cannot be parsed fails the whole search.
            jwsObject = JWSObject.parse(jws);
        } catch (ParseException e) {
            throw new ElasticsearchParseException("Invalid JWS payload.");
        }

        // Throws on any key or signature problem, so the payload below is read only after
        // verification succeeds.
        verifySignature(client.settings(), jwsObject);

        final Payload payload = jwsObject.getPayload();
        if (payload == null) {
            return new MatchNoneQueryBuilder();
        }

        final String payloadString = payload.toString();
        if (payloadString.isEmpty()) {
            return new MatchNoneQueryBuilder();
        }

        // Each comma-separated entry becomes one term: "a,b" gives [a, b]. A payload of only
        // commas, such as ",", splits to an empty array and is caught by the check below.
        final List<String> dataspaces = Arrays.asList(payloadString.split(","));
        if (dataspaces.isEmpty()) {
            return new MatchNoneQueryBuilder();
        }

        return new TermsQueryBuilder(fieldName, dataspaces);
    }

    @Override
    protected Query doToQuery(SearchExecutionContext context) {
        // Reached only if a search skips rewriting, since doRewrite always replaces this builder
        // on a shard.
        throw new IllegalStateException("Query must be rewritten");
    }

    @Override
    protected boolean doEquals(SirenDataspacesQueryBuilder other) {
        // Only the field is compared here; the base class compares boost and query name itself.
        return Objects.equals(this.fieldName, other.fieldName);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(this.fieldName);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        return TransportVersions.V_7_9_0;
    }

    /**
     * Verify a header signature using the ES node settings.
     *
     * @param settings a ES settings object
     * @param jwsObject the parsed JWS to verify
     */
    private static void verifySignature(final Settings settings, final JWSObject jwsObject) {
        final String pubKey;

        RSAPublicKey pubKeyParsed;

        // Read on every rewrite, so each query decodes and parses the key again.
        pubKey = DataspacesSettings.SIREN_JWS_PUBLIC_KEY_SETTING.get(settings);

        X509EncodedKeySpec keySpec;
        try {
            byte[] decoded = Base64.getDecoder().decode(pubKey);
            keySpec = new X509EncodedKeySpec(decoded);
        } catch (Throwable t) {
            throw new ElasticsearchException("Could not decode JWS public key.", t);
        }

        // Ensure that the PublicKey type is explicitly for RSA.
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // A spec for a non-RSA key fails in generatePublic and falls through to the generic
            // catch below.
            pubKeyParsed = (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new ElasticsearchException("Could not initialize RSA KeyFactory, ensure that strong" +
                    " cryptography is enabled in your JDK.", e);
        } catch (Throwable t) {
            throw new ElasticsearchException("Could not decode JWS public key.", t);
        }

        JWSVerifier verifier = new RSASSAVerifier(pubKeyParsed);

        try {        
            // A signature that does not match throws "Invalid header signature". A failure inside
            // the verifier itself is reported separately below.
            if (!jwsObject.verify(verifier)) {
                throw new ElasticsearchException("Invalid header signature.");
            }
        } catch (JOSEException e) {
            throw new ElasticsearchException("Could not verify header signature.", e);
        }
    }
}
