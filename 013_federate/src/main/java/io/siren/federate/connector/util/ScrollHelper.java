package io.siren.federate.connector.util;

import java.util.function.Consumer;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.SearchHit;

/**
 * Reads every hit of a search by scrolling through its pages. The calls block until each page is
 * answered, so this must not run on a transport thread.
 */
public final class ScrollHelper {

    private static final TimeValue KEEP_ALIVE = TimeValue.timeValueMinutes(1);

    private ScrollHelper() {
    }

    /**
     * Hands each hit to the consumer, page after page, until a page comes back empty. The scroll
     * is cleared at the end, also when the consumer throws.
     */
    public static void forEachHit(Client client, SearchRequest request, Consumer<SearchHit> consumer) {
        request.scroll(KEEP_ALIVE);
        SearchResponse response = client.search(request).actionGet();
        String scrollId = response.getScrollId();
        try {
            while (response.getHits().getHits().length > 0) {
                for (SearchHit hit : response.getHits().getHits()) {
                    consumer.accept(hit);
                }
                final SearchResponse next = client.prepareSearchScroll(scrollId).setScroll(KEEP_ALIVE).get();
                response.decRef();
                response = next;
                scrollId = response.getScrollId();
            }
        } finally {
            response.decRef();
            if (scrollId != null) {
                final ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
                clearScrollRequest.addScrollId(scrollId);
                client.clearScroll(clearScrollRequest).actionGet();
            }
        }
    }
}
