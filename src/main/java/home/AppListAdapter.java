/*
 * Binds a list of AppEntry slots to grid item views, sizing every icon from the policy's scale
 * string once, at construction. The list is held by reference, not copied, so it is the same list
 * the caller keeps changing. Null items are drawn as a blank icon with an empty label.
 */
package home;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.quarorex.sfhome.R;

/**
 * The home grid's adapter: each item shows its entry's icon and label, a null entry an empty slot.
 */
public class AppListAdapter extends BaseAdapter {
    private final Context context;
    private final List<AppEntry> entries;
    private final int iconPx;

    public AppListAdapter(Context context, List<AppEntry> entries, String iconSize) {
        this.context = context;
        this.entries = entries;
        // Empty or null gives scale 1; otherwise the string must parse as a float, and a
        // non-number throws NumberFormatException from the constructor. Example: "1.5" at density
        // 2 gives 60 × 1.5 × 2 = 180 px, truncated by the int cast.
        float scale = TextUtils.isEmpty(iconSize) ? 1f : Float.parseFloat(iconSize);
        // 60 dp per unit of scale: the part of the column width that MainActivity.setupGrid scales.
        this.iconPx = (int) (60 * scale * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public int getCount() {
        // Empty slots count too, since they are null items of the list.
        return entries.size();
    }

    @Override
    public AppEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when one is given; size and content are set again below every
        // time, so nothing of a previous slot remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        ImageView icon = view.findViewById(R.id.img_icon);
        TextView label = view.findViewById(R.id.txt_label);
        icon.getLayoutParams().width = iconPx;
        icon.getLayoutParams().height = iconPx;
        AppEntry entry = entries.get(position);
        // A null entry clears the icon and text explicitly, otherwise a recycled view would still
        // show the slot it held before.
        icon.setImageDrawable(entry == null ? null : entry.icon);
        label.setText(entry == null ? "" : entry.label);
        return view;
    }
}
