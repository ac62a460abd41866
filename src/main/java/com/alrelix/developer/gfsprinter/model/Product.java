/*
 * Plain holder of one product's id, name, rate and date, with a getter and setter each.
 */
package com.alrelix.developer.gfsprinter.model;

/**
 * One row of the item table: a product and its rate.
 */
public class Product {

    private int itemId;
    /**
     * Starts empty rather than null.
     */
    private String itemName = "";
    /**
     * Rate per unit; picking a stored product puts it in the rate field, e.g. 12.5.
     */
    private double price;
    private String date;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
