/*
 * Shows a device-specific serial key and checks a licence key typed by the user against a value
 * derived from that serial. Filling the serial requires READ_PHONE_STATE: loadSerialKey requests
 * it, and onRequestPermissionsResult either retries the load or offers to open the app's settings.
 * Register (with a matching key) and Skip both store a logged-in flag in App.database and move to
 * MainActivity. onResume forwards straight to MainActivity whenever that flag is already true.
 */
package com.alrelix.developer.gfsprinter;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.sdk.core.SdkInitializer;
import com.alrelix.developer.gfsprinter.util.AppConstants;
import com.alrelix.developer.gfsprinter.util.AppUtils;
import com.alrelix.developer.gfsprinter.util.EncodingUtils;

import java.util.ArrayList;

public class Register_Activity extends Activity implements OnClickListener {

    EditText serialKeyEditText, licenceKeyEditText;
    Button skipButton, registerButton;
    private ArrayList<String> permissionList;
    private boolean permissionsGranted = false;
    private boolean requestingPermission = false;
    /**
     * These are private final ints with constant initializers, so they are compile-time constants
     * and can be used as case labels in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 1;
    private final int dialogRequestCode = 2;
    private final int settingsRequestCode = 3;

    public Register_Activity() {
        permissionList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkInitializer.initialize(getApplication(), AppConstants.hashSeed);
        setContentView(R.layout.activity_register);
        // bindViews must run first, because loadSerialKey writes into serialKeyEditText.
        initialize();
    }

    private void initialize() {
        bindViews();
        setListeners();
        loadSerialKey();
    }

    /**
     * Shows a two-button alert that runs the given listener for OK or Cancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveClickListener,
                                   final DialogInterface.OnClickListener negativeClickListener) {
        try {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton("OK", positiveClickListener)
                    .setNegativeButton("Cancel", negativeClickListener);
            confirmDialog.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        serialKeyEditText = findViewById(R.id.edt_serial_key);
        licenceKeyEditText = findViewById(R.id.edt_licence_key);
        skipButton = findViewById(R.id.btn_skip);
        registerButton = findViewById(R.id.btn_register);
    }

    private void setListeners() {
        skipButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    private void loadSerialKey() {
        // Without the permission the serial field stays empty for now; the permission callback
        // calls this method again once access is granted.
        if (!hasPhoneStatePermission()) {
            ActivityCompat
                    .requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                            permissionRequestCode);
        } else {
            String serialKey = EncodingUtils.getDeviceKey(this);
            serialKeyEditText.setText(serialKey);
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        // Finishing removes this screen, so pressing Back in MainActivity does not return here.
        finish();
    }

    private boolean hasPhoneStatePermission() {
        return checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                // An empty licence field makes Register do nothing.
                if (!TextUtils.isEmpty(licenceKeyEditText.getText().toString())) {
                    // The expected licence is the shuffled serial text with the app name appended,
                    // then Base64 encoded, trimmed and upper-cased. It is compared exactly, so the
                    // typed key must match character for character, including case.
                    String deviceKey = (EncodingUtils.shuffleKey(serialKeyEditText.getText().toString()) + getString(R.string.app_name));
                    String licenceKey = EncodingUtils.base64Encode(deviceKey).trim().toUpperCase();

                    if (licenceKeyEditText.getText().toString().equals(licenceKey)) {
                        // Once the flag is stored, onResume skips this screen whenever it comes
                        // back to the foreground.
                        App.database.setLoggedIn(true);
                        openMainActivity();
                    } else {
                        AppUtils.showMessageDialog(Register_Activity.this, getString(R.string.app_name), getString(R.string.invalid_licence_key));
                    }
                }
                break;
            case R.id.btn_skip:
                // Skip stores false, so onResume will not forward automatically.
                App.database.setLoggedIn(false);
                openMainActivity();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                try {
                    requestingPermission = false;
                    // Below API 23 nothing in this block runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        permissionsGranted = true;
                        // A single denied entry is enough to mark the request as not granted.
                        for (int index = 0; index < permissions.length; index++) {
                            String permission = permissions[index];
                            if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                                shouldShowRequestPermissionRationale(permission);
                                permissionsGranted = false;
                            }
                        }
                        if (!permissionsGranted) {
                            showConfirmDialog("You need to allow access to permission",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // The positive button opens this app's system details
                                            // page so the permission can be granted there.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                Intent intent = new Intent(
                                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package",
                                                        getPackageName(), null);
                                                intent.setData(uri);
                                                startActivityForResult(intent, settingsRequestCode);
                                            } else
                                                loadSerialKey();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Cancelling the permission prompt closes the
                                            // registration screen.
                                            finish();
                                        }
                                    });
                        } else {
                            loadSerialKey();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the foreground, so an already registered or logged-in state
        // always leads straight to MainActivity.
        if (App.database.isLoggedIn()) {
            openMainActivity();
        }
    }
}
