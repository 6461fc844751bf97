/*
 * Backs a ListView with scanned Bluetooth devices, one two-line row per device showing its name,
 * then its MAC and signal strength. The list can be emptied in place with clear or replaced with
 * refresh, and both redraw the view.
 */
package com.calnerel.robot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * 扫描到的设备列表：名称、MAC、RSSI
 */
public class ScanResultAdapter extends BaseAdapter {

    private final Context context;
    private List<BleDevice> list;

    public ScanResultAdapter(Context context, List<BleDevice> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Clears the very list the caller passed in, because the adapter holds that reference.
     */
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    public void refresh(List<BleDevice> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled: a row view is inflated only when none is passed in.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // The second line reads, for example, "AA:BB:CC:DD:EE:01  RSSI -50".
        BleDevice device = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getMac() + "  RSSI " + device.getRssi());
        return convertView;
    }
}
