package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.core.reflection.ReflectionAccessor;

import java.lang.reflect.Field;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;

/**
 * Builds and reads federated scroll ids of the form
 * #FEDERATE#/datasourceId/virtualIndexName/remoteScrollId.
 */
public class ScrollRequests {

    private static final String PREFIX = "#FEDERATE#";

    private ScrollRequests() {}

    /**
     * Set reflectively so the tag replaces the id inside the existing response object.
     */
    private static final Field SCROLL_ID_FIELD = ReflectionAccessor.getField(SearchResponse.class, "scrollId");

    /**
     * Prefix the scroll id of the provided search response with the federate tag, the id of its datasource and the name
     * of its virtual index.
     *
     * @param searchResponse the search response to tag
     * @param datasource the datasource associated with this response
     * @param virtualIndexName the name of the virtual index on which the response originated
     */
    public static void tagScrollId(SearchResponse searchResponse, final Datasource datasource, final String virtualIndexName) {
        // Responses without a scroll are left untouched.
        if (searchResponse.getScrollId() == null) {
            return;
        }
        ReflectionAccessor.setField(
            SCROLL_ID_FIELD,
            searchResponse,
            String.format(
                "%s/%s/%s/%s",
                PREFIX,
                datasource.getId(),
                virtualIndexName,
                searchResponse.getScrollId()
            )
        );
    }

    /**
     * Only the prefix is checked; the rest of the id is validated later by parseScrollId.
     */
    public static boolean isFederatedScroll(SearchScrollRequest request) {
        return request.scrollId().startsWith(PREFIX);
    }

    /**
     * True if any one id is tagged, even when the request also holds untagged ids.
     */
    public static boolean isFederatedClear(ClearScrollRequest request) {
        return request.scrollIds().stream().anyMatch(scrollId -> scrollId.startsWith(PREFIX));
    }

    public static ScrollId parseScrollId(String scrollId) {
        // With a split limit of 4, every slash after the third stays in the remote id. For
        // example, #FEDERATE#/ds1/vi/abc/def gives scroll id abc/def. A datasource id or virtual
        // index name that contains a slash would shift the parts.
        final String[] scrollParts = scrollId.split("/", 4);
        // Throws for any id that lacks four parts or the exact prefix, instead of returning null.
        if (scrollParts.length != 4 || !scrollParts[0].equals(PREFIX)) {
            throw new ElasticsearchException("Invalid scroll id {}", scrollId);
        }
        return new ScrollId(scrollParts[3], scrollParts[1], scrollParts[2]);
    }

    public static final class ScrollId {
        public final String scrollId;
        public final String datasourceId;
        public final String virtualIndexName;

        private ScrollId(String scrollId, String datasourceId, String virtualIndexName) {
            this.scrollId = scrollId;
            this.datasourceId = datasourceId;
            this.virtualIndexName = virtualIndexName;
        }

        public String getScrollId() {
            return scrollId;
        }

        public String getDatasourceId() {
            return datasourceId;
        }

        public String getVirtualIndexName() {
            return virtualIndexName;
        }
    }
}
