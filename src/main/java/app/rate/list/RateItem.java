package app.rate.list;

/**
 * A rate entry or a section header, told apart by whether title is null.
 */
public class RateItem {
    private String rate;
    private String amount;
    private String title;


    /**
     * Leaves title null, so the list treats this as a rate row.
     */
    public RateItem(String rate, String amount) {
        this.rate = rate;
        this.amount = amount;

    }

    /**
     * Leaves rate and amount null. This item must only be shown as a header.
     */
    public RateItem( String title) {
        this.title= title;
    }

    public String getRate() {
        return rate;
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }
}
