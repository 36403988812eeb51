/*
 * Scoped key identified only by an index name.
 */
package io.siren.federate.core.planner.aqp.scope.keys;

public class IndexKey extends ScopedKey<String> {

    public IndexKey(String id) {
        super(id);
    }

}
