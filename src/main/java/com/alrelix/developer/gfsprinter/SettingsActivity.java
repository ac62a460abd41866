/*
 * Runs the settings screen of a weighing-and-printing app: it shows the values stored in
 * App.database and App.sharedPreferences, and writes the user's changes back to them. onCreate
 * builds the layout and calls initViews, which fills every label, switch, spinner and the divider
 * box and registers the activity as the single click, selection, switch and text listener. onClick
 * sends each tap either to a modal dialog builder or to DeviceListActivity, whose picked device
 * returns through onActivityResult. Every dialog saves only after its own checks pass, then echoes
 * the new value into the matching label so the screen and the stores stay in step.
 */
package com.alrelix.developer.gfsprinter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.core.SdkInitializer;
import com.alrelix.developer.gfsprinter.util.AppConstants;
import com.alrelix.developer.gfsprinter.util.AppUtils;
import com.alrelix.developer.gfsprinter.util.Logger;
import com.alrelix.developer.gfsprinter.adapter.UnitSpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One activity object serves as the listener for all its views, so each callback tells its sources
 * apart by view id or by comparing the view with a stored field.
 */
public class SettingsActivity extends AppCompatActivity implements OnClickListener, OnItemSelectedListener, OnCheckedChangeListener, TextWatcher {

    private ImageButton backButton;
    private LinearLayout companyNameLayout;
    private LinearLayout weighingScaleLayout;
    private LinearLayout printerLayout;
    private LinearLayout printCountLayout;

    private LinearLayout field1Layout;
    private LinearLayout field2Layout;
    private LinearLayout field3Layout;

    private TextView companyNameText;
    private TextView weighingScaleText;
    private TextView printerText;
    private TextView headerFooterText;
    private TextView printCountText;
    private TextView scaleSettingsText;

    private EditText dividerEdit;

    private Switch itemSwitch;
    private Switch customerSwitch;

    private TextView field1Title;
    private TextView field2Title;
    private TextView field3Title;

    /**
     * Replaced in initViews by a list loaded from the units string array; the spinner position
     * stored as the default unit id indexes into it.
     */
    private ArrayList<String> unitList = new ArrayList<>();
    private UnitSpinnerAdapter unitAdapter;
    private Spinner unitSpinner;

    /**
     * Replaced in initViews by the connection_type string array; onItemSelected turns its
     * positions 1, 2 and 3 into printer-service calls.
     */
    private ArrayList<String> connectList = new ArrayList<>();
    private Spinner connectSpinner;
    private UnitSpinnerAdapter connectAdapter;

    /**
     * Checks coarse location, which gates both device-list launches in onClick; it returns true
     * only when the permission is granted to this app or its caller.
     */
    private boolean hasLocationPermission() {
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds a modal dialog for renaming the company; the new name is saved only after a non-empty
     * name and the password from App.database are both given.
     */
    public void showCompanyNameDialog(final Activity activity) {

        try {

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_settings);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            DisplayMetrics metrics = AppUtils.getDisplayMetrics(activity);

            // The dialog is 90% of the screen width, truncated to whole pixels; for example, a
            // 1080-pixel-wide screen gives 972 pixels, and the height wraps its content.
            int width = (int) (metrics.widthPixels * 0.9);

            wlp.width = width;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            // A transparent window background lets the layout draw its own dialog frame in place
            // of the default one.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_setting_cancel);
            Button okButton = dialog.findViewById(R.id.btn_setting_ok);
            final EditText companyNameEdit = dialog.findViewById(R.id.edt_setting_cmpName);
            final EditText passwordEdit = dialog.findViewById(R.id.edt_setting_password);

            // Prefills the box with the stored title, or with the app's string resource when no
            // title is stored yet.
            companyNameEdit.setText(App.sharedPreferences.getString(AppConstants.appTitleKey, getString(R.string.Goldfield_tech)));

            okButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    String companyNameStr = companyNameEdit.getText().toString();
                    String passwordStr = passwordEdit.getText().toString();

                    // Checks run in order (empty name, empty password, then a wrong password), and
                    // each one stops at its own toast, so nothing is saved until all three pass.
                    if (companyNameStr.equals("")){

                        Toast.makeText(activity,"Please enter Company Name.",Toast.LENGTH_SHORT).show();
                    }
                    else if (passwordStr.equals("")){
                        Toast.makeText(activity,"Please enter Password.",Toast.LENGTH_SHORT).show();
                    }
                    else if (!passwordStr.equals(App.database.getPassword())){

                        passwordEdit.setText("");
                        Toast.makeText(activity,"Password is wrong.",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        companyNameText.setText(companyNameStr);
                        // commit writes synchronously, so the new title is on disk before the
                        // dialog closes; the label is updated first so the screen matches the
                        // stored value.
                        App.sharedPreferences.edit().putString(AppConstants.appTitleKey,companyNameStr).commit();
                        dialog.dismiss();
                    }
                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shared by the three field-title rows: whichField picks which label and which database setter
     * receive the text, while headTitle, defaultValue and hintStr only fill the dialog.
     */
    public void showFieldTitleDialog(final Activity activity, final int whichField, String headTitle, String defaultValue, String hintStr) {

        try {

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_field_title);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            DisplayMetrics metrics = AppUtils.getDisplayMetrics(activity);

            int width = (int) (metrics.widthPixels * 0.9);

            wlp.width = width;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_cancel);
            Button saveButton = dialog.findViewById(R.id.btn_save);

            TextView titleText = dialog.findViewById(R.id.tv_edt_title);

            titleText.setText(headTitle);

            final EditText fieldTitleEdit = dialog.findViewById(R.id.edt_title);
            fieldTitleEdit.setHint(hintStr);
            fieldTitleEdit.setText(defaultValue);

            saveButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    String fieldTitle = fieldTitleEdit.getText().toString();

                    if (fieldTitle.equals("")){

                        Toast.makeText(activity,"Please enter field title.",Toast.LENGTH_SHORT).show();
                    }
                    else {

                        // Only the values 1, 2 and 3 save anything; any other whichField value
                        // closes the dialog without storing the text.
                        if (whichField==1){

                            field1Title.setText(fieldTitle);
                            App.database.setField1Title(fieldTitle);
                        }
                        else if (whichField==2){

                            field2Title.setText(fieldTitle);
                            App.database.setField2Title(fieldTitle);
                        }
                        else if (whichField==3){

                            field3Title.setText(fieldTitle);
                            App.database.setField3Title(fieldTitle);
                        }

                        dialog.dismiss();
                    }
                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on each edit of the divider box, including the setText calls in initViews after the
     * listener is added; each non-empty text is written straight to App.database.
     */
    @Override
    public void afterTextChanged(Editable editable) {

        try {

            String divider = editable.toString();
            // Clearing the box keeps the last stored divider, so an empty divider is never saved;
            // typing "==" after "-" stores "=" and then "==".
            if (!TextUtils.isEmpty(divider)){

                App.database.setPrintDivider(divider);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Left empty because only afterTextChanged is needed to save the divider.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Edits the three receipt text lines kept in shared preferences; it has no checks, so empty
     * strings are saved as they are.
     */
    public void showHeaderFooterDialog(final Activity activity) {

        try {

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_header_footer);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            DisplayMetrics metrics = AppUtils.getDisplayMetrics(activity);

            int width = (int) (metrics.widthPixels * 0.9);

            wlp.width = width;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_setting_cancel);
            Button okButton = dialog.findViewById(R.id.btn_setting_ok);
            final EditText headerEdit = dialog.findViewById(R.id.edt_header);
            final EditText subHeaderEdit = dialog.findViewById(R.id.edt_sub_header);
            final EditText footerEdit = dialog.findViewById(R.id.edt_footer);

            // Each box shows its stored value, or the built-in default line when that key has
            // never been saved.
            headerEdit.setText(App.sharedPreferences.getString(AppConstants.defaultHeaderKey, "EXAMPLE CORP."));
            subHeaderEdit.setText(App.sharedPreferences.getString(AppConstants.defaultSubHeaderKey, "EXAMPLE CITY"));
            footerEdit.setText(App.sharedPreferences.getString(AppConstants.defaultFooterKey, "THANKS VISIT AGAIN"));

            okButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    String header = headerEdit.getText().toString();
                    String subHeader = subHeaderEdit.getText().toString();
                    String footer = footerEdit.getText().toString();

                    // All three keys go into one editor and one commit, so header, sub-header and
                    // footer are written together.
                    Editor editor = App.sharedPreferences.edit();
                    editor.putString(AppConstants.defaultHeaderKey, header);
                    editor.putString(AppConstants.defaultSubHeaderKey, subHeader);
                    editor.putString(AppConstants.defaultFooterKey, footer);
                    editor.commit();

                    dialog.dismiss();

                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Edits how the scale's weight string is read: start character, end character, point position
     * and string length. Changes are saved only when the admin password matches.
     */
    public void showScaleSettingsDialog(final Activity activity) {

        try {

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_scale_settings);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            DisplayMetrics metrics = AppUtils.getDisplayMetrics(activity);

            int width = (int) (metrics.widthPixels * 0.9);

            wlp.width = width;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_setting_cancel);
            Button okButton = dialog.findViewById(R.id.btn_setting_ok);
            final EditText startCharacterEdit = dialog.findViewById(R.id.edt_start_character);
            final EditText endCharacterEdit = dialog.findViewById(R.id.edt_end_character);
            final EditText pointPositionEdit = dialog.findViewById(R.id.edt_point_position);
            final EditText weightStringLengthEdit = dialog.findViewById(R.id.edt_weight_string_length);
            final EditText passwordEdit = dialog.findViewById(R.id.edt_password);

            int startCharacter = App.database.getStartCharacter();
            int endCharacter = App.database.getEndCharacter();
            int pointPosition = App.database.getPointPosition();
            int weightStringLength = App.database.getWeightStringLength();

            // Stored negatives mean "not set" and show as an empty box; for example, a stored -1
            // start character appears blank, while 3 appears as "3".
            startCharacterEdit.setText(startCharacter < 0 ? "" : startCharacter + "");
            endCharacterEdit.setText(endCharacter < 0 ? "" : endCharacter + "");
            pointPositionEdit.setText(pointPosition < 0 ? "" : pointPosition + "");
            // The length has no "not set" case here, so even a negative stored value is shown as a
            // number.
            weightStringLengthEdit.setText(weightStringLength  + "");

            okButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    String startCharacterStr = startCharacterEdit.getText().toString();
                    String endCharacterStr = endCharacterEdit.getText().toString();
                    String pointPositionStr = pointPositionEdit.getText().toString();
                    String weightStringLengthStr = weightStringLengthEdit.getText().toString();

                    // Fails only when start, end and length are all blank, marking all three; the
                    // point position is optional and is not part of this check.
                    if (startCharacterStr.equals("") && endCharacterStr.equals("") && weightStringLengthStr.equals("")){

                        startCharacterEdit.setError(getString(R.string.plz_enter_1_value));
                        endCharacterEdit.setError(getString(R.string.plz_enter_1_value));
                        weightStringLengthEdit.setError(getString(R.string.plz_enter_1_value));

                        return;
                    }

                    // Each filled box must hold a number that fits an int; else nothing is saved.
                    for (EditText edit : new EditText[]{startCharacterEdit, endCharacterEdit, pointPositionEdit, weightStringLengthEdit}) {
                        try {
                            if (!edit.getText().toString().equals("")) {
                                // Parsed only to prove the text fits an int; the value is
                                // discarded and parsed again on save. The first bad box gets the
                                // error, and the click returns.
                                Integer.parseInt(edit.getText().toString());
                            }
                        } catch (NumberFormatException e) {
                            edit.setError(getString(R.string.plz_enter_valid_number));
                            return;
                        }
                    }

                    // The length must be present and not zero; for example, "" or "0" is rejected
                    // here, while "12" passes to the password check.
                    if (weightStringLengthStr.equals("") || Integer.parseInt(weightStringLengthStr)==0){

                        weightStringLengthEdit.setError(getString(R.string.plz_enter_valid_length));
                        return;
                    }

                    // Scale settings are only saved with the admin password
                    if (passwordEdit.getText().toString().equalsIgnoreCase(App.database.getAdminPassword())){

                        // Blank boxes are saved as -1, which the prefill above shows as blank
                        // again; for example, start "2", end "", point "" and length "8" store 2,
                        // -1, -1 and 8.
                        int startCharacterInt = startCharacterStr.equals("") ? -1 : Integer.parseInt(startCharacterStr);
                        App.database.setStartCharacter(startCharacterInt);
                        int endCharacterInt = endCharacterStr.equals("") ? -1 : Integer.parseInt(endCharacterStr);
                        App.database.setEndCharacter(endCharacterInt);
                        // An empty point position stores -1, matching the blank shown above when
                        // the box is prefilled.
                        int pointPositionInt = !pointPositionStr.equalsIgnoreCase("") ? Integer.parseInt(pointPositionStr) : -1;
                        App.database.setPointPosition(pointPositionInt);
                        int stringLengthInt = weightStringLengthStr.equalsIgnoreCase("") ? 10 : Integer.parseInt(weightStringLengthStr);
                        App.database.setWeightStringLength(stringLengthInt);

                        dialog.dismiss();
                    }
                    else {

                        // A wrong admin password saves none of the four values; it clears the box
                        // and leaves the dialog open with an error on that field.
                        passwordEdit.setText("");
                        passwordEdit.setError(getString(R.string.admin_password_contact_us));
                    }

                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Asks for the number of copies to print, stores it as the default print count and shows it on
     * the settings row.
     */
    public void showPrintCountDialog(final Activity activity) {

        try {

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_print_count);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            DisplayMetrics metrics = AppUtils.getDisplayMetrics(activity);

            int width = (int) (metrics.widthPixels * 0.9);

            wlp.width = width;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_cancel);
            Button printButton = dialog.findViewById(R.id.btn_print);

            final EditText printCountEdit = dialog.findViewById(R.id.edt_print_count);

            printButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    String printCountStr = printCountEdit.getText().toString();
                    if (printCountStr.equals("")){

                        Toast.makeText(activity,"Please enter print count.",Toast.LENGTH_SHORT).show();
                    }
                    else {

                        // Text that is not an int, such as "abc" or a number too large for an int,
                        // gets the same toast as an empty box and keeps the dialog open.
                        int printCount;
                        try {
                            printCount = Integer.parseInt(printCountStr);
                        }catch (Exception ex){
                            ex.printStackTrace();
                            Toast.makeText(activity,"Please enter print count.",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Zero and negatives are rejected, so the stored count is always at least
                        // 1; for example, "3" is saved and shown as "3".
                        if (printCount<=0){

                            Toast.makeText(activity,"Please enter print count.",Toast.LENGTH_SHORT).show();
                        }
                        else {

                            printCountText.setText(printCount+"");
                            // Saved as an int under the same key that initViews reads with a
                            // default of 1.
                            App.sharedPreferences.edit().putInt(AppConstants.defaultPrintCountKey, printCount).commit();

                            dialog.dismiss();
                        }
                    }
                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Binds every view, registers this activity as its listener and loads the stored values; it is
     * called from onCreate after setContentView, since findViewById needs the layout.
     */
    public void initViews() {

        try {

            backButton = findViewById(R.id.imgbtn_back);
            backButton.setOnClickListener(this);

            companyNameLayout = findViewById(R.id.lnr_company_name);
            companyNameLayout.setOnClickListener(this);

            weighingScaleLayout = findViewById(R.id.lnr_weighing_scale);
            weighingScaleLayout.setOnClickListener(this);

            printerLayout = findViewById(R.id.lnr_printer);
            printerLayout.setOnClickListener(this);

            printCountLayout = findViewById(R.id.lnr_print_count);
            printCountLayout.setOnClickListener(this);

            dividerEdit = findViewById(R.id.edt_divider);
            dividerEdit.setText(App.database.getPrintDivider());
            // The listener is added after the first setText, so that call does not trigger a save;
            // the later setText calls below do fire afterTextChanged.
            dividerEdit.addTextChangedListener(this);

            companyNameText = findViewById(R.id.tv_company_name);

            weighingScaleText = findViewById(R.id.tv_weighing_scale);

            printerText = findViewById(R.id.tv_printer);

            printCountText = findViewById(R.id.tv_print_count);

            headerFooterText = findViewById(R.id.tv_header_footer);
            headerFooterText.setOnClickListener(this);

            scaleSettingsText = findViewById(R.id.tv_scale_settings);
            scaleSettingsText.setOnClickListener(this);

            connectSpinner = findViewById(R.id.sp_connect);
            // The spinner position is the value stored as the connection type, so the order of the
            // connection_type array must match the codes that onItemSelected handles.
            connectList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.connection_type)));
            connectAdapter = new UnitSpinnerAdapter(this, R.id.tv_item, connectList);
            connectSpinner.setAdapter(connectAdapter);
            connectSpinner.setOnItemSelectedListener(this);
            // Restoring the selection can fire onItemSelected, which writes the same position back
            // and may call the printer service.
            connectSpinner.setSelection(App.database.getConnectionType());

            unitSpinner = findViewById(R.id.sp_unit);
            unitList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.units)));
            unitAdapter = new UnitSpinnerAdapter(this, R.id.tv_item, unitList);
            unitSpinner.setAdapter(unitAdapter);
            unitSpinner.setOnItemSelectedListener(this);
            // Position 1 is the default when no unit was saved; a restored selection also goes
            // through onItemSelected.
            unitSpinner.setSelection(App.sharedPreferences.getInt(AppConstants.defaultUnitIdKey, 1));

            field1Layout = findViewById(R.id.lnr_field1_title);
            field1Layout.setOnClickListener(SettingsActivity.this);
            field2Layout = findViewById(R.id.lnr_field2_title);
            field2Layout.setOnClickListener(SettingsActivity.this);
            field3Layout = findViewById(R.id.lnr_field3_title);
            field3Layout.setOnClickListener(SettingsActivity.this);

            field1Title = findViewById(R.id.tv_field1_title);
            field2Title = findViewById(R.id.tv_field2_title);
            field3Title = findViewById(R.id.tv_field3_title);

            itemSwitch = findViewById(R.id.sw_item);
            // The switch listeners are set before the stored state is applied, so a change from
            // the default state runs onCheckedChanged and enables or dims the field rows.
            itemSwitch.setOnCheckedChangeListener(SettingsActivity.this);
            customerSwitch = findViewById(R.id.sw_customer);
            customerSwitch.setOnCheckedChangeListener(SettingsActivity.this);

            itemSwitch.setChecked(App.database.getItemDbStatus());
            customerSwitch.setChecked(App.database.getCustomerDbStatus());

            field1Title.setText(App.database.getField1Title());
            field2Title.setText(App.database.getField2Title());
            field3Title.setText(App.database.getField3Title());

            companyNameText.setText(App.sharedPreferences.getString(AppConstants.appTitleKey, getString(R.string.Goldfield_tech)));
            // The name and address are joined with a newline so they show on two lines; the same
            // format is used when a device is picked in onActivityResult.
            weighingScaleText.setText(App.database.getWeighingScaleName() + "\n" + App.database.getWeighingScaleAddress());
            printerText.setText(App.database.getPrinterName() + "\n" + App.database.getPrinterAddress());
            printCountText.setText(App.sharedPreferences.getInt(AppConstants.defaultPrintCountKey, 1) + "");

            // Setting the text here fires afterTextChanged, which writes the same divider back to
            // the database if it is not empty; the hint shows the stored value once the box is
            // cleared.
            dividerEdit.setText(App.database.getPrintDivider());
            dividerEdit.setHint(App.database.getPrintDivider());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Receives the device picked in DeviceListActivity: request code 4 was sent by the
     * weighing-scale row and 5 by the printer row, so the code decides which pair of database
     * fields is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            Logger.logDebug("GFS Printer", "onActivityResult " + resultCode);

            switch (requestCode) {

                case 4:
                    // When DeviceListActivity returns with a device to connect
                    if (resultCode == Activity.RESULT_OK) {
                        // Name and address come from the extras under DeviceListActivity's keys; a
                        // cancelled pick returns without RESULT_OK and leaves the stored device
                        // unchanged.
                        String deviceName = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
                        String deviceAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                        App.database.setWeighingScaleName(deviceName);
                        App.database.setWeighingScaleAddress(deviceAddress);

                        weighingScaleText.setText(deviceName + "\n" + deviceAddress);
                    }
                    break;

                // Same flow as the scale case, but it stores the printer name and address and
                // updates the printer label.
                case 5:
                    // When DeviceListActivity returns with a device to connect
                    if (resultCode == Activity.RESULT_OK) {
                        String deviceName = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
                        String deviceAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                        App.database.setPrinterName(deviceName);
                        App.database.setPrinterAddress(deviceAddress);

                        printerText.setText(deviceName + "\n" + deviceAddress);
                    }
                    break;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the closing transition slides this screen out to the right.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    /**
     * Saves each switch's state and ties the field rows to it: the item switch controls field rows
     * 1 and 2, and the customer switch controls row 3.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView == itemSwitch) {

            App.database.setItemDbStatus(isChecked);

            // A disabled row stops calling onClick, so its title dialog cannot open while the
            // switch is off.
            field1Layout.setEnabled(isChecked);
            field2Layout.setEnabled(isChecked);

            // Alpha 0.5 dims the rows shown as off, and 1 restores them.
            if (isChecked) {
                field1Layout.setAlpha(1f);
                field2Layout.setAlpha(1f);
            } else {
                field1Layout.setAlpha(0.5f);
                field2Layout.setAlpha(0.5f);
            }

        } else if (buttonView == customerSwitch) {

            // Only field row 3 depends on the customer switch.
            App.database.setCustomerDbStatus(isChecked);

            field3Layout.setEnabled(isChecked);

            if (isChecked) {
                field3Layout.setAlpha(1f);

            } else {

                field3Layout.setAlpha(0.5f);
            }
        }
    }

    /**
     * Routes each tap by view id to a dialog, to the device list or to the back action; any
     * exception is caught here so a failed dialog does not close the activity.
     */
    @Override
    public void onClick(View v) {

        try{

            switch (v.getId()) {

                case R.id.imgbtn_back:
                    onBackPressed();
                    break;

                case R.id.lnr_company_name:

                    showCompanyNameDialog(this);
                    break;

                case R.id.lnr_weighing_scale:

                    // Only with location permission does the device list open; the request code 4
                    // tells onActivityResult to store the result as the weighing scale.
                    if (hasLocationPermission()){
                        // Launch the DeviceListActivity to choose a device
                        Intent deviceListIntent = new Intent(this, DeviceListActivity.class);
                        startActivityForResult(deviceListIntent, 4);
                    }
                    else {
                        // Without the permission, this tap only asks for it with request code 1
                        // and does not open the device list.
                        ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                    break;

                case R.id.lnr_printer:

                    if (hasLocationPermission()){
                        // Launch the DeviceListActivity to choose a device
                        Intent deviceListIntent = new Intent(this, DeviceListActivity.class);
                        // Request code 5 makes onActivityResult store the picked device as the
                        // printer.
                        startActivityForResult(deviceListIntent, 5);
                    }
                    else {
                        ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                    break;

                case R.id.lnr_print_count:

                    showPrintCountDialog(this);
                    break;

                case R.id.tv_header_footer:

                    showHeaderFooterDialog(this);
                    break;

                case R.id.tv_scale_settings:

                    showScaleSettingsDialog(this);
                    break;

                case R.id.lnr_field1_title:

                    // Opens the dialog for field 1 with its prompt, the stored title as text and
                    // the home-screen default as hint; rows 2 and 3 below do the same with their
                    // own index and strings.
                    showFieldTitleDialog(this, 1, getString(R.string.enter_field1_title), App.database.getField1Title(), getString(R.string.home_field1_title));
                    break;

                case R.id.lnr_field2_title:

                    showFieldTitleDialog(this, 2, getString(R.string.enter_field2_title), App.database.getField2Title(), getString(R.string.home_field2_title));
                    break;

                case R.id.lnr_field3_title:

                    showFieldTitleDialog(this, 3, getString(R.string.enter_field3_title), App.database.getField3Title(), getString(R.string.home_field3_title));
                    break;

                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The order matters: the SDK is set up first, then the layout is set, then initViews binds
     * views that exist only after setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes the application and AppConstants.hashSeed to SdkInitializer before any view is
        // built.
        SdkInitializer.initialize(this.getApplication(), AppConstants.hashSeed);

        setContentView(R.layout.activity_settings);

        initViews();
    }

    /**
     * Handles both spinners: the unit spinner saves its choice to shared preferences, and the
     * connection spinner saves to the database and updates the running printer service.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        try {
            if (parent == unitSpinner) {

                // The position is stored as the unit id, so initViews can restore the same spinner
                // row on the next visit.
                Editor editor = App.sharedPreferences.edit();
                editor.putInt(AppConstants.defaultUnitIdKey, position);
                // Position 2 stores an empty unit text; every other position stores the visible
                // item text, for example the label at position 1 when that row is chosen.
                if (position==2){

                    editor.putString(AppConstants.defaultUnitKey, "");
                }
                else {
                    editor.putString(AppConstants.defaultUnitKey, unitSpinner.getSelectedItem().toString());
                }

                editor.commit();
            }
            else if (parent == connectSpinner) {

                try {

                    // Saved before the service is touched, so the chosen type is kept even when no
                    // printer service exists yet.
                    App.database.setConnectionType(position);

                    // MainActivity.printerService is read as a static field and can be null; then
                    // only the stored type changes.
                    if (MainActivity.printerService!=null){

                        // Position 1 sets connection mode 1, position 2 sets mode 0, and position
                        // 3 resets the connection; position 0 changes only the stored type.
                        if (position==1){

                            MainActivity.printerService.setConnectionMode(1);
                        }
                        else if (position==2){

                            MainActivity.printerService.setConnectionMode(0);
                        }
                        else if (position==3){

                            MainActivity.printerService.resetConnection();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty; the stored unit and connection type stay as they were when nothing is selected.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Left empty because saving is done in afterTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
