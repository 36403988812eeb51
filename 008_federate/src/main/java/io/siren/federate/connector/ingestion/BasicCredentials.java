/*
 * Holds a username and password pair that nodes exchange through writeTo and the StreamInput
 * constructor. It renders to XContent and is parsed from a source map by fromMap. Instances are
 * immutable: encrypt, decrypt and mergeWith return either this or a new instance and leave the
 * receiver unchanged. Callers encrypt with a secret key before storing, decrypt with the same key
 * on read, and call mergeWith when an update may omit the password, so the stored one survives.
 */
package io.siren.federate.connector.ingestion;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import io.siren.federate.connector.jdbc.AesCrypto;
import io.siren.federate.connector.common.DocumentSource;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The password may be plain or encrypted. decrypt and isEncrypted tell the two apart by
 * AesCrypto's prefix.
 */
public class BasicCredentials implements DocumentSource<BasicCredentials>, Writeable, ToXContentObject {

    public static final String USERNAME_KEY = "username";

    public static final String PASSWORD_KEY = "password";

    private final String username;

    private final String password;

    public BasicCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Reads the two optional strings in the order writeTo writes them, username then password;
     * changing only one side would swap or misread the fields.
     */
    BasicCredentials(StreamInput in) throws IOException {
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
        if (!(other instanceof BasicCredentials)) {
            return false;
        }
        BasicCredentials otherInstance = (BasicCredentials) other;
        // StringUtils.equals is null-safe, so two instances with null passwords are equal, which
        // agrees with Objects.hash in hashCode, as that also accepts nulls.
        return StringUtils.equals(username, otherInstance.username) && StringUtils.equals(password, otherInstance.password);
    }

    public BasicCredentials encrypt(String secretKey) {
        return new BasicCredentials(username, AesCrypto.encrypt(password, secretKey));
    }

    @Override
    public boolean isEncrypted() {
       return AesCrypto.isEncrypted(password);
    }

    public BasicCredentials decrypt(String secretKey) {
        // A null password, or one without the encrypted prefix, comes back as the same instance,
        // so decrypting plain credentials changes nothing.
        if (password == null || !password.startsWith(AesCrypto.PREFIX_SEPARATED)) {
            return this;
        }
        return new BasicCredentials(username, AesCrypto.decrypt(password, secretKey));
    }

    public String getUsername() {
        return username;
    }

    /**
     * Merges an update with the stored credentials. A null or empty password keeps the stored one.
     * "__SIREN_CLEAR_PASSWORD__" clears it. Any other value replaces it. With no
     * stored credentials, this is returned unchanged, including an empty or sentinel password.
     */
    public BasicCredentials mergeWith(BasicCredentials existingValues) {
        String newPassword = password;
        // An empty string is treated like an absent password. Example: an update with password ""
        // against stored "abc" becomes null here, takes "abc" below, and since "abc" differs from
        // "" a new instance is returned.
        if (StringUtils.isEmpty(password)) {
            newPassword = null;
        }
        if (existingValues == null) {
            return this;
        }
        if (StringUtils.equals(password, "__SIREN_CLEAR_PASSWORD__")) {
            newPassword = null;
        } else if (newPassword == null) {
            newPassword = existingValues.password;
        }
        // An update with "x" over stored "abc" keeps "x", which equals the receiver's password, so
        // this is returned rather than a copy.
        return StringUtils.equals(newPassword, password) ? this : new BasicCredentials(username, newPassword);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(username);
        out.writeOptionalString(password);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field(USERNAME_KEY, username);
        // The password is written only when the request passes include_password=true; by default
        // the output carries only the username.
        if (params.paramAsBoolean("include_password", false)) {
            builder.field(PASSWORD_KEY, password);
        }
        builder.endObject();
        return builder;
    }

    public static BasicCredentials fromMap(Map<String, Object> source) {
        if (source == null) {
            return null;
        }
        // AtomicReference holders let the forEach lambda assign results, because a lambda may
        // capture only effectively final locals.
        AtomicReference<String> username = new AtomicReference<>();
        AtomicReference<String> password = new AtomicReference<>();
        // Null values are skipped, so a missing or null key leaves that field null. Any other
        // value goes through toString, so a numeric password 1234 becomes "1234". An unrecognized
        // key fails the whole parse.
        source.forEach((key, value) -> {
            if (value == null) {
                return;
            }
            switch (key) {
            case USERNAME_KEY:
                username.set(value.toString());
                break;
            case PASSWORD_KEY:
                password.set(value.toString());
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", key));
            }
        });
        return new BasicCredentials(username.get(), password.get());
    }
}
