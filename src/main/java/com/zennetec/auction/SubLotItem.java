package com.zennetec.auction;

/**
 * Plain holder for one sub-lot as listed; the values are stored as given, with no checks, and the
 * no-argument constructor leaves every field null.
 */
public class SubLotItem {
    /**
     * The spelling "largeImege" is shared by field and accessors, so any rename must change all of
     * them together.
     */
    String description,sublotNo,normalImage,largeImege;

    public SubLotItem(String description, String sublotNo, String normalImage, String largeImege) {
        this.description = description;
        this.sublotNo = sublotNo;
        this.normalImage = normalImage;
        this.largeImege = largeImege;
    }

    public SubLotItem() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSublotNo() {
        return sublotNo;
    }

    public void setSublotNo(String sublotNo) {
        this.sublotNo = sublotNo;
    }

    public String getNormalImage() {
        return normalImage;
    }

    public void setNormalImage(String normalImage) {
        this.normalImage = normalImage;
    }

    public String getLargeImege() {
        return largeImege;
    }

    public void setLargeImege(String largeImege) {
        this.largeImege = largeImege;
    }
}
