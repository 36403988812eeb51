package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.SearchRel2;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the search tasks of a physical plan by the data they produce. A search task producing
 * the same data as one collected before is folded into that one, whose routing then covers the
 * nodes of both, so that the data is searched once for all its consumers.
 */
public class SearchTaskCollector {

    private final Map<DataId, SearchRel2> tasks = new HashMap<>();

    public void collect(SearchRel2 searchTask) {
        searchTask.getDataOutputId().ifPresent(dataId -> {
            SearchRel2 first = tasks.putIfAbsent(dataId, searchTask);
            if (first != null && first != searchTask) {
                first.addInput(searchTask);
            }
        });
    }
}
