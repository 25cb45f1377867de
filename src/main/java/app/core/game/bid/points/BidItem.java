package app.core.game.bid.points;

/**
 * One added market bid: the digit (or jodi, or panna), its points and its session
 * ("open", "close", or "" for jodi and red bracket).
 */
public class BidItem {
    private String digit;
    private String points;
    private String session;

    public BidItem(String digit, String points, String session) {
        this.digit = digit;
        this.points = points;
        this.session = session;
    }

    public String getDigit() {
        return digit;
    }

    public String getPoints() {
        return points;
    }

    public String getSession() {
        return session;
    }
}
