/*
 * Plain holder for one archived auction's id, code, city and on-floor bidding date, plus the paths
 * of its document and catalogue, all kept as strings.
 */
package com.zennetec.auction;

public class ArchiveAuction {

    String auctionId;
    String auctionCode;
    String city;
    String onFloorBiddingDate;
    String docPath;
    String cataloguePath;

    /**
     * Leaves every field null until the setters fill them.
     */
    public ArchiveAuction(){

    }

    /**
     * The id comes before the code in the argument list. docPath and cataloguePath can be set only
     * here, because they have getters but no setters.
     */
    public ArchiveAuction(String auctionId,String auctionCode,String city,String onFloorBiddingDate, String docPath, String cataloguePath){

        this.auctionCode=auctionCode;
        this.auctionId=auctionId;
        this.city=city;
        this.onFloorBiddingDate=onFloorBiddingDate;
        this.docPath=docPath;
        this.cataloguePath=cataloguePath;
    }


    public String getAuctionCode() {
        return auctionCode;
    }

    public void setAuctionCode(String auctionCode) {
        this.auctionCode = auctionCode;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public void setAuctionId(String auctionId) {
        this.auctionId = auctionId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getOnFloorBiddingDate() {
        return onFloorBiddingDate;
    }

    public void setOnFloorBiddingDate(String onFloorBiddingDate) {
        this.onFloorBiddingDate = onFloorBiddingDate;
    }

    public String getDocPath() {
        return this.docPath;
    }

    public String getCataloguePath() {
        return this.cataloguePath;
    }
}
