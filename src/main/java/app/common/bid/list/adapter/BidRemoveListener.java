package app.common.bid.list.adapter;

/**
 * Told when the user removes a bid from a list; the screen removes it from its list and notifies
 * the adapter.
 */
public interface BidRemoveListener {
    void removeBid(int position);
}
