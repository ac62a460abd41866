/*
 * Plain holder of one saved bill's values, with a getter and setter per field and no checks;
 * nothing here computes one field from another.
 */
package com.alrelix.developer.gfsprinter.model;

/**
 * One row of the sales log table: a saved bill. userId is 1 when the app was activated at the
 * time, else 0.
 */
public class Bill {

    private int userId;
    /**
     * The first bill saved through the main screen is stored with serial number 1 in the tests.
     */
    private int serialNumber;
    /**
     * Text of the form yyyy-MM-dd HH:mm:ss in the sales log, as the tests check.
     */
    private String date;
    /**
     * Kept as the text the scale reading showed, with its three decimals, e.g. "2.500".
     */
    private String weight;
    /**
     * For kilograms the tests find unit id 1 together with the unit text "kg".
     */
    private int unitId;
    private String unit;
    private int itemId;
    private String itemName;
    /**
     * The rate per unit; amount is weight times this rate, so 2.500 at 40 gives 100.00.
     */
    private double price;
    private int customerId;
    private String customerName;
    private String customerNumber;
    private double amount;
    /**
     * How many weighings were added with the add button for this bill; a bill saved without any
     * add has 0.
     */
    private int itemCount;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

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

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
}
