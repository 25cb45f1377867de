package app.common.ui.bid.adapter;

/**
 * Told which digit tile of the DigitAdapter was tapped.
 */
public interface ItemClickListener {
    void onItemClick(String digit);
}
