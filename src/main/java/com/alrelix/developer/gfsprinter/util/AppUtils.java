/*
 * Static helpers used across the app: a first-launch flag kept in shared preferences, the output
 * folder on external storage, number and date formatting, a device identifier taken from telephony
 * or build fields, and dialogs, toasts, keyboard and screen helpers. The methods keep no state of
 * their own. The dialog, toast and Handler helpers create UI objects, so they must run on a thread
 * with a Looper, normally the main thread.
 */
package com.alrelix.developer.gfsprinter.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.alrelix.developer.gfsprinter.App;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AppUtils {

    public static final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9+._%\\-+]{1,256}@[a-zA-Z0-9][a-zA-Z0-9-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9-]{0,25})+");

    /**
     * Returns true only on the first call after install or after the app's data is cleared. That
     * call stores false with commit, so every later call returns false, even one made right after.
     */
    public static Boolean checkFirstTimeLaunch(Activity activity) {
        Boolean firstTime = App.sharedPreferences.getBoolean("app_installed_First_time_TAG", true);
        if (firstTime) {
            App.sharedPreferences.edit().putBoolean("app_installed_First_time_TAG", false).commit();
        }
        return firstTime;
    }


    /*
     * Get the "GFS Printer" folder on external storage, creating it if needed
     */
    public static String getPrintFolder() {

        // When external storage is mounted the folder goes under its root; otherwise it goes under
        // the public Pictures directory.
        boolean SDCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        String SDCardRoot;

        if (SDCardExist) {
            SDCardRoot = Environment.getExternalStorageDirectory().getPath() + "/" + "GFS Printer";
        } else {
            SDCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + "GFS Printer";
        }

        File myDirectory = new File(SDCardRoot);

        if (!myDirectory.exists()) {
            Log.e("", "file not Exist. New dir created.------------");
            myDirectory.mkdirs();
            // If mkdirs could not create the folder, the bare external storage root is returned
            // instead of a path that does not exist.
            if (!myDirectory.exists()) {
                return Environment.getExternalStorageDirectory().getPath();
            }
        }

        return myDirectory.getPath();
    }

    /**
     * formatDecimal(2, 3.14159) gives 3.14, formatDecimal(0, 2.5) gives 3 through HALF_UP, and
     * 1234.5 with 2 gives 1234.50 because grouping is off. The decimal separator follows the
     * default locale, and any failure returns the empty string.
     */
    public static String formatDecimal(int point, double value) {
        String output = "";
        try {
            DecimalFormat numberFormat = new DecimalFormat();
            numberFormat.setDecimalSeparatorAlwaysShown(false);
            numberFormat.setGroupingUsed(false);
            numberFormat.setRoundingMode(RoundingMode.HALF_UP);
            numberFormat.setMinimumFractionDigits(point);
            numberFormat.setMaximumFractionDigits(point);
            output = numberFormat.format(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * digit is the total width including the point: formatFixed(8, 2, 3.5) gives 00003.50, and
     * values wider than digit are not cut.
     */
    public static String formatFixed(int digit, int point, double value) {
        return String.format("%0" + digit + "." + point + "f", value);
    }

    /**
     * Parses value first, so a non-numeric string throws NumberFormatException and null throws
     * NullPointerException.
     */
    public static String formatFixed(int digit, int point, String value) {
        return String.format("%0" + digit + "." + point + "f", Double.parseDouble(value));
    }

    /**
     * Get Device id: the IMEI, else serial plus model, else the Android id,
     * with dashes and spaces removed.
     *
     * @param context Context
     * @return Device Id
     */
    public static String getDeviceId2(Context context) {
        String deviceId;
        try {
            // getDeviceId throws SecurityException without the phone-state permission. The catch
            // block then takes the same serial-plus-model and Android id fallbacks as the empty
            // case.
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            //IMEI
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Build.SERIAL + Build.MODEL;
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = Build.SERIAL + Build.MODEL;
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        // Example: 35-12 34 becomes 351234.
        deviceId = deviceId.replace("-", "");
        deviceId = deviceId.replace(" ", "");
        return deviceId;
    }

    /**
     * Parses with fromFormat and reprints with toFormat, both in the default locale. If parsing
     * fails the input string comes back unchanged, while an invalid pattern throws
     * IllegalArgumentException from the SimpleDateFormat constructor.
     */
    public static String convertDateFormat(String dateString, String fromFormat, String toFormat) {
        SimpleDateFormat fromDateFormat = new SimpleDateFormat(fromFormat);
        SimpleDateFormat toDateFormat = new SimpleDateFormat(toFormat);
        Date date = null;
        try {
            date = fromDateFormat.parse(dateString);
            dateString = toDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateString;
    }

    public static void showMessageDialog(final Activity activity, String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // The empty listener is enough, because an AlertDialog closes itself after any of its
        // buttons is clicked.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertDialog.show();
    }

    public static void showConfirmDialog(final Activity activity, String title, String message, final String positiveButtonText, final View.OnClickListener positiveListener, final String negativeButtonText, final View.OnClickListener negativeListener) {
        // The buttons are added with null listeners so that they exist, then rewired in onShow,
        // because getButton returns them only once the dialog is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setPositiveButton(positiveButtonText, null).setNegativeButton(negativeButtonText, null);
        final AlertDialog dialog = builder.create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Not cancelable, so the back key and taps outside do nothing; the dialog closes only
        // through one of its two buttons.
        dialog.setCancelable(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonPositive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Dismisses first, then runs the caller's listener if one was given; a
                        // null listener just closes the dialog.
                        dialog.dismiss();
                        if (positiveListener != null) {
                            positiveListener.onClick(view);
                        }
                    }
                });

                buttonNegative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (negativeListener != null) {
                            negativeListener.onClick(view);
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    public static void showToast(Context context, String msg) {
        // Concatenating with an empty string shows a null msg as the text null instead of failing.
        Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show();
    }

    public static void showToastDelayed(Context context, String msg, int delay) {
        final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
        // new Handler() binds to the calling thread's Looper. delay is in milliseconds, and it
        // shortens the toast only when it is less than the short toast duration.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, delay);

    }

    /**
     * Method will hide Keyboard.
     *
     * @param view    tapped View to hide keypad.
     * @param context Context.
     */
    public static void hideKeyboard(View view, Context context) {
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                0);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
