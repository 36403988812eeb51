/*
 * Generates a random AES key of 128 or 256 bits and prints it Base64-encoded to standard output.
 * The constructor registers the single required "-s"/"--size" option; main builds an instance from
 * the arguments and calls generateKey, which parses the arguments, checks the size, seeds an AES
 * KeyGenerator with a SecureRandom and prints the encoded key. A parse failure, an unaccepted size
 * or missing AES support prints usage and exits with status 1.
 */
package io.siren.federate.tools;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class KeyGen {
    private final String [] arguments;

    private final Options options;

    public KeyGen(String [] args) {
        options = new Options();
        options.addRequiredOption("s", "size", true, "Key size (128 or 256)");
        arguments = args;
    }

    public static void main (String [] args) {
        KeyGen keyGen = new KeyGen(args);
        keyGen.generateKey();
    }

    public void generateKey() {
        CommandLineParser parser = new BasicParser();
        CommandLine commandLine;
        try {
            commandLine = parser.parse(options, arguments);
        }
        catch(ParseException ex) {
            printUsageAndExit();
            // The return also makes commandLine definitely assigned below, as Java requires.
            return;
        }

        String keySizeOption = commandLine.getOptionValue("size");
        Integer keySize;

        // Only the exact strings "128" and "256" are accepted, so "192" or " 128" both fall to the
        // default branch.
        switch (keySizeOption) {
            case "128":
                keySize = 128;
                break;

            case "256":
                keySize = 256;
                break;

            default:
                reportError("Invalid key size: " + keySizeOption);
                return;
        }

        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance("AES");
        }
        catch(NoSuchAlgorithmException ex) {
            reportError("AES is not supported by your JVM configuration.");
            return;
        }
        keyGenerator.init(keySize, secureRandom);

        SecretKey secretKey = keyGenerator.generateKey();

        // The raw key is 16 bytes for 128 bits or 32 for 256, which Base64 turns into 24 or 44
        // characters.
        System.out.println(Base64.getEncoder().encodeToString(secretKey.getEncoded()));
    }

    private void reportError(String message) {
        System.err.println(message);
        // The message goes to standard error before the usage text, and then the process exits.
        printUsageAndExit();
    }

    private void printUsageAndExit() {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp("keygen -s <key size>", options);
        System.exit(1);
    }

}
