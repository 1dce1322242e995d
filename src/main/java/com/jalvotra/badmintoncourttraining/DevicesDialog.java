/*
 * Dialog that lists Bluetooth devices already paired with the phone and hands the tapped one to
 * the host activity, which must implement OnDeviceChoiceListener. If Bluetooth is off, it asks the
 * system to make the phone discoverable and reloads the list when the adapter reports it is on.
 * "Find devices" opens DevicesActivity to pair a new device and reloads when that screen returns
 * RESULT_OK. Cancelling the dialog, by button or back, finishes the host activity.
 */
package com.jalvotra.badmintoncourttraining;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvotra.badmintoncourttraining.bluetooth.Device;

import java.util.ArrayList;

public class DevicesDialog extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Request codes that let onActivityResult tell the Bluetooth request apart from the pairing
     * screen.
     */
    public static final int REQUEST_TURN_ON_BLUETOOTH = 1;
    public static final int REQUEST_FIND_DEVICES = 2;

    public interface OnDeviceChoiceListener {
        void onChoice(Device device);
    }

    private BluetoothAdapter bluetooth;
    private ArrayList<Device> devices = new ArrayList<>();
    private ArrayAdapter<Device> adapter;

    private OnDeviceChoiceListener onDeviceChoiceListener;

    /**
     * Does nothing when the phone has no Bluetooth adapter. Otherwise it either rebuilds the list
     * from the paired devices or, with Bluetooth off, starts the system request whose answer comes
     * back in onActivityResult.
     */
    private void loadDevices() {
        if (bluetooth != null) {
            if (bluetooth.isEnabled()) {
                devices.clear();
                for (BluetoothDevice device : bluetooth.getBondedDevices())
                    devices.add(new Device(device));
                adapter.notifyDataSetChanged();
            } else {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
                startActivityForResult(intent, REQUEST_TURN_ON_BLUETOOTH);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(R.string.connected_devices);
        View v = inflater.inflate(R.layout.dialog_devices, null);
        v.findViewById(R.id.buttonFindDevices).setOnClickListener(this);
        v.findViewById(R.id.buttonCancel).setOnClickListener(this);
        ListView listView = v.findViewById(R.id.listViewDevices);
        listView.setOnItemClickListener(this);
        adapter = new ArrayAdapter<Device>(getContext(), android.R.layout.simple_list_item_1, devices);
        listView.setAdapter(adapter);
        // The adapter is fetched after the list adapter is created, because loadDevices needs
        // both.
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        loadDevices();
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog takes 80% of the display's width and 60% of its height, but at least 650
        // pixels each way. Example: a 720 x 1280 display gives 576, raised to 650, by 768.
        Display display = getDialog().getOwnerActivity().getWindowManager().getDefaultDisplay();

        int width = (int) (display.getWidth() * 0.8);
        int height = (int) (display.getHeight() * 0.6);
        if (width < 650) width = 650;
        if (height < 650) height = 650;

        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Without a listener, a tap does nothing and the dialog stays open.
        if (onDeviceChoiceListener != null) {
            onDeviceChoiceListener.onChoice(devices.get(position));
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonFindDevices) {
            Intent intent = new Intent(getContext(), DevicesActivity.class);
            startActivityForResult(intent, REQUEST_FIND_DEVICES);
        }
        if (view.getId() == R.id.buttonCancel) {
            // Cancel closes the host activity, not just the dialog.
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepting a discoverable request with duration 0 answers 0, the same code as cancel, so
        // the adapter itself tells whether Bluetooth is now on.
        if (requestCode == REQUEST_TURN_ON_BLUETOOTH && bluetooth.isEnabled())
            loadDevices();
        // RESULT_OK from DevicesActivity means a device got bonded, so the paired list has
        // changed.
        if (requestCode == REQUEST_FIND_DEVICES && resultCode == Activity.RESULT_OK)
            loadDevices();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().finish();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnDeviceChoiceListener; otherwise this cast throws
        // ClassCastException.
        onDeviceChoiceListener = (OnDeviceChoiceListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a tap arriving after detach reaches no activity.
        onDeviceChoiceListener = null;
    }
}
