/*
 * Binds a list of ConnectActivity.Device entries to list rows, each row showing the device name
 * and Bluetooth address in one TextView. Rows are recycled through a ViewHolder kept in the view's
 * tag, so each row's TextView is looked up only once.
 */
package com.sz.tci.blekds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter{

    /**
     * Held by reference, not copied, so edits the caller makes to this list show up on the next
     * refresh of the list view.
     */
    private List<ConnectActivity.Device> devices;
    private LayoutInflater inflater;

    static class ViewHolder {
        TextView nameView;
    }

    // 构造函数
    DeviceListAdapter(List<ConnectActivity.Device> devices, Context context) {
        // 给BaseAdapter的全局变量赋值
        this.devices = devices;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means there is no row to reuse, so a new one is inflated and its holder is
        // stored in the tag; otherwise the holder saved by that earlier inflate is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.device_list_item, null);
            holder.nameView = view.findViewById(R.id.bluetooth_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // If binding fails, for example on a null entry, the error is logged and the row is
        // returned with its old text, which may belong to a recycled row.
        try {
            final ConnectActivity.Device device = devices.get(i);
            //显示列表，蓝牙名 + mac
            holder.nameView.setText(device.name + " " + device.device.getAddress());
        } catch (Exception e) {
            Utils.writeLog("Exception_DeviceListAdapter_setText: " + e.toString());
        }
        return view;
    }
}
