package app.rate.list;

/**
 * A rate entry or a section header, told apart by whether title is null.
 */
public class RateItem {
    private String gameName;
    private String amount;
    private String title;


    /**
     * Leaves title null, so the list treats this as a rate row.
     */
    public RateItem(String gameName, String amount) {
        this.gameName = gameName;
        this.amount = amount;

    }

    /**
     * Leaves gameName and amount null. This item must only be shown as a header.
     */
    public RateItem( String title) {
        this.title= title;
    }

    public String getGameName() {
        return gameName;
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }
}
