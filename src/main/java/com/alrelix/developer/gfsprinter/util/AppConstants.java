/*
 * Holds the external storage path the app writes under and the preference key names that other
 * classes share. storageDirectory is worked out once, when the class first loads, from the
 * external storage root.
 */
package com.alrelix.developer.gfsprinter.util;

import android.os.Environment;

import java.io.File;

public class AppConstants {

    public static final String storageDirectory = Environment.getExternalStorageDirectory().toString()+File.separator+"GFS Printer";

    public static String hashSeed = "YOUR_HASH_SEED";

    public static String defaultColorKey = "default_color";
    public static String appTitleKey = "app_title";

    public static String defaultUnitIdKey = "default_unit_id";
    public static String defaultUnitKey = "default_unit";

    public static String defaultHeaderKey = "default_header";
    public static String defaultSubHeaderKey = "default_sub_header";
    public static String defaultFooterKey = "default_footer";

    public static String defaultPrintCountKey = "default_print_count";
}
