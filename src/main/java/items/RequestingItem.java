package items;

import matching.MatchingRequest;

/**
 * Row of the user's own open request, shown above the others.
 */
public class RequestingItem extends RequestItem {
    public RequestingItem(MatchingRequest request) {
        super(request);
    }
}
