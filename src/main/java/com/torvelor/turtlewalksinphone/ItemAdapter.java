/*
 * Binds an array of AppInfo entries to list rows inflated from the rowlay layout, each showing a
 * title, a description and an icon. The constructor keeps the same array it hands to ArrayAdapter.
 * getView reads entries from that array by position and reuses recycled row views through a
 * ViewHolder stored as each view's tag.
 */
package com.torvelor.turtlewalksinphone;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvelor.turtlewalksinphone.moreapps.AppInfo;

public class ItemAdapter extends ArrayAdapter<AppInfo> {

    private AppInfo[] items;
    private Context context;
    private Resources resources;
    private String title = null;

    public ItemAdapter(final Context context, int textViewResourceId,
                       AppInfo[] objects) {
        super(context, textViewResourceId, objects);
        items = objects;
        resources = context.getResources();
        this.context = context;
    }

    /**
     * Holds the three child views of a row, so a recycled row is filled without repeating the
     * findViewById lookups.
     */
    static class ViewHolder {
        TextView titleView;
        TextView descriptionView;
        ImageView iconView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view without a tag was not built by this adapter, so a new row is inflated
        // instead of casting a missing tag to ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rowlay, null);

            holder = new ViewHolder();
            holder.iconView = convertView.findViewById(R.id.imageview_icon);
            holder.titleView = convertView.findViewById(R.id.textview_title);
            holder.descriptionView = convertView.findViewById(R.id.textview_description);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppInfo item = items[position];

        // A null entry skips binding, so the row keeps whatever it showed after inflation or
        // recycling.
        if (item != null) {
            holder.titleView.setText(item.title);
            holder.descriptionView.setText(item.description);
            holder.iconView.setImageResource(item.iconResId);

        }

        return convertView;
    }

}
