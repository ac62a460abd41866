/*
 * Lets the user choose one Bluetooth device and hands it back to the caller. onCreate fills the
 * paired list from the adapter's bonded set and wires both lists to one click listener. The scan
 * button starts discovery, and the broadcast receiver appends each newly found device to the
 * second list and shows the button again when discovery ends. Each ArrayAdapter has a parallel
 * List<BluetoothDevice>, and every add goes to both, so a row position indexes the device list
 * directly. onDestroy cancels any scan and unregisters the receiver that onCreate registered.
 */
package com.alrelix.developer.gfsprinter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.alrelix.developer.gfsprinter.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices and those found by a scan. A tap on a device returns
 * RESULT_OK with its name and address in EXTRA_DEVICE_NAME and EXTRA_DEVICE_ADDRESS; leaving
 * without a tap returns RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class DeviceListActivity extends Activity {

    /**
     * Keys of the two extras in the result intent; callers read the chosen device with these same
     * keys.
     */
    public static String EXTRA_DEVICE_NAME = "device_name";
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Null when the platform reports no Bluetooth adapter or when setup failed before it was
     * fetched; every use checks for that.
     */
    private BluetoothAdapter bluetoothAdapter;
    private Button scanButton;

    // Each adapter row shows "name\naddress"; the list beside it holds the device of each row.
    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;
    /**
     * The click listener turns a row position into a device through these lists, so adding to an
     * adapter without its list would shift every later pick.
     */
    private final List<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();
    private final List<BluetoothDevice> newDevices = new ArrayList<BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_list);

        // Backing out without a choice answers RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        // Any exception during setup is only printed, which leaves the steps after it undone; the
        // screen still opens, possibly with empty lists.
        try {
            scanButton = findViewById(R.id.button_scan);
            scanButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doDiscovery();
                }
            });

            pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
            newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

            ListView pairedListView = findViewById(R.id.paired_devices);
            pairedListView.setAdapter(pairedDevicesAdapter);
            pairedListView.setOnItemClickListener(deviceClickListener);

            ListView newDevicesListView = findViewById(R.id.new_devices);
            newDevicesListView.setAdapter(newDevicesAdapter);
            newDevicesListView.setOnItemClickListener(deviceClickListener);

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Registered before any scan can start, since discovery only starts from the button;
            // onDestroy unregisters it.
            registerReceiver(receiver, filter);

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Without an adapter the paired list stays empty and the scan button does nothing.
            if (bluetoothAdapter != null) {
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                if (bondedDevices != null) {
                    for (BluetoothDevice device : bondedDevices) {
                        pairedDevices.add(device);
                        pairedDevicesAdapter.add(getDeviceName(device) + "\n" + device.getAddress());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Discovery runs on the adapter, not the activity, so it is stopped here or it would
            // go on after the screen closes.
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Unregistering a receiver that was never registered throws, which happens if onCreate
            // failed before registering; the catch keeps onDestroy going.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Starts looking for devices nearby; each one found arrives as an ACTION_FOUND broadcast. */
    private void doDiscovery() {
        Logger.logDebug("GFS Printer", "doDiscovery()");

        try {
            if (bluetoothAdapter == null) {
                return;
            }

            // Tapping scan during a scan restarts it.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            // The button comes back when the scan finishes.
            scanButton.setVisibility(View.GONE);
            bluetoothAdapter.startDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from getName is treated like a missing name, so the row still gets a label.
     */
    private String getDeviceName(BluetoothDevice device) {
        String name = null;
        try {
            name = device.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A device without a known name is shown by its address.
        return name != null ? name : device.getAddress();
    }

    private final OnItemClickListener deviceClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The adapter of the tapped list decides which device list to index: a tap on row
                // 2 of the scan results reads newDevices.get(2).
                List<BluetoothDevice> devices = parent.getAdapter() == pairedDevicesAdapter ? pairedDevices : newDevices;
                // Guards against a position with no device behind it.
                if (position < 0 || position >= devices.size()) {
                    return;
                }
                BluetoothDevice device = devices.get(position);

                // Connecting is about to start, and discovery would slow it down.
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.cancelDiscovery();
                }

                // The name is taken again from the device rather than parsed out of the row text.
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_NAME, getDeviceName(device));
                intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());

                setResult(Activity.RESULT_OK, intent);
                // finish delivers the result set just above to the activity that started this one.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // The device that was found travels in EXTRA_DEVICE.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Without an address the device could be neither deduplicated nor returned, so
                    // it is ignored.
                    if (device == null || device.getAddress() == null) {
                        return;
                    }

                    // Paired devices are listed already, and a device may be reported more than
                    // once during a scan.
                    for (BluetoothDevice known : pairedDevices) {
                        // Matching is by address: a device already in either list adds no row.
                        if (device.getAddress().equals(known.getAddress())) {
                            return;
                        }
                    }
                    for (BluetoothDevice known : newDevices) {
                        if (device.getAddress().equals(known.getAddress())) {
                            return;
                        }
                    }

                    // The device and its row are added together to keep list and adapter aligned.
                    newDevices.add(device);
                    newDevicesAdapter.add(getDeviceName(device) + "\n" + device.getAddress());
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    scanButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
