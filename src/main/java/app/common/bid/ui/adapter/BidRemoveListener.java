package app.common.bid.ui.adapter;

/**
 * Told which chip's remove button was tapped.
 */
public interface BidRemoveListener {
    void onBidRemoved(int position);
}
