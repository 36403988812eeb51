/*
 * Captures standard output around one KeyGen run with a size flag, then Base64-decodes the printed
 * text so the test can check the key's length in bytes.
 */
package io.siren.federate.tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.elasticsearch.test.ESTestCase;

public class KeyGenTests extends ESTestCase {

    public void testPrintsBase64AesKeyOfRequestedSize() {
        // 128 decodes to 16 bytes and 256 to 32, one byte per eight bits.
        assertEquals(16, generate("128").length);
        assertEquals(32, generate("256").length);
    }

    private static byte[] generate(String size) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            KeyGen.main(new String[] { "-s", size });
        } finally {
            // Restoring in finally keeps later output on the console even if main throws.
            System.setOut(out);
        }
        // trim drops surrounding whitespace, such as a trailing newline, which the Base64 decoder
        // would reject.
        return Base64.getDecoder().decode(buffer.toString(StandardCharsets.UTF_8).trim());
    }
}
