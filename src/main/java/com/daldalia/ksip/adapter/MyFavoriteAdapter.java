/*
 * Lists favorite VPN lines as rows with the host name, a short country text read from the
 * database, a selection marker and a delete icon. Each getView looks the host up through a fresh
 * DatabaseHelper to choose between the country text and a struck-through name. The delete icon
 * removes the favorite from the database and from the caller's list, then shifts the stored
 * selection so it stays on the same entry. setSelectedPosition chooses which row shows the
 * selectline2 image.
 */
package com.daldalia.ksip.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daldalia.ksip.R;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class MyFavoriteAdapter extends BaseAdapter {

    /**
     * Static, so all instances of this adapter share it; getView and the delete listener replace
     * it with a new helper on each use.
     */
    static DatabaseHelper lineStore;

    private List<VpnLine> items = new ArrayList<VpnLine>();
    private LayoutInflater inflater;
    /**
     * -1 means no row shows the selected image.
     */
    private int selectedPosition = -1;

    public MyFavoriteAdapter(Context context, List<VpnLine> items) {
        inflater=LayoutInflater.from(context);
        this.items = items;

        AppUtils.getCountryNames();
    }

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
        return position;
    }

    @Override
    public View getView(final int position, View convertView,  ViewGroup parent) {
        final VpnLine vpnLine = this.getItem(position);
        MyFavoriteViewHolder holder;

        if (convertView == null) {
            holder = new MyFavoriteViewHolder();
            convertView = inflater.inflate(R.layout.line_myfavorite_row, null);
            holder.nameView = convertView.findViewById(R.id.mlineHostName);
            holder.areaView = convertView.findViewById(R.id.mlineAreaName);
            holder.selectImage = convertView.findViewById(R.id.mselectline);
            holder.deleteButton = convertView.findViewById(R.id.mdeleteline);
            convertView.setTag(holder);
        } else {
            holder = (MyFavoriteViewHolder) convertView.getTag();
        }

        holder.nameView.setText(vpnLine.getHostName());

        final String hostName = vpnLine.getHostName();
        lineStore = new DatabaseHelper(convertView.getContext());
        // a line no longer stored gets no area and a struck-through host name
        if (lineStore.findServerByHostName(hostName) == null) {
            holder.areaView.setText("");
            // Clears the area name on the entry object too, not only in the row.
            vpnLine.setAreaName("");
            holder.nameView.setText(vpnLine.getHostName());
            holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            lineStore = new DatabaseHelper(convertView.getContext());
            final String area = lineStore.getCountryShort(hostName);
            holder.areaView.setText(area);
            holder.nameView.setText(vpnLine.getHostName());
            // Clearing the flag matters because a recycled row may still carry the strike from a
            // host that was missing.
            holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineStore = new DatabaseHelper(v.getContext());
                lineStore.removeFavorite(vpnLine);
                // List.remove(int) removes by index, using the position captured when this row was
                // last bound.
                items.remove(position);
                // Keeps the selection on the same entry. With selection 4 and row 2 deleted, the
                // old row 4 is now row 3, so the index drops to 3. Deleting the selected row
                // clears it, and deleting a later row leaves it unchanged.
                if (position < selectedPosition) {
                    selectedPosition--;
                } else if (position == selectedPosition) {
                    selectedPosition = -1;
                }
                // The redraw makes the list call getView again, so every row gets a listener
                // holding its current position.
                notifyDataSetChanged();
                Toast.makeText(v.getContext(), "已经把 " + vpnLine.getHostName() + " 删除", Toast.LENGTH_SHORT).show();
            }
        });

        if (position != selectedPosition) {
            holder.selectImage.setImageResource(R.drawable.selectline);
        } else {
            holder.selectImage.setImageResource(R.drawable.selectline2);
        }

        return convertView;
    }

    class MyFavoriteViewHolder {
        TextView nameView;
        TextView areaView;
        ImageView selectImage;
        ImageView deleteButton;
    }
}
