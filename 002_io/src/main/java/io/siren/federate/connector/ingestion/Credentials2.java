/*
 * Holds a username and password pair that never changes after construction; encrypting, decrypting
 * and merging each return a different instance or this one. Transport serialization writes two
 * optional strings, username first, and the StreamInput constructor reads them back in that same
 * order. JSON output always includes the username but includes the password only on request.
 * fromMap builds an instance from a plain map, and the SecretCodec methods hand off to
 * encryptPassword, decryptPassword and the typed mergeWith.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.jdbc.AesCrypto;
import io.siren.federate.connector.search3.SecretCodec;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class Credentials2 implements SecretCodec, Writeable, ToXContentObject {

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    private final String username;
    private final String password;

    public Credentials2(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * The reads run in the same order that writeTo writes the fields, so changing the order in one
     * place without the other would swap username and password on the receiving side.
     */
    Credentials2(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof Credentials2)) {
            return false;
        }

        Credentials2 otherInstance = (Credentials2) other;
        // StringUtils.equals treats two nulls as equal, so two credentials that both lack a
        // password compare equal, which agrees with Objects.hash in hashCode.
        return StringUtils.equals(username, otherInstance.username) &&
            StringUtils.equals(password, otherInstance.password);
    }

    public Credentials2 encryptPassword(String secretKey) {
        // The stored password is passed to AesCrypto.encrypt as it is, and the username is copied
        // over unchanged.
        return new Credentials2(this.username, AesCrypto.encrypt(this.password, secretKey));
    }

    @Override
    public boolean isAvailable() {
        // The result depends only on the stored password, as judged by AesCrypto.isEncrypted; the
        // username plays no part.
        return AesCrypto.isEncrypted(this.password);
    }

    public Credentials2 decryptPassword(String secretKey) {
        // Only passwords starting with AesCrypto.PREFIX are decrypted. A null or plain password
        // returns this same instance.
        if (this.password != null && this.password.startsWith(AesCrypto.PREFIX)) {
            return new Credentials2(this.username, AesCrypto.decrypt(this.password, secretKey));
        }
        return this;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The username always comes from this instance. A null or empty password keeps the existing
     * one. The clear marker removes it. With no existing values, this is returned as
     * is, even with an empty password.
     */
    public Credentials2 mergeWith(Credentials2 existingValues) {
        // Example: this holds "" and existing holds "s3". The empty value becomes null, is then
        // filled with "s3", and differs from "", so a new instance carrying "s3" is returned. If
        // this holds "new", the value equals password and this is returned.
        String newPassword = password;
        if (StringUtils.isEmpty(password)) {
            newPassword = null;
        }
        if (existingValues == null) {
            return this;
        }
        // The marker is compared to the raw password before the existing value is consulted, so it
        // wins even when a saved password exists.
        if (StringUtils.equals(password, "__SIREN_CLEAR_PASSWORD__")) {
            // the clear-password marker resets the saved password
            newPassword = null;
        } else if (newPassword == null) {
            newPassword = existingValues.password;
        }

        // The comparison uses the raw password, so an empty password that ends up as null still
        // yields a new instance with a null password.
        if (StringUtils.equals(newPassword, password)) {
            return this;
        }
        return new Credentials2(username, newPassword);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(username);
        out.writeOptionalString(password);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field(USERNAME, username);
        // Without the include_password flag the default is false, so the password stays out of the
        // output.
        if (params.paramAsBoolean("include_password", false)) {
            builder.field(PASSWORD, password);
        }
        return builder.endObject();
    }

    public static Credentials2 fromMap(Map<String, Object> source) {
        if (source == null) {
            return null;
        }
        // AtomicReference serves as a mutable holder, because the lambda below can only capture
        // effectively final locals.
        AtomicReference<String> username = new AtomicReference<>();
        AtomicReference<String> password = new AtomicReference<>();
        source.forEach((key, value) -> {
            // Null values are skipped before the key is checked, so an unknown key with a null
            // value does not throw.
            if (value == null) {
                return;
            }
            switch (key) {
                case USERNAME:
                    username.set(value.toString());
                    break;
                case PASSWORD:
                    password.set(value.toString());
                    break;
                default:
                    // Any other key with a non-null value fails the whole map.
                    throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", key));
            }
        });
        // A key that is absent or null leaves its field null.
        return new Credentials2(username.get(), password.get());
    }

    @Override
    public Object mergeWith(Object o) {
        // The cast throws ClassCastException for other types; a null argument passes the cast and
        // the typed mergeWith returns this.
        return mergeWith((Credentials2) o);
    }

    @Override
    public Object authenticate(String key) {
        // Gives back a decrypted copy, or this instance when the password is null or lacks the
        // AesCrypto prefix.
        return decryptPassword(key);
    }

    @Override
    public Object encode(String key) {
        return encryptPassword(key);
    }
}
