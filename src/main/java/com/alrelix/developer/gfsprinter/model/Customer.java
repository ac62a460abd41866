/*
 * Plain holder of one customer's id, name, number and date, with a getter and setter each and no
 * checks.
 */
package com.alrelix.developer.gfsprinter.model;

/**
 * One row of the customer table.
 */
public class Customer {

    private int customerId;
    /**
     * Starts as the empty string, so a new Customer has a non-null name until a setter passes
     * null.
     */
    private String customerName = "";
    private String customerNumber;
    private String date;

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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
