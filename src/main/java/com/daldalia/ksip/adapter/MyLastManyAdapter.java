/*
 * Lists VpnLine entries with a checkbox per row for marking several at once; each mark is stored
 * in the entry's selected field as 1 or 0. getView binds the host name and checkbox, looks the
 * host up through a fresh DatabaseHelper to show its country text or strike the name, and sets the
 * delete and checkbox listeners. Deleting calls removeMyLast, removes the entry from the caller's
 * list by index and redraws.
 */
package com.daldalia.ksip.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daldalia.ksip.R;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class MyLastManyAdapter extends BaseAdapter {

    /**
     * Static, so every instance shares one reference, which is overwritten with a new helper at
     * each lookup and delete.
     */
    static DatabaseHelper lineStore;

    private List<VpnLine> items = new ArrayList<VpnLine>();
    private LayoutInflater inflater;

    public MyLastManyAdapter(Context context, List<VpnLine> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;

        AppUtils.getCountryNames();
    }

    /**
     * Redraws every row; the position passed in plays no part.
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView,  ViewGroup parent) {
        // Final so the listeners below act on this row's entry.
        final VpnLine vpnLine = this.getItem(position);
        MyLastManyViewHolder holder;

        if (convertView == null) {
            holder = new MyLastManyViewHolder();
            convertView = inflater.inflate(R.layout.line_mylastmany_row, null);
            holder.hostName = convertView.findViewById(R.id.lamlineHostName);
            holder.areaName = convertView.findViewById(R.id.lamlineAreaName);
            holder.selectBox = convertView.findViewById(R.id.lamselectline);
            holder.deleteButton = convertView.findViewById(R.id.lamdeleteline);
            convertView.setTag(holder);
        } else {
            holder = (MyLastManyViewHolder) convertView.getTag();
        }

        holder.hostName.setText(vpnLine.getHostName());

        // Must be set each time, because a recycled row keeps the checkbox state of its previous
        // entry. Any flag other than 1 shows unchecked.
        if (vpnLine.getSelected() == 1) {
            holder.selectBox.setChecked(true);
        } else {
            holder.selectBox.setChecked(false);
        }

        final String line = vpnLine.getHostName();
        lineStore = new DatabaseHelper(convertView.getContext());
        // a line no longer stored gets no area and a struck-through host name
        if (lineStore.findServerByHostName(line) == null) {
            holder.areaName.setText("");
            vpnLine.setAreaName("");
            holder.hostName.setText(vpnLine.getHostName());
            holder.hostName.setPaintFlags(holder.hostName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            lineStore = new DatabaseHelper(convertView.getContext());
            final String area = lineStore.getCountryShort(line);
            holder.areaName.setText(area);
            holder.hostName.setText(vpnLine.getHostName());
            holder.hostName.setPaintFlags(holder.hostName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineStore = new DatabaseHelper(v.getContext());
                lineStore.removeMyLast(vpnLine);
                // Uses the position captured at bind time; the redraw that follows binds all rows
                // again, so each listener gets its current index.
                items.remove(position);
                notifyDataSetChanged();
                Toast.makeText(v.getContext(), "已经把 " + vpnLine.getHostName() + " 删除", Toast.LENGTH_SHORT).show();
            }
        });

        holder.selectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the entry's flag is updated, since the CheckBox has already toggled its own
                // display; with no redraw, the two stay matched. Example: flag 1 becomes 0, and 0
                // becomes 1.
                if (vpnLine.getSelected() == 1) {
                    vpnLine.setSelected(0);
                } else {
                    vpnLine.setSelected(1);
                }
            }
        });

        return convertView;
    }

    class MyLastManyViewHolder {
        TextView hostName;
        TextView areaName;
        CheckBox selectBox;
        ImageView deleteButton;
    }
}
