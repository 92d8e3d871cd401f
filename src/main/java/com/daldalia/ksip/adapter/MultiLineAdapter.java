/*
 * Row adapter of ChooseLineFragment's multi-select line list: host name, ping result and a check
 * box showing the line's check flag (the list's item click toggles it).
 */
package com.daldalia.ksip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.daldalia.ksip.R;
import com.daldalia.ksip.f.VpnLine;

import java.util.List;

public class MultiLineAdapter extends BaseAdapter {

    private List<VpnLine> items;
    private LayoutInflater inflater;

    /**
     * Keeps the caller's list itself, so sorts and ping results there show here.
     */
    public MultiLineAdapter(Context context, List<VpnLine> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Redraws every visible row through notifyDataSetChanged, so getView rebinds each row's ping
     * text and check box from the current VpnLine fields.
     */
    public void refresh(int position) {
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VpnLine getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after the caller sorts its list the same id names a
        // different line.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VpnLine vpnLine = this.getItem(position);
        MultiLineViewHolder holder;

        // A new row is inflated only when there is no recycled view, and its holder is kept as the
        // tag so that later calls skip the findViewById lookups.
        if (convertView == null) {
            holder = new MultiLineViewHolder();
            convertView = inflater.inflate(R.layout.vpn_line_many_row, null);
            holder.hostName = convertView.findViewById(R.id.lmlineHostName);
            holder.ping = convertView.findViewById(R.id.lmlineping);
            holder.checkBox = convertView.findViewById(R.id.lmlinecheck);
            convertView.setTag(holder);
        } else {
            holder = (MultiLineViewHolder) convertView.getTag();
        }

        holder.hostName.setText(vpnLine.getHostName());
        // An untested line, whose ping is null, shows blank, while a result such as "35ms" or "-"
        // shows as it is.
        holder.ping.setText(vpnLine.getPing() == null ? "" : vpnLine.getPing());
        // This is set on every call because a recycled row keeps the previous line's state. A flag
        // of 1 shows checked, and any other value, such as 0 or 2, shows unchecked.
        holder.checkBox.setChecked(vpnLine.getChecked() == 1);

        return convertView;
    }

    /**
     * Holds the three views of one row between getView calls, so a recycled row only needs its
     * text and check state rewritten.
     */
    class MultiLineViewHolder {
        TextView hostName;
        TextView ping;
        CheckBox checkBox;
    }
}
