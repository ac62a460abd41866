/*
 * Wraps the app's SQLite file and maps rows of three tables (sales log, items and customers) to
 * and from the Bill, Product and Customer models. Each data method opens a writable database, runs
 * one insert, query or delete, and closes the database when done, so the calls stand alone and
 * need no order. The database and cursor fields are overwritten by each call, so one instance
 * serves one call at a time. Inserts return the new row id, list methods return an empty list
 * rather than null when nothing matches, and delete and existence checks reduce their counts to a
 * boolean.
 */
package com.alrelix.developer.gfsprinter.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alrelix.developer.gfsprinter.model.Bill;
import com.alrelix.developer.gfsprinter.model.Customer;
import com.alrelix.developer.gfsprinter.model.Product;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Column names are shared across tables. date, item_name and price appear in both the item and
     * log tables, and the customer columns in both the customer and log tables, so renaming one
     * constant changes the queries on every table that uses it.
     */
    public static String logTable = "LogTable";
    public static String colUserId = "user_id";
    public static String colSerialNumber = "serial_number";
    public static String colDate = "date";
    public static String colWeight = "weight";
    public static String colUnitId = "unit_id";
    public static String colUnit = "unit";
    public static String colItemId = "item_id";
    public static String colItemName = "item_name";
    public static String colPrice = "price";
    public static String colCustomerId = "customer_id";
    public static String colCustomerName = "customer_name";
    public static String colCustomerNumber = "customer_number";
    public static String colAmount = "amount";
    public static String colItemCount = "item_count";

    public static String itemTable = "ItemTable";

    public static String customerTable = "CustomerTable";

    /**
     * Reassigned by every data method to a newly opened handle and closed by that method; it is
     * not kept open between calls.
     */
    public SQLiteDatabase database;

    /**
     * Reused by each query method, which closes it before returning.
     */
    Cursor cursor = null;

    /**
     * Opens or creates the app's database file at schema version 1; raising the version makes the
     * framework call onUpgrade on the next open.
     */
    public DbHelper(Context context) {
        super(context, "GFSPrinter.db", null, 1);
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert. An exception while reading the
     * model is printed, and the insert goes ahead with whatever values were put before it.
     */
    public long insertCustomer(Customer customer) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(colCustomerName, customer.getCustomerName());
            contentValues.put(colCustomerNumber, customer.getCustomerNumber());
            contentValues.put(colDate, customer.getDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        long id = database.insert(customerTable, null, contentValues);
        database.close();
        return id;
    }

    public long insertItem(Product product) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(colItemName, product.getItemName());
            contentValues.put(colPrice, product.getPrice());
            contentValues.put(colDate, product.getDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        long id = database.insert(itemTable, null, contentValues);
        database.close();
        return id;
    }

    /**
     * Copies every Bill field except the serial number, which is never written here even though
     * getSalesByDate reads it back and deleteSale matches on it. The return value and exception
     * handling are the same as insertCustomer.
     */
    public long insertSale(Bill bill) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(colUserId, bill.getUserId());
            contentValues.put(colDate, bill.getDate());
            contentValues.put(colWeight, bill.getWeight());
            contentValues.put(colUnitId, bill.getUnitId());
            contentValues.put(colUnit, bill.getUnit());
            contentValues.put(colItemId, bill.getItemId());
            contentValues.put(colItemName, bill.getItemName());
            contentValues.put(colPrice, bill.getPrice());
            contentValues.put(colCustomerId, bill.getCustomerId());
            contentValues.put(colCustomerName, bill.getCustomerName());
            contentValues.put(colCustomerNumber, bill.getCustomerNumber());
            contentValues.put(colAmount, bill.getAmount());
            contentValues.put(colItemCount, bill.getItemCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
        long id = database.insert(logTable, null, contentValues);
        database.close();
        return id;
    }

    public ArrayList<Product> searchItems(String searchString){
        database = this.getWritableDatabase();
        ArrayList<Product> items = new ArrayList<Product>();
        String query = "SELECT * FROM " + itemTable + " WHERE " + colItemName + " LIKE ? ORDER BY " + colItemName + " ASC";
        // Prefix match: "ap" is bound as "ap%", so names starting with ap come back in name order,
        // matched without regard to ASCII case by SQLite's LIKE. An empty string binds "%" and
        // returns every row with a non-null name, and since the value is bound as an argument,
        // quotes in it need no escaping.
        cursor = database.rawQuery(query, new String[]{searchString + "%"});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Product item = new Product();
                    item.setItemId(cursor.getInt(cursor.getColumnIndex(colItemId)));
                    item.setItemName(cursor.getString(cursor.getColumnIndex(colItemName)));
                    item.setPrice(cursor.getDouble(cursor.getColumnIndex(colPrice)));
                    item.setDate(cursor.getString(cursor.getColumnIndex(colDate)));
                    items.add(item);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return items;
    }

    public ArrayList<Bill> getSalesByDate(String fromDate, String toDate) {
        database = this.getWritableDatabase();
        ArrayList<Bill> sales = new ArrayList<Bill>();
        // Both bounds are inclusive and compared against the stored date values as they are, so
        // fromDate and toDate must be in the same format the dates were saved in.
        String query = "SELECT * FROM " + logTable + " WHERE " + colDate + " BETWEEN ? AND ?";
        cursor = database.rawQuery(query, new String[]{String.valueOf(fromDate), String.valueOf(toDate)});
        Log.e("DbHelper", "data : " + cursor.getCount());

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Bill sale = new Bill();
                    sale.setUserId(cursor.getInt(cursor.getColumnIndex(colUserId)));
                    sale.setSerialNumber(cursor.getInt(cursor.getColumnIndex(colSerialNumber)));
                    sale.setDate(cursor.getString(cursor.getColumnIndex(colDate)));
                    sale.setWeight(cursor.getString(cursor.getColumnIndex(colWeight)));
                    sale.setUnitId(cursor.getInt(cursor.getColumnIndex(colUnitId)));
                    sale.setUnit(cursor.getString(cursor.getColumnIndex(colUnit)));
                    sale.setItemId(cursor.getInt(cursor.getColumnIndex(colItemId)));
                    sale.setItemName(cursor.getString(cursor.getColumnIndex(colItemName)));
                    sale.setPrice(cursor.getDouble(cursor.getColumnIndex(colPrice)));
                    sale.setCustomerId(cursor.getInt(cursor.getColumnIndex(colCustomerId)));
                    sale.setCustomerName(cursor.getString(cursor.getColumnIndex(colCustomerName)));
                    sale.setCustomerNumber(cursor.getString(cursor.getColumnIndex(colCustomerNumber)));
                    sale.setAmount(cursor.getDouble(cursor.getColumnIndex(colAmount)));
                    sale.setItemCount(cursor.getInt(cursor.getColumnIndex(colItemCount)));
                    sales.add(sale);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return sales;
    }

    public boolean clearSales() {
        boolean success = false;
        database = this.getWritableDatabase();
        // A null where clause targets every row of the log table.
        int value = database.delete(logTable, null, null);
        database.close();
        if (value > 0){
            success = true;
        }
        return success;
    }

    public boolean deleteSale(int salesIdToDelete) {
        boolean success = false;
        int value = 0;
        try {
            database = this.getWritableDatabase();
            // The id is written as a quoted literal, so 42 gives serial_number = '42'. The result
            // is true only when at least one row was removed, and an exception thrown by the
            // delete is printed and yields false.
            value = database.delete(logTable, colSerialNumber + " = " + "'" + salesIdToDelete + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.close();
        if (value > 0) {
            success = true;
        }
        return success;
    }

    public int countUnassignedSales() {
        int countValue = 0;
        database = this.getWritableDatabase();
        try {
            // Counts log rows whose user_id equals '0' by loading them and taking the cursor's
            // count; on any exception the count stays 0.
            cursor = database.rawQuery("select * from " + logTable + " where " + colUserId + " = '0'", null);
            countValue = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.close();
        return countValue;
    }

    public boolean deleteItem(int itemIdToDelete) {
        boolean success = false;
        int value = 0;
        try {
            database = this.getWritableDatabase();
            value = database.delete(itemTable, colItemId + " = " + "'" + itemIdToDelete + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.close();
        if (value > 0) {
            success = true;
        }
        return success;
    }

    public boolean itemExists(String itemName) {
        int count = 0;
        boolean itemExists = false;
        try {
            database = this.getWritableDatabase();
            // Exact whole-name match with =, not the prefix LIKE used by searchItems; any
            // exception reads as not found.
            cursor = database.rawQuery("select * from " + itemTable + " WHERE " + colItemName + "=?", new String[]{String.valueOf(itemName)});
            count = cursor.getCount();
            cursor.close();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (count > 0) {
            itemExists = true;
        }
        return itemExists;
    }

    /**
     * Same row mapping as searchItems, but over the whole table sorted by name; an empty table
     * gives an empty list.
     */
    public ArrayList<Product> getAllItems(){
        database = this.getWritableDatabase();
        ArrayList<Product> items = new ArrayList<Product>();
        String query = "SELECT * FROM " + itemTable + " ORDER BY " + colItemName + " ASC";
        cursor = database.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Product item = new Product();
                    item.setItemId(cursor.getInt(cursor.getColumnIndex(colItemId)));
                    item.setItemName(cursor.getString(cursor.getColumnIndex(colItemName)));
                    item.setPrice(cursor.getDouble(cursor.getColumnIndex(colPrice)));
                    item.setDate(cursor.getString(cursor.getColumnIndex(colDate)));
                    items.add(item);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return items;
    }

    public ArrayList<Customer> searchCustomers(String searchString){
        database = this.getWritableDatabase();
        ArrayList<Customer> customers = new ArrayList<Customer>();
        // Customer counterpart of searchItems: prefix LIKE on the name, sorted ascending.
        String query = "SELECT * FROM " + customerTable + " WHERE " + colCustomerName + " LIKE ? ORDER BY " + colCustomerName + " ASC";
        cursor = database.rawQuery(query, new String[]{searchString + "%"});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Customer customer = new Customer();
                    customer.setCustomerId(cursor.getInt(cursor.getColumnIndex(colCustomerId)));
                    customer.setCustomerName(cursor.getString(cursor.getColumnIndex(colCustomerName)));
                    customer.setCustomerNumber(cursor.getString(cursor.getColumnIndex(colCustomerNumber)));
                    customer.setDate(cursor.getString(cursor.getColumnIndex(colDate)));
                    customers.add(customer);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return customers;
    }

    public boolean deleteCustomer(int customerIdToDelete) {
        boolean success = false;
        int value = 0;
        try {
            database = this.getWritableDatabase();
            // Same quoted-literal match as deleteSale, here on customer_id; true only when a row
            // was removed.
            value = database.delete(customerTable, colCustomerId + " = " + "'" + customerIdToDelete + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.close();
        if (value > 0) {
            success = true;
        }
        return success;
    }

    public boolean deleteAllItems() {
        int value = 0;
        boolean success = false;
        try {
            database = this.getWritableDatabase();
            // A null where clause targets every item row; an exception leaves value at 0, giving
            // false.
            value = database.delete(itemTable, null, null);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value > 0) {
            success = true;
        }
        return success;
    }

    public boolean deleteAllCustomers() {
        int value = 0;
        try {
            database = this.getWritableDatabase();
            value = database.delete(customerTable, null, null);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value > 0;
    }

    public boolean customerExists(String customerName) {
        int count = 0;
        boolean customerExists = false;
        try {
            database = this.getWritableDatabase();
            // Exact-name counterpart of itemExists for the customer table.
            cursor = database.rawQuery("select * from " + customerTable + " WHERE " + colCustomerName + "=?", new String[]{String.valueOf(customerName)});
            count = cursor.getCount();
            cursor.close();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (count > 0) {
            customerExists = true;
        }
        return customerExists;
    }

    public ArrayList<Customer> getAllCustomers(){
        database = this.getWritableDatabase();
        ArrayList<Customer> customers = new ArrayList<Customer>();
        String query = "SELECT * FROM " + customerTable + " ORDER BY " + colCustomerName + " ASC";
        // Whole customer table sorted by name, mapped the same way as searchCustomers.
        cursor = database.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Customer customer = new Customer();
                    customer.setCustomerId(cursor.getInt(cursor.getColumnIndex(colCustomerId)));
                    customer.setCustomerName(cursor.getString(cursor.getColumnIndex(colCustomerName)));
                    customer.setCustomerNumber(cursor.getString(cursor.getColumnIndex(colCustomerNumber)));
                    customer.setDate(cursor.getString(cursor.getColumnIndex(colDate)));
                    customers.add(customer);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return customers;
    }

    /**
     * Runs no SQL, so this helper never creates the tables used above; the queries work only
     * against a database file that already holds them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Calls the empty onCreate, so a version change leaves the existing tables and data as
        // they are.
        onCreate(db);
    }
}
