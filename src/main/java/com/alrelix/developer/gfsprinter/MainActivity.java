/*
 * Turns Bluetooth scale readings into stored and printed bills. Readings arrive through the
 * service's message handler, are stripped to a number and shown. Add and minus then fold the shown
 * reading into a running count, total weight and amount priced from the rate field. Save and print
 * check the visible fields, store any new product or customer, build a Bill from the totals and
 * insert it as a sale; print then sends that bill to the connection in slot 1 as text and printer
 * commands. onResume reads settings to show or hide the fields and connects the scale in slot 0
 * and the printer in slot 1. The static printerService is created by initService and is stopped
 * and set to null in onDestroy and on a confirmed exit.
 */
package com.alrelix.developer.gfsprinter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.core.SdkInitializer;
import com.alrelix.developer.gfsprinter.adapter.CustomerSpinnerAdapter;
import com.alrelix.developer.gfsprinter.adapter.ProductSpinnerAdapter;
import com.alrelix.developer.gfsprinter.model.Bill;
import com.alrelix.developer.gfsprinter.model.Customer;
import com.alrelix.developer.gfsprinter.model.Product;
import com.alrelix.developer.gfsprinter.printer.PrinterCommands;
import com.alrelix.developer.gfsprinter.util.AppConstants;
import com.alrelix.developer.gfsprinter.util.AppUtils;
import com.alrelix.developer.gfsprinter.util.DbHelper;
import com.alrelix.developer.gfsprinter.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements OnClickListener, TextWatcher, OnMenuItemClickListener {
    private TextView weightText, unitText, titleText, titleLeftText, titleRightText;
    private TextView field1Title, field2Title, field3Title;

    private TextView totalCountView, totalWeightView, totalAmountView;
    /**
     * count and totalWeight are the running tally that add and minus change and clear resets.
     * updateTotals only shows them, so any change to them should be followed by a call to it.
     */
    private int count = 0;
    private double totalWeight = 0;

    private Button tareButton, modeButton, memoryAddButton, memoryRecallButton, saveButton, printButton;
    private ImageButton addButton, minusButton, clearButton, moreButton;
    private LinearLayout field1Layout, field2Layout, field3Layout, totalAmountLayout;
    private AutoCompleteTextView field1Input, field2Input, field3Input;

    private ProductSpinnerAdapter productAdapter;
    private CustomerSpinnerAdapter customerAdapter;

    /**
     * Both start as empty objects, so saveBill can read an id and name even when nothing was
     * picked from a dropdown. Clear puts fresh empty objects back.
     */
    private Product selectedProduct = new Product();
    private Customer selectedCustomer = new Customer();

    /**
     * Comma-joined names of the connected devices, rebuilt by updateConnectionStatus. The
     * connected-state branch of the handler appends whatever value was built last.
     */
    private String connectedDevices = null;
    /**
     * Static, so it outlives a single activity instance. onDestroy and the exit dialog stop it and
     * set it to null, and onResume then makes a new one through initService.
     */
    public static BluetoothPrinterService printerService = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Created together with the service in initService. sendBytes and sendText empty it after
     * every write, so it has to exist before anything is sent.
     */
    private StringBuffer outputBuffer;

    private DbHelper database;
    /**
     * Width of the tare button, measured after its first layout pass. onConfigurationChanged uses
     * it as both width and height of the four scale buttons, and it stays 0 until that layout has
     * run.
     */
    private int buttonWidth = 0;
    /**
     * Radio buttons of the color dialog. They are looked up again each time the dialog opens, and
     * onClick compares the clicked view with them.
     */
    private RadioButton rbRed, rbBlue, rbGreen, rbYellow, rbWhite;
    /**
     * Time of the bill being saved. saveBill sets it and printBill reads it, so printing only
     * works after a save has set it.
     */
    private Date date;
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The SDK is initialized with the application and a seed from AppConstants before the
        // superclass onCreate runs.
        SdkInitializer.initialize(getApplication(), AppConstants.hashSeed);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Failures here are only printed, so the screen stays open with whatever views were bound
        // before the exception.
        try {
            database = new DbHelper(this);

            bindViews();

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Without a Bluetooth adapter the screen closes. finish only schedules that, and
            // onCreate ends right after anyway.
            if (bluetoothAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view, wires the listeners, attaches the product and customer autocomplete and
     * restores the saved color. It must run after setContentView, because findViewById reads the
     * inflated layout.
     */
    public void bindViews() {
        try {
            titleLeftText = findViewById(R.id.title_left_text);
            titleLeftText.setText(R.string.app_name);

            titleRightText = findViewById(R.id.title_right_text);

            moreButton = findViewById(R.id.imgbtn_more);
            moreButton.setOnClickListener(this);

            weightText = findViewById(R.id.tv_weight);
            unitText = findViewById(R.id.tv_unit);
            titleText = findViewById(R.id.tv_title);
            addButton = findViewById(R.id.imgbtn_add);
            minusButton = findViewById(R.id.imgbtn_minus);
            clearButton = findViewById(R.id.imgbtn_clear);

            addButton.setOnClickListener(this);
            minusButton.setOnClickListener(this);
            clearButton.setOnClickListener(this);

            field1Layout = findViewById(R.id.lnr_field1);
            field2Layout = findViewById(R.id.lnr_field2);
            field3Layout = findViewById(R.id.lnr_field3);
            totalAmountLayout = findViewById(R.id.lnr_total_amount);

            field1Title = findViewById(R.id.tv_field1_title);
            field2Title = findViewById(R.id.tv_field2_title);
            field3Title = findViewById(R.id.tv_field3_title);

            totalCountView = findViewById(R.id.tv_total_count);
            totalWeightView = findViewById(R.id.tv_total_weight);
            totalAmountView = findViewById(R.id.tv_total_amount);

            field1Input = findViewById(R.id.actv_field1);
            field2Input = findViewById(R.id.actv_field2);
            field3Input = findViewById(R.id.actv_field3);

            // Shows zero totals as soon as the total views are bound. updateTotals also reads
            // field2Input, so the call has to come after that field is looked up.
            updateTotals();

            productAdapter = new ProductSpinnerAdapter(this);
            field1Input.setAdapter(productAdapter);
            // A threshold of 1 makes suggestions appear after the first typed character.
            field1Input.setThreshold(1);
            field1Input.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    // Picking a suggestion stores that product and copies its stored price into
                    // the rate field. That edit fires afterTextChanged, which refreshes the
                    // amount.
                    selectedProduct = productAdapter.getProduct(i);
                    field2Input.setText("" + selectedProduct.getPrice());
                }
            });

            // Every edit of the rate field recomputes the amount through afterTextChanged.
            field2Input.addTextChangedListener(this);

            customerAdapter = new CustomerSpinnerAdapter(this);
            field3Input.setAdapter(customerAdapter);
            field3Input.setThreshold(1);
            field3Input.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    // Only a picked suggestion sets the customer here. A name typed without
                    // picking is matched or created in saveBill.
                    selectedCustomer = customerAdapter.getCustomer(i);
                }
            });

            tareButton = findViewById(R.id.btn_tare);
            modeButton = findViewById(R.id.btn_mode);
            memoryAddButton = findViewById(R.id.btn_m);
            memoryRecallButton = findViewById(R.id.btn_mr);
            saveButton = findViewById(R.id.btn_save);
            printButton = findViewById(R.id.btn_print);

            tareButton.setOnClickListener(this);
            modeButton.setOnClickListener(this);
            memoryAddButton.setOnClickListener(this);
            memoryRecallButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);
            printButton.setOnClickListener(this);

            // Waits for the first layout pass, reads the measured width once and removes itself,
            // so later layouts do not change buttonWidth.
            tareButton.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    tareButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    buttonWidth = tareButton.getMeasuredWidth();
                }
            });

            // Restores the saved color code, 1 (red) by default. applyColor ignores any code
            // outside 1 to 5.
            applyColor(App.sharedPreferences.getInt(AppConstants.defaultColorKey, 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one copy of a bill to slot 1: a centered header, a left-aligned block of label and
     * value rows, a separator and an optional centered footer, then a printer reset. It reads the
     * date field set by saveBill, so it must only follow a save.
     */
    private void printBill(int id, final Bill bill) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            String formattedDate = dateFormat.format(date);
            String formattedTime = timeFormat.format(date);
            String divider = App.database.getPrintDivider();
            String separator = "";
            // The separator is the stored divider repeated 32 times. With a one-character divider
            // that makes a 32-character line, the same width as the rows below.
            int len = 32;
            for (int i = 0; i < len; i++) {
                separator += divider;
            }
            String organizationName, address, footer;
            // Header, sub-header and footer come from preferences, with fixed defaults when they
            // are not set.
            organizationName = App.sharedPreferences.getString(AppConstants.defaultHeaderKey, "SAMPLE TRADERS");
            address = App.sharedPreferences.getString(AppConstants.defaultSubHeaderKey, "MAIN STREET");
            footer = App.sharedPreferences.getString(AppConstants.defaultFooterKey, "THANKS VISIT AGAIN");

            // The printer is initialized before the header and again after the footer, so each
            // copy starts and ends from a reset state.
            sendBytes(PrinterCommands.initPrinter(), 1);
            sendBytes(PrinterCommands.selectAlignment(1), 1);
            sendBytes(PrinterCommands.formatText(organizationName + "\r\n", 0, 1, 0, 0, 0), 1);
            // An empty sub-header, and below it an empty footer, is left out rather than printed
            // as a blank line.
            if (!address.equals("")) {
                sendBytes(PrinterCommands.formatText(address + "\r\n", 0, 0, 0, 0, 0), 1);
            }
            sendBytes(PrinterCommands.formatText(separator + "\r\n", 0, 0, 0, 0, 0), 1);
            sendBytes(PrinterCommands.selectAlignment(0), 1);
            // Each row is a space, the label left-justified to 8, a colon and space, and the value
            // left-justified to 21, which is 32 characters. Java padding never truncates, so a
            // longer value runs past that width. Example: id 17 gives " BILL NO : 17" padded with
            // spaces to 32.
            sendText(String.format(" %-8s: %-21s", "BILL NO", id) + "\r\n", 1);
            sendText(String.format(" %-8s: %-21s", "DATE", formattedDate + " " + formattedTime) + "\r\n", 1);

            sendText(String.format(" %-8s: %-21s", "PRODUCT", bill.getItemName()) + "\r\n", 1);
            sendText(String.format(" %-8s: %-21s", "RATE", bill.getPrice()) + "\r\n", 1);

            sendText(String.format(" %-8s: %-21s", "CUSTOMER", bill.getCustomerName()) + "\r\n", 1);
            sendText(String.format(" %-8s: %-21s", "COUNT", "" + bill.getItemCount()) + "\r\n", 1);
            // The weight is printed with the unit from preferences, falling back to the second
            // entry of the units array, the same default saveBill uses.
            sendText(String.format(" %-8s: %-21s", "WEIGHT", bill.getWeight() + " " + App.sharedPreferences.getString(AppConstants.defaultUnitKey, getResources().getStringArray(R.array.units)[1])) + "\r\n", 1);
            // The amount is printed with two decimals, matching the rounding used when it was
            // stored.
            sendText(String.format(" %-8s: %-21s", "AMOUNT", AppUtils.formatDecimal(2, bill.getAmount())) + "\r\n", 1);

            sendText(separator + "\r\n", 1);
            if (!footer.equals("")) {
                sendBytes(PrinterCommands.selectAlignment(1), 1);
                sendText(footer + "\r\n", 1);
            }
            // Adds blank lines after the footer before the final reset.
            sendText("\n" + "\r\n", 1);
            sendBytes(PrinterCommands.initPrinter(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the device by address and asks the service to connect it into the given slot.
     * Throughout this class slot 0 is used for the weighing scale and slot 1 for the printer.
     */
    private void connectDevice(String deviceAddress, int devicePosition) {
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            printerService.connect(device, devicePosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes raw command bytes to a slot if it is connected; otherwise it shows a short toast. A
     * null array is skipped without a toast.
     */
    private void sendBytes(byte[] message, int devicePosition) {
        try {
            if (printerService.isConnected(devicePosition)) {
                Logger.logError("", "devicePosition : " + devicePosition);
                Logger.logError("sendCommand", "bytes : " + message);
                if (message != null) {
                    // The buffer is cleared after each successful write, so it never holds more
                    // than the most recent send.
                    printerService.write(message, devicePosition);
                    outputBuffer.setLength(0);
                }
            } else {
                Toast.makeText(this, "not_connected", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like sendBytes for text, encoding it with String.getBytes and the platform default
     * charset. An empty string sends nothing.
     */
    private void sendText(String message, int devicePosition) {
        try {
            if (printerService.isConnected(devicePosition)) {
                Logger.logError("", "devicePosition : " + devicePosition);
                Logger.logError("sendMessage", "message : " + message);
                if (message.length() > 0) {
                    byte[] send = message.getBytes();
                    printerService.write(send, devicePosition);
                    outputBuffer.setLength(0);
                }
            } else {
                Toast.makeText(this, "not connected", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the visible fields, resolves or creates the product and customer, builds a Bill from
     * the totals and inserts it as a sale. When shouldPrint is set and slot 1 is connected, it
     * then prints the configured number of copies. It returns after marking the first invalid
     * field, before anything is stored.
     */
    private void saveBill(final boolean shouldPrint) {
        try {
            // One Date serves as the stored time stamp of the customer, product and bill, and
            // printBill prints it too.
            date = new Date();
            String formattedTime = dateTimeFormat.format(date);

            // Product and rate are required only when the item database option is on, and the
            // customer only when the customer option is on.
            if (App.database.getItemDbStatus()) {
                if (field1Input.getText().toString().equals("")) {
                    field1Input.setError("Please enter " + field1Input.getHint());
                    return;
                }

                // The rate must parse to a non-zero number. Empty text and a lone point are
                // checked first, so they get a field error instead of a parse exception.
                if (field2Input.getText().toString().equals("") || field2Input.getText().toString().equals(".") || Double.parseDouble(field2Input.getText().toString()) == 0) {
                    field2Input.setError("Please enter " + field2Input.getHint());
                    return;
                }
            }

            if (App.database.getCustomerDbStatus()) {
                if (field3Input.getText().toString().equals("")) {
                    field3Input.setError("Please enter " + field3Input.getHint());
                    return;
                }

                // A name not yet stored becomes a new customer with an empty number and the save
                // time. The id returned by the insert is narrowed to int and kept on the selected
                // customer.
                if (!database.customerExists(field3Input.getText().toString())) {
                    selectedCustomer = new Customer();
                    selectedCustomer.setCustomerName(field3Input.getText().toString());
                    selectedCustomer.setCustomerNumber("");
                    selectedCustomer.setDate(formattedTime);
                    long customerId = database.insertCustomer(selectedCustomer);
                    selectedCustomer.setCustomerId((int) customerId);
                } else if (!field3Input.getText().toString().equals(selectedCustomer.getCustomerName())) {
                    // A stored name typed without picking it from the dropdown takes that customer.
                    for (Customer customer : database.searchCustomers(field3Input.getText().toString())) {
                        // Only an exact name match is taken. If several search results match
                        // exactly, the last one wins.
                        if (customer.getCustomerName().equals(field3Input.getText().toString())) {
                            selectedCustomer = customer;
                        }
                    }
                }
            }

            if (App.database.getItemDbStatus()) {
                // A product name not yet stored is saved with the typed rate and becomes the
                // selected product. A stored name typed without picking it from the dropdown takes
                // that stored product.
                if (!database.itemExists(field1Input.getText().toString())) {
                    selectedProduct = new Product();
                    selectedProduct.setItemName(field1Input.getText().toString());
                    // A new product's stored price is the typed rate, which the check above has
                    // already required to be non-zero.
                    selectedProduct.setPrice(Double.parseDouble(field2Input.getText().toString()));
                    selectedProduct.setDate(formattedTime);
                    long productId = database.insertItem(selectedProduct);
                    selectedProduct.setItemId((int) productId);
                } else if (!field1Input.getText().toString().equals(selectedProduct.getItemName())) {
                    // The same exact-match rule as for customers applies, with the last exact
                    // match winning.
                    for (Product product : database.searchItems(field1Input.getText().toString())) {
                        if (product.getItemName().equals(field1Input.getText().toString())) {
                            selectedProduct = product;
                        }
                    }
                }
            }

            final Bill bill = new Bill();
            // The user id is 1 when logged in and 0 otherwise.
            bill.setUserId(!App.database.isLoggedIn() ? 0 : 1);
            // With no added readings (total weight 0) the bill stores the live reading as text;
            // otherwise it stores the accumulated total. Example: total "0.000" and display
            // "001.250" store "001.250".
            bill.setWeight(Double.parseDouble(totalWeightView.getText().toString()) == 0 ? weightText.getText().toString() : totalWeightView.getText().toString());
            bill.setDate(formattedTime);
            // Unit id and unit name use the same defaults as onResume and printBill: id 1 and the
            // second entry of the units array.
            bill.setUnitId(App.sharedPreferences.getInt(AppConstants.defaultUnitIdKey, 1));
            bill.setUnit(App.sharedPreferences.getString(AppConstants.defaultUnitKey, getResources().getStringArray(R.array.units)[1]));

            // When the item option is off, selectedProduct is usually the empty Product from the
            // last clear, so the bill gets that object's id and name.
            bill.setItemId(selectedProduct.getItemId());
            bill.setItemName(selectedProduct.getItemName());
            // The rate the amount is worked out with, which may differ from the stored one.
            bill.setPrice(App.database.getItemDbStatus() ? Double.parseDouble(field2Input.getText().toString()) : selectedProduct.getPrice());

            // Customer fields come from selectedCustomer, which is the empty Customer from the
            // last clear when the customer option is off.
            bill.setCustomerId(selectedCustomer.getCustomerId());
            bill.setCustomerName(selectedCustomer.getCustomerName());
            bill.setCustomerNumber(selectedCustomer.getCustomerNumber());
            // The amount is parsed back from the displayed total, so the bill stores the value
            // already rounded to two places. A single weighing saved without add is charged at
            // the rate for the live reading, rounded the same way.
            bill.setAmount(Double.parseDouble(totalWeightView.getText().toString()) == 0
                    ? Double.parseDouble(AppUtils.formatDecimal(2, bill.getPrice() * Double.parseDouble(bill.getWeight()) + 0.00001))
                    : Double.parseDouble(totalAmountView.getText().toString()));
            // Count is add presses minus minus presses. A single weighing saved without add has
            // count 0.
            bill.setItemCount(count);

            // The insert result is used as the bill number. Only values above -1 count as success.
            final long id = database.insertSale(bill);
            Logger.logError("STATE_CONNECTED", " id: " + id + ", " + weightText.getText().toString() + ", " + date);

            if (id > -1) {
                AppUtils.showToastDelayed(this, "Record added Successfully.", 1000);
                // The form is cleared before printing, which is why the bill and id are captured
                // as finals instead of being read back from the fields.
                clearButton.performClick();
                if (shouldPrint) {
                    // Printing needs connection type 0 or 2, a stored printer address and a
                    // connected slot 1. With type 1 a print request ends quietly after the save.
                    if ((App.database.getConnectionType() == 0 || App.database.getConnectionType() == 2)) {
                        if (!App.database.getPrinterAddress().equals("") && printerService.isConnected(1)) {
                            // Copies come from preferences, 1 by default, and every copy prints
                            // the same bill and id.
                            final int copies = App.sharedPreferences.getInt(AppConstants.defaultPrintCountKey, 1);

                            final ProgressDialog progressDialog = new ProgressDialog(this);
                            progressDialog.setMessage(getString(R.string.please_wait));
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // Posting with a 100 ms delay returns control to the main loop first,
                            // so the non-cancelable dialog can be drawn. The copies are then
                            // written on the main thread and the dialog is closed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < copies; i++) {
                                        printBill((int) id, bill);
                                    }
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }, 100);
                        } else {
                            AppUtils.showMessageDialog(this, getString(R.string.app_name), getString(R.string.printer_not_connected));
                        }
                    }
                }
            } else {
                AppUtils.showToastDelayed(this, getString(R.string.something_went_wrong), 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps color codes 1 to 5 to red, blue, green, yellow and white for the weight and unit text.
     * Any other code leaves both colors as they are.
     */
    private void applyColor(int color) {
        switch (color) {
            case 1:
                try {
                    weightText.setTextColor(getResources().getColor(R.color.red));
                    unitText.setTextColor(getResources().getColor(R.color.red));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                try {
                    weightText.setTextColor(getResources().getColor(R.color.blue));
                    unitText.setTextColor(getResources().getColor(R.color.blue));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                try {
                    weightText.setTextColor(getResources().getColor(R.color.green));
                    unitText.setTextColor(getResources().getColor(R.color.green));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 4:
                try {
                    weightText.setTextColor(getResources().getColor(R.color.yellow));
                    unitText.setTextColor(getResources().getColor(R.color.yellow));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 5:
                try {
                    weightText.setTextColor(getResources().getColor(R.color.white));
                    unitText.setTextColor(getResources().getColor(R.color.white));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Creates the service with messageHandler as its callback, plus the buffer the send methods
     * clear. Both must exist before any connect or send.
     */
    private void initService() {
        try {
            printerService = new BluetoothPrinterService(this, messageHandler);
            outputBuffer = new StringBuffer("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds connectedDevices from the non-null names the service reports, joined with commas,
     * and shows either the not-connected text or "connected to" plus that list. Example: names
     * [Scale, null, Printer] give "Scale,Printer". With no service the string stays empty and the
     * title reads not connected.
     */
    private void updateConnectionStatus() {
        try {
            connectedDevices = "";

            if (printerService != null) {
                for (String deviceName : printerService.getDeviceNames()) {
                    if (deviceName != null) {
                        connectedDevices += deviceName + ",";
                    }
                }

                // Removes the comma left after the last name.
                if (connectedDevices != null && connectedDevices.length() > 0 && connectedDevices.charAt(connectedDevices.length() - 1) == ',') {
                    connectedDevices = connectedDevices.substring(0, connectedDevices.length() - 1);
                }
            }

            if (connectedDevices.equals("")) {
                titleRightText.setText(getString(R.string.not_connected));
            } else {
                titleRightText.setText("connected to ");
                titleRightText.append(connectedDevices);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the count, the total weight to three decimals and the amount to two, where amount is
     * rate times total weight. Adding 0.00001 before formatting lifts values held just below a
     * decimal boundary. Example: rate 50 and total 1.235 give 61.75, shown as "61.75".
     */
    private void updateTotals() {
        totalCountView.setText("" + count);
        totalWeightView.setText(AppUtils.formatDecimal(3, totalWeight + 0.00001));

        double amount = 0, rate = 0;

        // An empty rate or a lone point counts as 0, so the amount shows 0.00.
        if (!field2Input.getText().toString().equals("") && !field2Input.getText().toString().equals(".")) {
            rate = Double.parseDouble(field2Input.getText().toString());
        }

        amount = rate * totalWeight;
        totalAmountView.setText(AppUtils.formatDecimal(2, amount + 0.00001));
    }

    /**
     * Opens a non-cancelable, untitled dialog at 90% of the screen width with five color radio
     * buttons and checks the saved one. OK applies and saves the checked color; cancel closes
     * without changes. The radio buttons report to this activity's onClick, which unchecks the
     * other four.
     */
    public void showColorDialog(final Activity activity) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_colors);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            LayoutParams params = window.getAttributes();
            params.width = (int) (AppUtils.getDisplayMetrics(activity).widthPixels * 0.9);
            params.height = LayoutParams.WRAP_CONTENT;

            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_cancel);
            Button okButton = dialog.findViewById(R.id.btn_ok);

            rbRed = dialog.findViewById(R.id.rb_red);
            rbBlue = dialog.findViewById(R.id.rb_blue);
            rbGreen = dialog.findViewById(R.id.rb_green);
            rbYellow = dialog.findViewById(R.id.rb_yellow);
            rbWhite = dialog.findViewById(R.id.rb_white);

            rbRed.setOnClickListener(this);
            rbBlue.setOnClickListener(this);
            rbGreen.setOnClickListener(this);
            rbYellow.setOnClickListener(this);
            rbWhite.setOnClickListener(this);

            int color = App.sharedPreferences.getInt(AppConstants.defaultColorKey, 1);
            switch (color) {
                case 1:
                    rbRed.setChecked(true);
                    break;
                case 2:
                    rbBlue.setChecked(true);
                    break;
                case 3:
                    rbGreen.setChecked(true);
                    break;
                case 4:
                    rbYellow.setChecked(true);
                    break;
                case 5:
                    rbWhite.setChecked(true);
                    break;
            }

            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If none is checked, color 0 is saved, and applyColor ignores it on the next
                    // start.
                    int color = 0;

                    if (rbRed.isChecked()) {
                        weightText.setTextColor(getResources().getColor(R.color.red));
                        unitText.setTextColor(getResources().getColor(R.color.red));
                        color = 1;
                    } else if (rbBlue.isChecked()) {
                        weightText.setTextColor(getResources().getColor(R.color.blue));
                        unitText.setTextColor(getResources().getColor(R.color.blue));
                        color = 2;
                    } else if (rbGreen.isChecked()) {
                        weightText.setTextColor(getResources().getColor(R.color.green));
                        unitText.setTextColor(getResources().getColor(R.color.green));
                        color = 3;
                    } else if (rbYellow.isChecked()) {
                        weightText.setTextColor(getResources().getColor(R.color.yellow));
                        unitText.setTextColor(getResources().getColor(R.color.yellow));
                        color = 4;
                    } else if (rbWhite.isChecked()) {
                        weightText.setTextColor(getResources().getColor(R.color.white));
                        unitText.setTextColor(getResources().getColor(R.color.white));
                        color = 5;
                    }

                    // commit writes the preference synchronously before the dialog closes.
                    App.sharedPreferences.edit().putInt(AppConstants.defaultColorKey, color).commit();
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only non-empty text refreshes the totals. Clearing the rate field leaves the last amount on
     * screen until the next add, minus or rate entry.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            updateTotals();
        }
    }

    /**
     * Each of these openers starts its screen with the same enter-from-right and exit-to-left
     * transition.
     */
    public void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    public void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    public void openProducts() {
        startActivity(new Intent(this, Products_Activity.class));
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    public void openCustomers() {
        startActivity(new Intent(this, Customers_Activity.class));
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    public void openReports() {
        startActivity(new Intent(this, Reports_Activity.class));
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    public void openContactUs() {
        startActivity(new Intent(this, ContactUsActivity.class));
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    /**
     * Handles the service's messages on the main thread. State changes update the title and chain
     * the second connection, read messages turn scale bytes into the shown weight, and codes 4 and
     * 5 refresh the connection status, with 4 also showing a toast of the device list.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // connection state changed, arg1 holds the new state
                    case 1:
                        Logger.logInfo("GFS Printer", "MESSAGE_STATE_CHANGE: " + msg.arg1);

                        switch (msg.arg1) {
                            // connected
                            case 3:
                                titleRightText.setText("connected to ");
                                titleRightText.append(connectedDevices);

                                // After the scale connects, the printer is connected next if the
                                // type allows it and slot 1 is not connected yet. After the
                                // printer connects, the weight display is reset and the scale is
                                // connected next. Posting defers each connect until this message
                                // has been handled.
                                if (((BluetoothDevice) msg.obj).getAddress().equals(App.database.getWeighingScaleAddress())) {
                                    if (App.database.getConnectionType() == 0 || App.database.getConnectionType() == 2) {
                                        if (!App.database.getPrinterAddress().equals("") && !printerService.isConnected(1)) {
                                            new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    connectDevice(App.database.getPrinterAddress(), 1);
                                                }
                                            });
                                        }
                                    }
                                } else if (((BluetoothDevice) msg.obj).getAddress().equals(App.database.getPrinterAddress())) {
                                    weightText.setText("000.000");

                                    if (App.database.getConnectionType() == 0 || App.database.getConnectionType() == 1) {
                                        if (!App.database.getWeighingScaleAddress().equals("") && !printerService.isConnected(0)) {
                                            new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    connectDevice(App.database.getWeighingScaleAddress(), 0);
                                                }
                                            });
                                        }
                                    }
                                }
                                break;

                            // connecting
                            case 2:
                                titleRightText.setText("connecting...");
                                break;

                            // Both remaining states rebuild the title from the names the service
                            // currently reports.
                            case 1:
                            case 0:
                                updateConnectionStatus();
                                break;
                        }
                        break;

                    // data read from the scale, arg1 holds the byte count
                    case 2:
                        final byte[] readBuf = (byte[]) msg.obj;
                        // arg1 limits the decoded bytes to those read in this message, since the
                        // buffer can be longer.
                        final String text = new String(readBuf, 0, msg.arg1);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Removes control characters, whitespace and everything except
                                // digits, points and signs, then reformats with three integer and
                                // three fraction digits. Example: " 12.500 kg" followed by a line
                                // break becomes "12.500" before parsing. If parsing fails, the
                                // stripped text is shown as it is.
                                String w = text.replaceAll("\\p{C}", "")
                                        .replaceAll("\\s+", "")
                                        .replaceAll("[^\\d.+-]", "");

                                try {
                                    double weight = Double.parseDouble(w);
                                    w = AppUtils.formatFixed(3, 3, weight);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Add and minus parse this text, so whatever is shown here is what
                                // gets totaled.
                                weightText.setText(w);
                            }
                        });
                        break;

                    case 4:
                        updateConnectionStatus();
                        Toast.makeText(getApplicationContext(), "Connected to " + connectedDevices, Toast.LENGTH_SHORT).show();
                        break;

                    case 5:
                        updateConnectionStatus();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void showPopup(View v) {
        try {
            // Builds the more menu each time it opens, so visibility follows the current database
            // options.
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.more_menu, popup.getMenu());

            MenuItem productsItem = popup.getMenu().findItem(R.id.products);
            MenuItem customersItem = popup.getMenu().findItem(R.id.customers);

            // Products and customers entries appear only while their database options are on.
            if (App.database.getItemDbStatus()) {
                productsItem.setVisible(true);
            } else {
                productsItem.setVisible(false);
            }

            if (App.database.getCustomerDbStatus()) {
                customersItem.setVisible(true);
            } else {
                customersItem.setVisible(false);
            }

            popup.setOnMenuItemClickListener(this);
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_settings:
                    openSettings();
                    break;

                case R.id.products:
                    openProducts();
                    break;

                case R.id.customers:
                    openCustomers();
                    break;

                case R.id.report:
                    openReports();
                    break;

                case R.id.reconnect:
                    onResume();
                    break;

                case R.id.help:
                    openHelp();
                    break;

                case R.id.contact_us:
                    openContactUs();
                    break;

                case R.id.change_color:
                    showColorDialog(this);
                    break;

                default:
                    return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 2 connects the picked device into slot 0. Request 3 creates the service once
        // Bluetooth was enabled, and otherwise closes the screen.
        Logger.logDebug("GFS Printer", "onActivityResult " + resultCode);

        switch (requestCode) {
            // device picked from the device list
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                        connectDevice(address, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            // request to enable Bluetooth
            case 3:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        initService();
                    } else {
                        Logger.logDebug("GFS Printer", "BT not enabled");
                        Toast.makeText(this, "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation. Yes goes to the home screen, stops and clears the shared service,
        // turns Bluetooth off and finishes; no does nothing.
        AppUtils.showConfirmDialog(this, getString(R.string.exit), getString(R.string.exit_confirmation), getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    if (printerService != null) {
                        printerService.stop();
                        printerService = null;
                    }

                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.disable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
            }
        }, getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        try {
            if (view == addButton) {
                totalWeight = totalWeight + Double.parseDouble(weightText.getText().toString());
                count++;
                Logger.logError("" + totalWeight);
                updateTotals();
            } else if (view == minusButton) {
                if (count > 0) {
                    totalWeight = totalWeight - Double.parseDouble(weightText.getText().toString());
                    count--;
                }
                Logger.logError("" + totalWeight);
                updateTotals();
            } else if (view == clearButton) {
                // Clear sets the totals directly instead of calling updateTotals. Emptying
                // field2Input fires afterTextChanged with empty text, which skips the refresh.
                field1Input.setText("");
                field2Input.setText("");
                field3Input.setText("");
                totalCountView.setText("0");
                totalWeightView.setText("0.000");
                totalAmountView.setText("0.00");
                count = 0;
                totalWeight = 0.0;
                selectedProduct = new Product();
                selectedCustomer = new Customer();
            } else if (view == tareButton) {
                // The scale buttons send one-character commands to slot 0.
                sendText("T", 0);
            } else if (view == modeButton) {
                sendText("M", 0);
            } else if (view == memoryAddButton) {
                sendText("+", 0);
            } else if (view == memoryRecallButton) {
                sendText("R", 0);
            } else if (view == saveButton) {
                // without activation only 30 bills can be stored
                if ((!App.database.isLoggedIn()) && database.countUnassignedSales() >= 30) {
                    AppUtils.showMessageDialog(this, getString(R.string.app_name), getString(R.string.max_print_limit));
                } else {
                    saveBill(false);
                }
            } else if (view == printButton) {
                // Print is held to the same 30-bill limit as save when not logged in, and shows
                // the same message.
                if ((!App.database.isLoggedIn()) && database.countUnassignedSales() >= 30) {
                    AppUtils.showMessageDialog(this, getString(R.string.app_name), getString(R.string.max_print_limit));
                } else {
                    saveBill(true);
                }
            } else if (view == rbRed) {
                // Together the five radio buttons act as one group: checking one unchecks the
                // other four.
                if (rbRed.isChecked()) {
                    rbBlue.setChecked(false);
                    rbGreen.setChecked(false);
                    rbYellow.setChecked(false);
                    rbWhite.setChecked(false);
                }
            } else if (view == rbBlue) {
                if (rbBlue.isChecked()) {
                    rbRed.setChecked(false);
                    rbGreen.setChecked(false);
                    rbYellow.setChecked(false);
                    rbWhite.setChecked(false);
                }
            } else if (view == rbGreen) {
                if (rbGreen.isChecked()) {
                    rbRed.setChecked(false);
                    rbBlue.setChecked(false);
                    rbYellow.setChecked(false);
                    rbWhite.setChecked(false);
                }
            } else if (view == rbYellow) {
                if (rbYellow.isChecked()) {
                    rbRed.setChecked(false);
                    rbBlue.setChecked(false);
                    rbGreen.setChecked(false);
                    rbWhite.setChecked(false);
                }
            } else if (view == rbWhite) {
                if (rbWhite.isChecked()) {
                    rbRed.setChecked(false);
                    rbBlue.setChecked(false);
                    rbGreen.setChecked(false);
                    rbYellow.setChecked(false);
                }
            } else if (view == moreButton) {
                showPopup(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // Makes the four scale buttons square at the width measured after the first layout,
            // with margins from the dimension resource. If that measurement has not happened yet,
            // they get size 0.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonWidth);
            int margin = getResources().getDimensionPixelSize(R.dimen.marging_padding_5dp);
            params.setMargins(margin, margin, margin, margin);

            tareButton.setLayoutParams(params);
            modeButton.setLayoutParams(params);
            memoryAddButton.setLayoutParams(params);
            memoryRecallButton.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (printerService != null) {
            printerService.stop();
            printerService = null;
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }

        Logger.logError("GFS Printer", "--- ON DESTROY ---");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        try {
            titleText.setText(App.sharedPreferences.getString(AppConstants.appTitleKey, getString(R.string.Goldfield_tech)));

            // Unit id 1 shows kg and 0 shows gm; any other id leaves the label empty.
            if (App.sharedPreferences.getInt(AppConstants.defaultUnitIdKey, 1) == 1) {
                unitText.setText(getString(R.string.kg));
            } else if (App.sharedPreferences.getInt(AppConstants.defaultUnitIdKey, 1) == 0) {
                unitText.setText(getString(R.string.gm));
            } else {
                unitText.setText("");
            }

            if (App.database.getItemDbStatus()) {
                field1Layout.setVisibility(View.VISIBLE);
                field2Layout.setVisibility(View.VISIBLE);
                totalAmountLayout.setVisibility(View.VISIBLE);

                field1Title.setText(App.database.getField1Title());
                field2Title.setText(App.database.getField2Title());
            } else {
                field1Layout.setVisibility(View.GONE);
                field2Layout.setVisibility(View.GONE);
                totalAmountLayout.setVisibility(View.GONE);
            }

            if (App.database.getCustomerDbStatus()) {
                field3Layout.setVisibility(View.VISIBLE);
                field3Title.setText(App.database.getField3Title());
            } else {
                field3Layout.setVisibility(View.GONE);
            }

            Logger.logError("GFS Printer", "+ ON RESUME +");
            // On first launch the help screen opens instead of Bluetooth being switched on.
            if (AppUtils.checkFirstTimeLaunch(this)) {
                openHelp();
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    // enable() returns before the adapter is on, so isEnabled below may still be
                    // false and the connections then wait for a later resume.
                    bluetoothAdapter.enable();
                }
            }

            if (bluetoothAdapter != null) {
                if (printerService == null) {
                    initService();
                }

                if (printerService != null) {
                    // service is idle, start it
                    if (printerService.getState() == 0) {
                        printerService.start();
                    }
                }

                if (bluetoothAdapter.isEnabled()) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Type 0 connects both devices, type 1 only the scale and type 2
                                // only the printer, each only when an address is stored and the
                                // slot is not already connected.
                                if (App.database.getConnectionType() == 0 || App.database.getConnectionType() == 1) {
                                    if (!App.database.getWeighingScaleAddress().equals("") && !printerService.isConnected(0)) {
                                        connectDevice(App.database.getWeighingScaleAddress(), 0);
                                    }
                                }

                                if (App.database.getConnectionType() == 0 || App.database.getConnectionType() == 2) {
                                    if (!App.database.getPrinterAddress().equals("") && !printerService.isConnected(1)) {
                                        connectDevice(App.database.getPrinterAddress(), 1);
                                    }
                                }

                                updateConnectionStatus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(new Intent(this, DeviceListActivity.class), 2);
                    } else {
                        Toast.makeText(this, "Permission denied to find device", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

}
