/*
 * Reads and writes the app's settings in the default shared preferences: scale and printer names
 * and addresses, connection type, how a weight string from the scale is framed, print field
 * titles, database flags and the login state. Every setter calls commit, so the value is on disk
 * when it returns, and every getter supplies a default for a key never set. prefs is static and
 * reassigned by each constructor, so all instances share the one preferences file, and it stays
 * null until the first instance is built.
 */
package com.alrelix.developer.gfsprinter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alrelix.developer.gfsprinter.R;

public class PreferenceStore {
    public static SharedPreferences prefs;

    /**
     * Used only to resolve the string resources that serve as default field titles.
     */
    private Context context;

    /**
     * These key names are public so other classes can read the same settings directly through
     * prefs.
     */
    public static String startCharacterKey = "start_character";
    public static String endCharacterKey = "end_character";
    public static String pointPositionKey = "point_position";
    public static String weightStringLengthKey = "weight_string_length";

    public PreferenceStore(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public void setConnectionType(int value) {
        prefs.edit().putInt("connection_type", value).commit();
    }

    public void setWeighingScaleName(String value) {
        prefs.edit().putString("weighing_scale_name", value).commit();
    }

    public void setLoggedIn(boolean value) {
        prefs.edit().putBoolean("login_status", value).commit();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("login_status", false);
    }

    public String getWeighingScaleName() {
        return prefs.getString("weighing_scale_name", "");
    }

    public void setStartCharacter(int value) {
        prefs.edit().putInt(startCharacterKey, value).commit();
    }

    public void setWeighingScaleAddress(String value) {
        prefs.edit().putString("weighing_scale_address", value).commit();
    }

    public void setItemDbStatus(boolean value) {
        prefs.edit().putBoolean("item_db_status", value).commit();
    }

    public String getWeighingScaleAddress() {
        return prefs.getString("weighing_scale_address", "");
    }

    public void setEndCharacter(int value) {
        prefs.edit().putInt(endCharacterKey, value).commit();
    }

    public void setPrinterName(String value) {
        prefs.edit().putString("printer_name", value).commit();
    }

    public void setCustomerDbStatus(boolean value) {
        prefs.edit().putBoolean("customer_db_status", value).commit();
    }

    public String getPrinterName() {
        return prefs.getString("printer_name", "");
    }

    public void setPointPosition(int value) {
        prefs.edit().putInt(pointPositionKey, value).commit();
    }

    public void setPrinterAddress(String value) {
        prefs.edit().putString("printer_address", value).commit();
    }

    public String getPrinterAddress() {
        return prefs.getString("printer_address", "");
    }

    public void setWeightStringLength(int value) {
        prefs.edit().putInt(weightStringLengthKey, value).commit();
    }

    public void setPrintDivider(String value) {
        prefs.edit().putString("print_divider", value).commit();
    }

    public int getConnectionType() {
        // Unset means 0.
        return prefs.getInt("connection_type", 0);
    }

    public void setField1Title(String field1_title) {
        prefs.edit().putString("field1_title", field1_title).commit();
    }

    public String getPrintDivider() {
        // Unset means a single dash.
        return prefs.getString("print_divider", "-");
    }

    public void setField2Title(String field2_title) {
        prefs.edit().putString("field2_title", field2_title).commit();
    }

    public int getStartCharacter() {
        // Unset means -1 here and for the point position, while the end character and the
        // weight-string length default to 10.
        return prefs.getInt(startCharacterKey, -1);
    }

    public void setField3Title(String field3_title) {
        prefs.edit().putString("field3_title", field3_title).commit();
    }

    public int getEndCharacter() {
        return prefs.getInt(endCharacterKey, 10);
    }

    public int getPointPosition() {
        return prefs.getInt(pointPositionKey, -1);
    }

    public int getWeightStringLength() {
        return prefs.getInt(weightStringLengthKey, 10);
    }

    public boolean getItemDbStatus() {
        // Both database flags read true until set false.
        return prefs.getBoolean("item_db_status", true);
    }

    public boolean getCustomerDbStatus() {
        return prefs.getBoolean("customer_db_status", true);
    }

    /**
     * The password that deleting records and renaming the company ask for, and the admin password
     * of the scale settings: settings, with the built-in passwords as their defaults.
     */
    public String getPassword() {
        return prefs.getString("password", "123456");
    }

    public String getAdminPassword() {
        return prefs.getString("admin_password", "examplecorp80974");
    }

    public String getField1Title() {
        // Default titles come from string resources, so they follow the device language until a
        // title is saved.
        return prefs.getString("field1_title", context.getString(R.string.product_name));
    }

    public String getField2Title() {
        return prefs.getString("field2_title", context.getString(R.string.product_rate));
    }

    public String getField3Title() {
        return prefs.getString("field3_title", context.getString(R.string.customer_name));
    }
}
