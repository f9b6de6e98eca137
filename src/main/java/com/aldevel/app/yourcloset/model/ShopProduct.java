/*
 * Plain holder for one shop product: its id, thumbnail and original image URLs, price label, name,
 * click URL and brand, all as public fields.
 */
package com.aldevel.app.yourcloset.model;

public class ShopProduct {

    public long id;
    public String thumbnailUrl;
    public String priceLabel;
    public String name;
    public String originalImageUrl;
    public String clickUrl;
    public String brand;

    public ShopProduct() {

    }

    public ShopProduct(long id, String thumbnailUrl) {
        this.id = id;
        this.thumbnailUrl = thumbnailUrl;
    }
}
