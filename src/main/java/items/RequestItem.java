/*
 * List row that carries one MatchingRequest and hands it back unchanged through getRequest.
 */
package items;

import notification.ListItem;

import matching.MatchingRequest;

/**
 * Row of another user's matching request.
 */
public class RequestItem extends ListItem {
    /**
     * Fixed at construction, so a row never switches to another request.
     */
    private final MatchingRequest request;

    public RequestItem(MatchingRequest request) {
        this.request = request;
    }

    public MatchingRequest getRequest() {
        return request;
    }

}
