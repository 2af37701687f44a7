/*
 * Holds one auction lot as parsed from a server JSON row. Prices, dates and times are kept as the
 * server's text rather than as numbers. Instances are built through the full constructor, read
 * through getters when a list row is drawn, and sent whole to the detail screen as a Serializable
 * Intent extra. The class also acts as a Comparator that orders lots by row index.
 */
package com.zennetec.auction;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Serializable is what lets a whole instance travel as an Intent extra, and every field is a
 * primitive or a String. Because the item itself is the Comparator, any instance can be passed as
 * one, and the fields of that instance play no part in the comparison.
 */
public class AuctionItem implements Comparator<AuctionItem>,Serializable {
    /**
     * Row position taken from the server row. It is the only field compare reads, and compare
     * reads it directly because the fields are package-private.
     */
    int rowindex;
    String auctionWiseItemId, itemName, auctionCode, categoryName;
    boolean isWithDraw;
    /**
     * Amounts stay as the server's text and are never parsed here. Callers compare them as
     * strings: for example, a hammer price of "0.0" marks a lot as unsold on the list screen.
     */
    String situation, lotno, normalImage,itemMaterial,
            estimatedPrice, nextBidAmount, currentBidAmount, openingPrice, hammerPrice, onlineBiddingStopDate, onlineBiddingStopTime,
            onFloorBiddingDate, onFloorBiddingTime;
    /**
     * Integer status copied unchanged from the server; no meaning is assigned to its values in
     * this class.
     */
    int status;
    String lotBiddingDate, lotBidingEnd,footNote;
    String auctionId,largeImage;
    /**
     * Stored as an int, not a boolean, copied from the server's "iswatchlist" value with no
     * mapping to true or false.
     */
    int isAddedinWatchList;
    boolean isSublotAvailable;

    /**
     * Leaves every String null, every int 0 and every boolean false until setters run.
     */
    public AuctionItem() {
    }

    /**
     * Arguments are positional and most are Strings, so two swapped arguments still compile and
     * land in the wrong fields. The order also differs from the field declarations: auctionId
     * comes third, itemMaterial follows normalimage, and estimatedPrice comes before
     * nextBidAmount, currentBidAmount and openingPrice.
     */
    public AuctionItem(int row, String id, String auctionId, String itemName, String auctionCode,
                       String catname, boolean iswithdraw, String situation, String lotno, String normalimage,String itemMaterial,
                       String estimatedPrice, String nextBidAmount, String currentBidAmount, String openingPrice,
                       String hammerPrice, String onlineBiddingStopDate, String onlineBiddingStopTime,
                       String onFloorBiddingDate, String onFloorBiddingTime, int status, String lotBiddingDate, String lotBidingEnd
    ,String footNote,int isAddedinWatchList,String largeImage,boolean isSublotAvailable) {
        this.auctionId = auctionId;
        this.rowindex = row;
        this.auctionWiseItemId = id;
        this.itemName = itemName;
        this.auctionCode = auctionCode;
        this.categoryName = catname;
        this.isWithDraw = iswithdraw;
        this.situation = situation;
        this.lotno = lotno;
        this.normalImage = normalimage;
        this.itemMaterial = itemMaterial;
        this.estimatedPrice = estimatedPrice;
        this.nextBidAmount = nextBidAmount;
        this.currentBidAmount = currentBidAmount;
        this.openingPrice = openingPrice;
        this.hammerPrice = hammerPrice;
        this.onlineBiddingStopDate = onlineBiddingStopDate;
        this.onlineBiddingStopTime = onlineBiddingStopTime;
        this.onFloorBiddingDate = onFloorBiddingDate;
        this.onFloorBiddingTime = onFloorBiddingTime;
        this.status = status;
        this.lotBiddingDate = lotBiddingDate;
        this.lotBidingEnd = lotBidingEnd;
        this.footNote = footNote;
        this.isAddedinWatchList = isAddedinWatchList;
        this.largeImage = largeImage;
        this.isSublotAvailable = isSublotAvailable;
    }

    public String getAuctionWiseItemId() {
        return auctionWiseItemId;
    }

    public void setAuctionWiseItemId(String auctionWiseItemId) {
        this.auctionWiseItemId = auctionWiseItemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getAuctionCode() {
        return auctionCode;
    }

    public void setAuctionCode(String auctionCode) {
        this.auctionCode = auctionCode;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public boolean isWithDraw() {
        return isWithDraw;
    }

    public void setWithDraw(boolean withDraw) {
        isWithDraw = withDraw;
    }

    public String getSituation() {
        return situation;
    }

    public void setSituation(String situation) {
        this.situation = situation;
    }

    public String getLotno() {
        return lotno;
    }

    public void setLotno(String lotno) {
        this.lotno = lotno;
    }

    public String getNormalImage() {
        return normalImage;
    }

    public void setNormalImage(String normalImage) {
        this.normalImage = normalImage;
    }

    public String getLargeImage() {
        return largeImage;
    }

    public void setLargeImage(String largeImage) {
        this.largeImage = largeImage;
    }

    public String getItemMaterial() {
        return itemMaterial;
    }

    public void setItemMaterial(String itemMaterial) {
        this.itemMaterial = itemMaterial;
    }

    /**
     * Filled from the server's "openingprice" key, the estimate range "low-high".
     */
    public String getEstimatedPrice() {
        return estimatedPrice;
    }

    public void setEstimatedPrice(String estimatedPrice) {
        this.estimatedPrice = estimatedPrice;
    }

    public String getNextBidAmount() {
        return nextBidAmount;
    }

    public void setNextBidAmount(String nextBidAmount) {
        this.nextBidAmount = nextBidAmount;
    }

    public String getCurrentBidAmount() {
        return currentBidAmount;
    }

    public void setCurrentBidAmount(String currentBidAmount) {
        this.currentBidAmount = currentBidAmount;
    }

    public String getOpeningPrice() {
        return openingPrice;
    }

    public void setOpeningPrice(String openingPrice) {
        this.openingPrice = openingPrice;
    }

    public String getHammerPrice() {
        return hammerPrice;
    }

    public void setHammerPrice(String hammerPrice) {
        this.hammerPrice = hammerPrice;
    }

    public String getOnlineBiddingStopDate() {
        return onlineBiddingStopDate;
    }

    public void setOnlineBiddingStopDate(String onlineBiddingStopDate) {
        this.onlineBiddingStopDate = onlineBiddingStopDate;
    }

    public String getOnlineBiddingStopTime() {
        return onlineBiddingStopTime;
    }

    public void setOnlineBiddingStopTime(String onlineBiddingStopTime) {
        this.onlineBiddingStopTime = onlineBiddingStopTime;
    }

    public String getOnFloorBiddingDate() {
        return onFloorBiddingDate;
    }

    public void setOnFloorBiddingDate(String onFloorBiddingDate) {
        this.onFloorBiddingDate = onFloorBiddingDate;
    }

    public String getOnFloorBiddingTime() {
        return onFloorBiddingTime;
    }

    public void setOnFloorBiddingTime(String onFloorBiddingTime) {
        this.onFloorBiddingTime = onFloorBiddingTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLotBiddingDate() {
        return lotBiddingDate;
    }

    public void setLotBiddingDate(String lotBiddingDate) {
        this.lotBiddingDate = lotBiddingDate;
    }

    /**
     * Filled from the server key "lotbidingend"; the getter and setter keep that spelling, so
     * callers must use the names as they stand.
     */
    public String getLotBidingEnd() {
        return lotBidingEnd;
    }

    public void setLotBidingEnd(String lotBidingEnd) {
        this.lotBidingEnd = lotBidingEnd;
    }

    public int getRowindex() {
        return rowindex;
    }

    public void setRowindex(int rowindex) {
        this.rowindex = rowindex;
    }

    /**
     * Sorts in ascending order of row index by subtraction. For example, rows 3 and 5 give -2, so
     * row 3 comes first, and equal rows give 0.
     */
    @Override
    public int compare(AuctionItem o1, AuctionItem o2) {
        return o1.rowindex - o2.rowindex;
    }

    public String getFootNote() {
        return footNote;
    }

    public void setFootNote(String footNote) {
        this.footNote = footNote;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public void setAuctionId(String auctionId) {
        this.auctionId = auctionId;
    }

    public int getIsAddedinWatchList() {
        return isAddedinWatchList;
    }

    public void setIsAddedinWatchList(int isAddedinWatchList) {
        this.isAddedinWatchList = isAddedinWatchList;
    }

    public boolean isSublotAvailable() {
        return isSublotAvailable;
    }

    public void setSublotAvailable(boolean sublotAvailable) {
        isSublotAvailable = sublotAvailable;
    }
}
