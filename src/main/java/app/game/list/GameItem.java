package app.game.list;

/**
 * A market, a Starline slot or a Roulette round, as the lists show it. Each constructor fills the fields its
 * screen has; the others stay null.
 */
public class GameItem {
    private String id;
    private String title;
    private String market;
    private String openTime;
    private String closeTime;
    private String time;
    private String result;
    private String holidayStatus;
    private String gameDate;
    private String close;

    /**
     * A market of the dashboard (Home).
     */
    public GameItem(String id, String title, String market, String openTime, String closeTime, String result,
                    String holidayStatus, String gameDate) {
        this.id = id;
        this.title = title;
        this.market = market;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.result = result;
        this.holidayStatus = holidayStatus;
        this.gameDate = gameDate;
    }

    /**
     * A Starline slot with its result (StarlineGame, ResultHistory1).
     */
    public GameItem(String id, String title, String market, String time, String result, String holidayStatus,
                    String gameDate) {
        this.id = id;
        this.title = title;
        this.market = market;
        this.time = time;
        this.result = result;
        this.holidayStatus = holidayStatus;
        this.gameDate = gameDate;
    }

    /**
     * A Roulette round: from and to time, the declared digit and whether it is closed.
     */
    public GameItem(String id, String openTime, String closeTime, String result, String close) {
        this.id = id;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.result = result;
        this.close = close;
    }

    /**
     * A Starline slot of a market (BidHistory2): its time, the market's key and title.
     */
    public GameItem(String id, String time, String market, String title) {
        this.id = id;
        this.time = time;
        this.market = market;
        this.title = title;
    }

    /**
     * A market by name (BidHistory1).
     */
    public GameItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMarket() {
        return market;
    }

    public String getOpenTime() {
        return openTime;
    }

    public String getCloseTime() {
        return closeTime;
    }

    public String getTime() {
        return time;
    }

    public String getResult() {
        return result;
    }

    public String getHolidayStatus() {
        return holidayStatus;
    }

    public String getClose() {
        return close;
    }
}
