package app.common.bid.list.adapter;

/**
 * One Starline bid: the digits (or pana) played, a value (the points, or the digit or pana a chip
 * shows) and a type (the session, or "sp"/"dp"/"tp").
 */
public class BidItem {
    private String digits;
    private String value;
    private String type;

    public BidItem(String digits, String value, String type) {
        this.digits = digits;
        this.value = value;
        this.type = type;
    }

    /**
     * A chip of the points list: fills value and type, digits stays null.
     */
    public BidItem(String value, String type) {
        this.value = value;
        this.type = type;
    }

    public String getDigits() {
        return digits;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
