package app.core.game.bid.points;

/**
 * Told which row's remove button was tapped.
 */
public interface BidRemoveListener {
    void removeBid(int index);
}
