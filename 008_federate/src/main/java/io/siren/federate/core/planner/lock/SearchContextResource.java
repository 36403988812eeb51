package io.siren.federate.core.planner.lock;

/**
 * Tracks the search contexts that one node of a request holds locked, parent of the locked indices it searches.
 */
public class SearchContextResource extends Resource {

    public SearchContextResource(String id) {
        super(id);
    }
}
