/*
 * Scans for nearby Bluetooth devices that are not yet paired, lists them and starts pairing with
 * the one the user taps. One receiver, registered in onCreate and unregistered in onDestroy, adds
 * found devices to the list and ends the screen with RESULT_OK once any device reports it is
 * bonded. Refresh clears the list and restarts discovery; Cancel ends with RESULT_CANCELED.
 */
package com.jalvotra.badmintoncourttraining;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvotra.badmintoncourttraining.bluetooth.Device;

import java.util.ArrayList;

public class DevicesActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private BluetoothAdapter bluetooth;
    private ArrayList<Device> devices = new ArrayList<>();
    private ArrayAdapter<Device> adapter;

    /**
     * Sets the result code before finishing so the caller's onActivityResult gets it.
     */
    private void finish(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * With no Bluetooth adapter, the activity finishes without setting a result. With Bluetooth
     * off, nothing happens and the list stays as it is. A scan already running is cancelled first
     * so that discovery starts again from the beginning.
     */
    private void refresh() {
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth == null)
            finish();
        else {
            if (bluetooth.isEnabled()) {
                devices.clear();
                adapter.notifyDataSetChanged();
                if (bluetooth.isDiscovering())
                    bluetooth.cancelDiscovery();
                bluetooth.startDiscovery();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setLanguage(this);
        setContentView(R.layout.activity_devices);

        ListView listView = findViewById(R.id.listView);
        // The adapter wraps the devices list itself, so every change to that list is followed by
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<Device>(this, android.R.layout.simple_list_item_1, devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(receiver, intentFilter);
        intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(receiver, intentFilter);

        // Discovery starts only after the receiver is registered, so found-device broadcasts from
        // this scan reach it.
        refresh();

        findViewById(R.id.buttonRefresh).setOnClickListener(this);
        findViewById(R.id.buttonDevicesCancel).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any scan still running once the screen is gone.
        if (bluetooth != null)
            bluetooth.cancelDiscovery();
        unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only unpaired devices are listed, since paired ones can already be picked in the
                // device dialog.
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    devices.add(new Device(device));
                    adapter.notifyDataSetChanged();
                }
            }
            // Any device becoming bonded ends the screen with RESULT_OK, whether or not it was
            // tapped here.
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                    DevicesActivity.this.finish(RESULT_OK);
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Tapping only starts pairing; success arrives later as a bond-state broadcast handled by
        // the receiver.
        BluetoothDevice device = devices.get(position).getBluetoothDevice();
        if (device.getBondState() == BluetoothDevice.BOND_NONE)
            device.createBond();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonDevicesCancel:
                DevicesActivity.this.finish(RESULT_CANCELED);
                break;
            case R.id.buttonRefresh:
                refresh();
                break;
        }
    }
}
