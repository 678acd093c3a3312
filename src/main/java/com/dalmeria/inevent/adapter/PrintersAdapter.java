/*
 * Lists devices in Android's built-in two-line row, with the name on top and the address
 * underneath. Rows handed back by the list are reused and only have their texts replaced.
 */
package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The printer picker's rows (AccessControllerFragment): each bonded Bluetooth device by name,
 * with its address below.
 */
public class PrintersAdapter extends BaseListAdapter<PrintersAdapter.Data> {

    public PrintersAdapter() {
    }

    /**
     * Empties the inherited list and tells the list view, so it redraws with zero rows instead of
     * the old devices.
     */
    public void resetDataList() {
        dataList.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // A device with a null name shows its address on both lines.
        Data data = dataList.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(data.name != null ? data.name : data.address);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(data.address);
        return convertView;
    }

    public static class Data {
        public String address;
        public String name;

        public Data(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }
}
