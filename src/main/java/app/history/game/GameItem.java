/*
 * Holds one game history row as eight strings and passes them, unchanged and unchecked, to the
 * three history adapters in this package, which build each row's title, points, digits, amount and
 * win line from them.
 */
package app.history.game;

public class GameItem {

   /**
    * Package-private so the adapters in this package can read game and subGame directly; subGame
    * has no getter.
    */
   String game, subGame, digits, points, session, amount, winAmount, winFlag;

    /**
     * id, fromTime, toTime and pricePerPoint are accepted but not stored, so they are lost here.
     */
    public GameItem(String id, String fromTime, String toTime, String game,String subGame, String session, String digits, String points, String pricePerPoint, String amount, String winAmount, String winFlag) {
        this.game = game;
        this.subGame = subGame;
        this.session = session;
        this.digits = digits;
        this.points = points;
        this.amount = amount;
        this.winAmount = winAmount;
        this.winFlag = winFlag;
    }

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

    public String getSession() {
        return session;
    }

    public String getAmount() {
        return amount;
    }

    public String getWinAmount() {
        return winAmount;
    }
}
