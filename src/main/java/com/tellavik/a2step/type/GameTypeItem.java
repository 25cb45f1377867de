package com.tellavik.a2step.type;

/**
 * One bid-type tile: the game it belongs to (id, title, market, open and close times) and the
 * bid type it opens (type id, type title), with the tile's image.
 */
public class GameTypeItem {
    private String gameId;
    private String gameTitle;
    private String gameMarket;
    private String gameOpen;
    private String gameClose;
    private String typeId;
    private String typeTitle;
    private int imageRes;

    public GameTypeItem(String gameId, String gameTitle, String gameMarket, String gameOpen, String gameClose,
                        String typeId, String typeTitle, int imageRes) {
        this.gameId = gameId;
        this.gameTitle = gameTitle;
        this.gameMarket = gameMarket;
        this.gameOpen = gameOpen;
        this.gameClose = gameClose;
        this.typeId = typeId;
        this.typeTitle = typeTitle;
        this.imageRes = imageRes;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameTitle() {
        return gameTitle;
    }

    public String getGameMarket() {
        return gameMarket;
    }

    public String getGameOpen() {
        return gameOpen;
    }

    public String getGameClose() {
        return gameClose;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getTypeTitle() {
        return typeTitle;
    }

    public int getImageRes() {
        return imageRes;
    }
}
