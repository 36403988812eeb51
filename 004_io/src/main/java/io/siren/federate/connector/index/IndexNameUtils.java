package io.siren.federate.connector.index;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers on the index names of a request.
 */
public final class IndexNameUtils {

    private IndexNameUtils() {
    }

    /**
     * The names as a list backed by the array; null stays null.
     */
    public static List<String> toList(String[] indices) {
        return indices == null ? null : Arrays.asList(indices);
    }
}
