/*
 * Carries the session ids to drop, set by the setter or parsed from a JSON body, and targets nodes
 * through the base nodes request. fromXContent appends to the ids already held rather than
 * replacing them. It accepts one value or an array under session_id and rejects any other field.
 */
package io.siren.federate.session.action.admin.cluster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.Strings;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Drops the given sessions on all nodes, or every session when no id is given.
 */
public class ClearSessionsRequest extends BaseNodesRequest<ClearSessionsRequest> {

    private String[] sessionIds = Strings.EMPTY_ARRAY;

    public ClearSessionsRequest() {
        // No node ids, which for a nodes request selects every node.
        super(Strings.EMPTY_ARRAY);
    }

    public ClearSessionsRequest sessionIds(String[] sessionIds) {
        this.sessionIds = sessionIds;
        return this;
    }

    public String[] sessionIds() {
        return sessionIds;
    }

    /**
     * Adds the ids of a body such as {"session_id": "id"} or {"session_id": ["id1", "id2"]}.
     */
    public void fromXContent(XContentParser parser) throws IOException {
        // Starting from the current ids makes parsing additive: ids set before parsing are kept.
        final List<String> ids = new ArrayList<>(Arrays.asList(sessionIds));
        // The parser must sit before the opening brace, since nextToken consumes it.
        if (parser.nextToken() != XContentParser.Token.START_OBJECT) {
            throw new IllegalArgumentException("Malformed content, must start with an object");
        }
        String currentFieldName = null;
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if ("session_id".equals(currentFieldName) && token == XContentParser.Token.START_ARRAY) {
                while ((token = parser.nextToken()) != XContentParser.Token.END_ARRAY) {
                    // Objects or nested arrays inside the array are rejected. Numbers and booleans
                    // are values, so they are kept as their text.
                    if (token.isValue() == false) {
                        throw new IllegalArgumentException("session_id array element should only contain session ids");
                    }
                    ids.add(parser.text());
                }
            } else if ("session_id".equals(currentFieldName) && token.isValue()) {
                ids.add(parser.text());
            } else {
                // Reached for any field other than session_id, and also when session_id holds an
                // object.
                throw new IllegalArgumentException("Unknown parameter [" + currentFieldName
                        + "] in request body or parameter is of the wrong type[" + token + "] ");
            }
        }
        // An empty body leaves the ids as they were, so with none set before, the request still
        // means every session.
        sessionIds = ids.toArray(String[]::new);
    }
}
