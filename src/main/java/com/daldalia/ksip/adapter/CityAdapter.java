/*
 * Supplies VpnLine entries to a list view as rows showing the city name, with one selectable
 * highlighted row. setSelectedPosition stores an index and triggers a redraw. getView then colors
 * the row at that index with the button color and white text, while every other row, and row 0
 * even when selected, stays white with dark text.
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
import com.daldalia.ksip.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends BaseAdapter {

    private Context context;
    private List<VpnLine> items = new ArrayList<VpnLine>();
    private LayoutInflater inflater;
    /**
     * -1 means no row is highlighted. Setting it to 0 also highlights nothing, because getView
     * never colors row 0.
     */
    private int selectedPosition = -1;

    public CityAdapter(Context context, List<VpnLine> items) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;

        AppUtils.getCountryNames();
    }

    /**
     * Any int is accepted; an index outside 1..getCount()-1 just leaves every row plain. Example:
     * with 5 cities, setSelectedPosition(3) highlights the fourth row on the redraw.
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
        return position;
    }

    @Override
    public View getView(int position, View convertView,  ViewGroup parent) {
        final VpnLine vpnLine = this.getItem(position);
        CityViewHolder holder;
        // Reuses the row view and its holder when the list passes one back, so findViewById runs
        // only when a row is first inflated.
        if (convertView == null) {
            holder = new CityViewHolder();
            convertView = inflater.inflate(R.layout.city_vpn_row, null);
            holder.nameView = convertView.findViewById(R.id.CityName);
            convertView.setTag(holder);
        } else {
            holder = (CityViewHolder) convertView.getTag();
        }
        holder.nameView.setText(vpnLine.getCityName());
        // Row 0, the placeholder, always gets the plain colors and other rows the plain or the
        // selected ones, because a recycled view keeps the colors of the row it showed last.
        if (position == 0) {
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.nameView.setTextColor(Color.parseColor("#333333"));
        } else {
            if (position != selectedPosition) {
                convertView.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.nameView.setTextColor(Color.parseColor("#333333"));
            } else {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.colorbtn));
                holder.nameView.setTextColor(Color.parseColor("#ffffff"));
            }
        }
        return convertView;
    }

    class CityViewHolder {
        TextView nameView;
    }
}
