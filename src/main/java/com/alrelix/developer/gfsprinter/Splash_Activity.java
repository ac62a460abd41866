/*
 * Splash screen that checks Bluetooth and runtime permissions before routing the user on. onCreate
 * initializes the SDK, shows a stored title and finishes at once if the device has no Bluetooth
 * adapter. Otherwise it starts a background copy of the bundled database and runs the permission
 * flow. On API 23+, missing permissions are requested, and a denial leads through a dialog to the
 * app's settings screen, which re-runs the check on return. Once nothing is missing, a
 * three-second timer opens the main or registration screen and finishes the splash.
 */
package com.alrelix.developer.gfsprinter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.core.SdkInitializer;
import com.alrelix.developer.gfsprinter.util.AppConstants;
import com.alrelix.developer.gfsprinter.util.DatabaseCopier;
import com.alrelix.developer.gfsprinter.util.DbHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Splash_Activity extends Activity {

    private TextView titleView;
    private BluetoothAdapter bluetoothAdapter = null;
    private CountDownTimer navigationTimer;

    /**
     * Runs loadDatabase off the main thread; the result is always null and nothing reads it, so
     * the navigation timer never waits for the copy to finish.
     */
    private class DatabaseLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String loadDatabase(String... params) {
            try {
                // The copy only happens when this path has no file yet, which is the first launch
                // or after app data is cleared.
                File file = getDatabasePath("GFSPrinter.db");
                if (file.exists()) {
                    Log.e("Database", "Exists");
                } else {
                    try {
                        System.out.println("copying database .... ");
                        InputStream myInput = getAssets().open("GFSPrinter.db");
                        // The helper opens and closes a writable database before the copier writes
                        // the asset's bytes to that same file path.
                        DbHelper dbHelper = new DbHelper(Splash_Activity.this);
                        dbHelper.getWritableDatabase();
                        dbHelper.close();
                        DatabaseCopier databaseCopier = new DatabaseCopier(myInput, file.getPath());
                        databaseCopier.copyDatabase();
                        Log.e("copyDataBase", "copyDataBase");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadDatabase(strings);
        }


    }

    /**
     * Each entry is checked on its own, and only those not yet granted are put into the request.
     */
    private String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Request codes tell callbacks apart: the first is matched in onRequestPermissionsResult, the
     * other two in onActivityResult.
     */
    final private int permissionRequestCode = 1;
    final private int bluetoothRequestCode = 2;
    final private int settingsRequestCode = 3;
    private ArrayList<String> missingPermissions = new ArrayList<>();
    /**
     * permissionRequestPending is set when a request is sent and cleared in the result callback,
     * so a repeated checkPermissions call cannot open a second system dialog while one is showing.
     */
    private boolean allGranted = false, permissionRequestPending = false;



    /**
     * Builds an OK/Cancel dialog on this activity; any exception while building or showing it is
     * logged and no dialog appears.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivityContext());
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton("OK", positive);
            alertDialogBuilder.setNegativeButton("Cancel", negative);
            alertDialogBuilder.create() .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void navigateAfterDelay() {
        try {
            // 3000 ms total with 1000 ms ticks; onTick does nothing, so only onFinish matters, and
            // it runs once, three seconds after start.
            navigationTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    Intent intent;
                    // The stored login state alone decides the target screen.
                    if (App.database.isLoggedIn()) {
                        intent = new Intent(Splash_Activity.this, MainActivity.class);
                    } else {
                        intent = new Intent(Splash_Activity.this, Register_Activity.class);
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // setFlags replaces the whole flag set rather than adding to it, so the intent
                    // carries only NEW_TASK and CLEAR_TOP.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                    // Finishing removes the splash, so Back from the next screen does not return
                    // here.
                    finish();
                }

            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkPermissions() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // The list is rebuilt on each call, so permissions granted since the last
                    // check are not requested again.
                    missingPermissions = new ArrayList<>();
                    for (int i = 0; i < requiredPermissions.length; i++) {
                        String permission = requiredPermissions[i];
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            missingPermissions.add(permission);
                        }
                    }
                    // Example: if only READ_PHONE_STATE is ungranted, a one-element array is
                    // requested; if all three are granted, the timer starts instead.
                    if (missingPermissions.size() > 0) {
                        if (!permissionRequestPending) {
                            requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), permissionRequestCode);
                            permissionRequestPending = true;
                        }
                    } else {
                        navigateAfterDelay();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An error during the check still leads to navigation, so the splash never
                    // stays on screen.
                    navigateAfterDelay();
                }
            } else {
                navigateAfterDelay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Context getActivityContext() {
        return Splash_Activity.this;
    }

    /**
     * Below API 23 there are no runtime permissions, so startup goes straight to the timer.
     */
    public void beginStartup() {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                checkPermissions();
            }else {
                navigateAfterDelay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // On returning here, the check runs again: if everything is now granted the timer
            // starts, otherwise a new request is sent, since the pending flag was cleared earlier.
            if (requestCode == bluetoothRequestCode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions();
                }
            } else if(requestCode == settingsRequestCode){
                checkPermissions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            // The SDK is initialized with the hash seed before any layout or Bluetooth work.
            SdkInitializer.initialize(getApplication(), AppConstants.hashSeed);

            setContentView(R.layout.activity_splash);
            titleView = findViewById(R.id.tv_splash_title);
            // Uses the saved app title when there is one, otherwise the string resource.
            titleView.setText(App.sharedPreferences.getString(AppConstants.appTitleKey, getString(R.string.Goldfield_tech)));
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter the activity finishes, so neither the database copy nor navigation
            // runs.
            if (bluetoothAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                finish();
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    // enable() is called without asking the user, and startup does not wait for
                    // the adapter to turn on.
                    bluetoothAdapter.enable();
                }
                // The database task and the permission flow start together and run independently.
                new DatabaseLoadTask().execute();
                beginStartup();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the splash before the timer ends cancels it, so no screen opens after the user left.
     */
    @Override
    protected void onDestroy() {
        if (navigationTimer != null) {
            navigationTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                try {
                    // The flag is cleared first, so the next checkPermissions call is free to
                    // request again.
                    permissionRequestPending = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        allGranted = true;
                        // grantResults lines up index by index with permissions. If the arrays are
                        // empty, as when the request was interrupted, the loop does nothing,
                        // allGranted stays true and the timer starts.
                        int length = permissions.length;
                        for (int index = 0; index < length; index++) {
                            String permission = permissions[index];
                            // Any single denial sends the user to the settings dialog.
                            if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                                shouldShowRequestPermissionRationale(permission);
                                allGranted = false;
                            }
                        }
                        if (allGranted) {
                            navigateAfterDelay();
                        } else {
                            // OK opens this app's details page in system settings under
                            // settingsRequestCode, so onActivityResult re-checks permissions when
                            // the user comes back; Cancel finishes the splash.
                            showConfirmDialog("You need to allow access to permission", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The "package" scheme with this app's package name makes
                                        // the settings screen open on this app's page.
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivityForResult(intent, settingsRequestCode);
                                    } else {
                                        navigateAfterDelay();
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
