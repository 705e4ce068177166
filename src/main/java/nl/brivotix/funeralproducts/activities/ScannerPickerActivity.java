/*
 * Fills a list with the device's paired Bluetooth devices, one row per device showing its name
 * above its address. A tap ends the screen with RESULT_OK and the tapped device's address under
 * EXTRA_DEVICE_ADDRESS. The row texts and mDevices are filled in the same loop, so a list position
 * indexes mDevices directly.
 */
package nl.brivotix.funeralproducts.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.brivotix.funeralproducts.R;

/**
 * Lists the paired Bluetooth devices; a tap returns the chosen scanner's address.
 */
public class ScannerPickerActivity extends ActivityBase implements AdapterView.OnItemClickListener {

    /**
     * Key under which the calling activity reads the chosen address.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private ListView mDevicesListView;
    /**
     * Kept in the same order as the shown rows; onItemClick relies on that to map a position to a
     * device.
     */
    private List<BluetoothDevice> mDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> deviceNames = new ArrayList<>();
        // Only bonded devices are listed, so an unpaired scanner in range does not appear.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            mDevices.add(device);
            deviceNames.add(device.getName() + "\n" + device.getAddress());
        }
        mDevicesListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceNames));
        mDevicesListView.setOnItemClickListener(this);
    }

    @Override
    void initiateLayoutViews() {
        mDevicesListView = findViewById(R.id.listViewDevices);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDevices.get(position).getAddress());

        // Leaving with the back button instead of a tap gives the caller no address.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    void onConnectivityChanged(boolean isConnected) {
    }

    @Override
    int getActivityLayout() {
        return R.layout.activity_scanner_picker;
    }

    @Override
    int getActivityMenu() {
        return 0; // 0 = no menu
    }
}
