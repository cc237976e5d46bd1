/*
 * Adapts a list of maps to spinner rows inflated from operator_item. Each map needs an icon key
 * holding a drawable resource id as an Integer, a name and a code. getCode gives the caller the
 * code of a selected position without touching the map keys.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import sam.technology.shahalam.R;

/** Spinner items that show each entry's "icon" and "name" and carry its request "code". */
public class OperatorAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HashMap<String, Object>> items;

    public OperatorAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * String.valueOf turns a missing code into the text null instead of throwing.
     */
    public String getCode(int position) {
        return String.valueOf(items.get(position).get("code"));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, because entries have no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // BaseAdapter's drop-down rows also come from getView. A recycled row is reused as given,
        // and both fields are reset below, so nothing from an earlier row shows through. The icon
        // value is unboxed, so a non-Integer icon throws ClassCastException.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.operator_item, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource((int) items.get(position).get("icon"));
        ((TextView) convertView.findViewById(R.id.name)).setText(String.valueOf(items.get(position).get("name")));
        return convertView;
    }
}
