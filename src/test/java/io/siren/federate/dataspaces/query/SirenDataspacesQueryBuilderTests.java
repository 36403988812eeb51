/*
 * Checks the dataspace query, which reads a comma-separated header from the thread context when it
 * is rewritten on a shard. Rewriting on the coordinator leaves the query unchanged. A header
 * carrying a token signed by the configured key becomes a terms query listing the token's
 * dataspaces, and a missing or ill-formed header matches nothing. A token that fails to verify or
 * parse fails the search. The helpers make a fresh RSA pair, sign payloads with RS256 and publish
 * the public key, base64-encoded, through the client settings.
 */
package io.siren.federate.dataspaces.query;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryRewriteContext;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.json.JsonXContent;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class SirenDataspacesQueryBuilderTests extends ESTestCase {

    /**
     * One builder serves every test; "dataspace" is also the field the rewritten terms query
     * targets.
     */
    private static final SirenDataspacesQueryBuilder QUERY = new SirenDataspacesQueryBuilder("dataspace");

    public void testFieldIsRequired() throws Exception {
        // Only a boost is given and no field, which is a parse error.
        try (XContentParser parser = createParser(JsonXContent.jsonXContent, "{\"boost\": 2}")) {
            parser.nextToken();
            expectThrows(ParsingException.class, () -> SirenDataspacesQueryBuilder.fromXContent(parser));
        }
    }

    public void testMissingOrMalformedHeaderMatchesNothing() throws Exception {
        QueryRewriteContext coordinator = mock(QueryRewriteContext.class);
        // A plain rewrite context, not a shard's, returns the very same instance, so the header is
        // read only on shards.
        assertSame(QUERY, QUERY.rewrite(coordinator));

        KeyPair keys = rsaKeys();
        String jws = sign(keys, "ds1");
        // Each of these differs from the accepted "DS1,4,abcd,<token>": no header at all, no
        // token, DS2 in place of DS1, a non-numeric second field, and 5 in place of 4.
        for (String header : new String[] { null, "DS1,4,abcd", "DS2,4,abcd," + jws, "DS1,x,abcd," + jws, "DS1,5,abcd," + jws }) {
            assertEquals(header, new MatchNoneQueryBuilder(), rewrite(keys, header));
        }
    }

    public void testVerifiedTokenListsDataspaces() throws Exception {
        KeyPair keys = rsaKeys();
        // The payload "ds1,ds2" is split on the comma into two term values, kept in order.
        assertEquals(new TermsQueryBuilder("dataspace", List.of("ds1", "ds2")), rewrite(keys, "DS1,4,abcd," + sign(keys, "ds1,ds2")));
    }

    public void testBadTokenFailsTheSearch() throws Exception {
        KeyPair keys = rsaKeys();
        // The token is signed by a second, unrelated key pair, so verifying it against the
        // configured public key fails.
        ElasticsearchException e = expectThrows(ElasticsearchException.class, () -> rewrite(keys, "DS1,4,abcd," + sign(rsaKeys(), "ds1")));
        assertEquals("Invalid header signature.", e.getMessage());
        // A token that cannot be parsed at all raises a parse exception rather than the signature
        // error.
        expectThrows(ElasticsearchParseException.class, () -> rewrite(keys, "DS1,4,abcd,not-a-jws"));
    }

    private static QueryBuilder rewrite(KeyPair keys, String header) throws Exception {
        // A fresh thread context per call keeps one case's header from reaching the next.
        ThreadContext threadContext = new ThreadContext(Settings.EMPTY);
        if (header != null) {
            threadContext.putHeader("X-Opaque-Id", header);
        }
        ThreadPool threadPool = mock(ThreadPool.class);
        when(threadPool.getThreadContext()).thenReturn(threadContext);
        Client client = mock(Client.class);
        when(client.threadPool()).thenReturn(threadPool);
        // The public key is base64 of its standard X.509 encoding, read from the client's settings
        // at rewrite time.
        when(client.settings()).thenReturn(Settings.builder()
                .put("siren.dataspaces.jws.pubkey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())).build());
        SearchExecutionContext shard = mock(SearchExecutionContext.class);
        when(shard.getClient()).thenReturn(client);
        // doRewrite is called with a shard context, the path that reads the header and the key.
        return QUERY.doRewrite(shard);
    }

    private static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String sign(KeyPair keys, String dataspaces) throws Exception {
        // The signed payload is the raw comma-separated dataspace list.
        JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.RS256), new Payload(dataspaces));
        jws.sign(new RSASSASigner(keys.getPrivate()));
        return jws.serialize();
    }
}
