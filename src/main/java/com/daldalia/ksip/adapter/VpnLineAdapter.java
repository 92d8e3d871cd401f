/*
 * Shows each VpnLine of the line list with its host name, ping result and load, and highlights one
 * selected row. The caller's list is kept, so sorting it or setting ping results shows after
 * notifyDataSetChanged.
 */
package com.daldalia.ksip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldalia.ksip.R;
import com.daldalia.ksip.f.VpnLine;

import java.util.List;

public class VpnLineAdapter extends BaseAdapter {

    /**
     * Kept only to look up the two row background colours in getView.
     */
    private Context context;
    private List<VpnLine> items;
    private LayoutInflater inflater;
    /**
     * -1 means no row is highlighted, as positions start at 0. It holds a position, not a line, so
     * after the list is re-sorted the highlight stays on the same row index, not on the same line.
     */
    private int selectedPosition = -1;

    public VpnLineAdapter(Context context, List<VpnLine> items) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    /**
     * Redraws every visible row, so the row that was highlighted before loses its colours too;
     * passing -1 clears the highlight.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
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
        // The id is just the position, so it changes when the list is sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final VpnLine vpnLine = this.getItem(position);
        VpnLineViewHolder holder;
        // Row views are recycled: only a new view is inflated and has its three text views cached
        // in a holder tag; a reused view gets its holder back from the tag.
        if (convertView == null) {
            holder = new VpnLineViewHolder();
            convertView = inflater.inflate(R.layout.vpn_line_row, null);
            holder.nameView = convertView.findViewById(R.id.lineHostName);
            holder.pingView = convertView.findViewById(R.id.lineping);
            holder.loadView = convertView.findViewById(R.id.lineload);
            convertView.setTag(holder);
        } else {
            holder = (VpnLineViewHolder) convertView.getTag();
        }
        holder.nameView.setText(vpnLine.getHostName());
        // A line whose ping has not run yet (null) shows an empty field.
        holder.pingView.setText(vpnLine.getPing() == null ? "" : vpnLine.getPing());
        holder.loadView.setText(vpnLine.getLoad());

        // Both branches set background and text colour because a recycled view may still carry the
        // highlight from another position; for example, if the view of selected row 2 is reused
        // for row 9, the first branch resets it to the list colours.
        int textColor;
        if (position != selectedPosition) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.listcolor));
            textColor = Color.parseColor("#333333");
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.colorbtn));
            textColor = Color.parseColor("#ffffff");
        }
        holder.nameView.setTextColor(textColor);
        holder.pingView.setTextColor(textColor);
        holder.loadView.setTextColor(textColor);

        return convertView;
    }

    class VpnLineViewHolder {
        TextView nameView;
        TextView pingView;
        TextView loadView;
    }
}
