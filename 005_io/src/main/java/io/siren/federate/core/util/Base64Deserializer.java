/*
 * Turns a base64 string back into the Java object it was serialized from, wrapping any decoding,
 * class-loading or cast failure in an ElasticsearchException; a null string is rejected with an
 * unwrapped IllegalArgumentException.
 */
package io.siren.federate.core.util;

import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.elasticsearch.ElasticsearchException;

public class Base64Deserializer {

  public static Serializable deserialize(String string) {
    if (string == null) {
      throw new IllegalArgumentException("string must not be null");
    }
    ObjectInputStream in = null;
    try {
      byte[] bytes = BaseEncoding.base64().decode(string);
      ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
      in = new ObjectInputStream(bis);
      return (Serializable) in.readObject();
    } catch (Exception e) {
      throw new ElasticsearchException(e);
    } finally {
      // Close failures are ignored so they cannot replace the result or the exception already
      // being thrown.
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

}
