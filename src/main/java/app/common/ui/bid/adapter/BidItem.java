package app.common.ui.bid.adapter;

/**
 * A Roulette digit: a tile of the 0-9 grid (digit only), or a history cell with the points bid on it.
 */
public class BidItem {
    private String digit;
    private String points;
    // What the item is for ("history" for a history cell); null for a tile.
    private String type;

    public BidItem(String digit) {
        this.digit = digit;
    }

    public BidItem(String digit, String points, String type) {
        this.digit = digit;
        this.points = points;
        this.type = type;
    }

    public String getDigit() {
        return digit;
    }

    public String getPoints() {
        return points;
    }
}
