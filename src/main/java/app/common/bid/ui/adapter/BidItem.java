package app.common.bid.ui.adapter;

/**
 * A panna with its single digit and type ("sp", "dp", "tp"), or, from the two-argument form,
 * a bid's digits (a digit or a panna) and type with no panna.
 */
public class BidItem {
    private String panna;
    private String digits;
    private String type;

    public BidItem(String panna, String digits, String type) {
        this.panna = panna;
        this.digits = digits;
        this.type = type;
    }

    public BidItem(String digits, String type) {
        this.digits = digits;
        this.type = type;
    }

    public String getPanna() {
        return panna;
    }

    public String getDigits() {
        return digits;
    }

    public String getType() {
        return type;
    }
}
