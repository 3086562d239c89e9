package com.sonyericsson.android.camera3d.shortcut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.R;

import java.util.List;

/**
  * Adapter for ListView to list shortcut items.
  *
 */
public class ShortcutItemAdapter extends ArrayAdapter<ShortcutItem> {

    private final int mLayoutId;
    private final List<ShortcutItem> mItemList;
    private final LayoutInflater mInflater;

    /**
     * Constructor of this class.
     *
     * @param context The application context.
     * @param textViewResourceId The layout id which will be used to draw view compornent.
     * @param objects The list of ShortcutItem.
     */
    public ShortcutItemAdapter(Context context, int textViewResourceId,
            List<ShortcutItem> objects) {
        super(context, textViewResourceId, objects);
        mLayoutId = textViewResourceId;
        // getView reads items from this list directly, not through getItem.
        mItemList = objects;

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reuses convertView when the list hands one back and fills in the icon and text for the item
     * at position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // make the view to hold the data.
        if (rowView == null) {
            // With a null root, the layout params on the row layout's root are not applied.
            rowView = mInflater.inflate(mLayoutId, null);
        }

        // get the data and put it in the view.
        ShortcutItem item = mItemList.get(position);

        // set icon.
        ImageView icon = (ImageView)rowView.findViewById(R.id.create_shortcut_icon);
        // The null checks let a layout without the icon or text view still produce a row.
        if (icon != null) {
            icon.setImageResource(item.mIconResourceId);
        }
        // set description text.
        TextView text = (TextView)rowView.findViewById(R.id.create_shortcut_text);
        if (text != null) {
            text.setText(item.mTextResourceId);
        }
        return rowView;
    }

}
