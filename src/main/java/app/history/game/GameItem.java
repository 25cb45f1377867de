package app.history.game;

/**
 * One history row, holding every value as a raw string.
 */
public class GameItem {

   String game, openDigits, digits, points, closeDigits, amount, winAmount, winFlag;

    /**
     * dateTime, time, type and status are accepted but not stored, so they are lost here.
     */
    public GameItem(String dateTime, String time, String type, String game,String openDigits, String closeDigits, String digits, String points, String status, String amount, String winAmount, String winFlag) {
        this.game = game;
        this.openDigits = openDigits;
        this.closeDigits = closeDigits;
        this.digits = digits;
        this.points = points;
        this.amount = amount;
        this.winAmount = winAmount;
        this.winFlag = winFlag;
    }

    /**
     * The adapters compare this to "1", so it must not be null.
     */
    public String getWinFlag() {
        return winFlag;
    }

    public String getDigits() {
        return digits;
    }

    public String getGame() {
        return game;
    }

    public String getPoints() {
        return points;
    }

    /**
     * The first history adapter calls isEmpty on this, so it must not be null.
     */
    public String getCloseDigits() {
        return closeDigits;
    }

    public String getAmount() {
        return amount;
    }

    public String getWinAmount() {
        return winAmount;
    }
}
