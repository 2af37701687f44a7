/*
 * Plain data holder for one sub-lot: its description, its sub-lot number and its normal and large
 * image strings. It has a full constructor, an empty one and a getter/setter pair for each field.
 * The fields are package-private, so classes in this package can also read and write them
 * directly.
 */
package com.zennetec.auction;

public class SubLotItem {
    String description,sublotNo,normalImage,largeImage;

    public SubLotItem(String description, String sublotNo, String normalImage, String largeImage) {
        this.description = description;
        this.sublotNo = sublotNo;
        this.normalImage = normalImage;
        this.largeImage = largeImage;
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

    public String getLargeImage() {
        return largeImage;
    }

    public void setLargeImage(String largeImage) {
        this.largeImage = largeImage;
    }
}
