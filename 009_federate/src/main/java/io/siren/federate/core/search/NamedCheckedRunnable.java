/*
 * Base for a runnable that may throw IOException and carries a required non-null name; this is the
 * type the search context receives as a phase.
 */
package io.siren.federate.core.search;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.core.CheckedRunnable;

abstract class NamedCheckedRunnable implements CheckedRunnable<IOException> {

    private final String name;

    protected NamedCheckedRunnable(String name) {
        this.name = Objects.requireNonNull(name, "name must not be null");
    }

    public String getName() {
        return name;
    }
}
