/*
 * Fills a list with share targets: the constructor keeps an inflater and the package manager, and
 * getView builds each row from share_icon_text_item, loading the target's icon and label through
 * that package manager whenever the row is shown.
 */
package com.sonyericsson.android.camera3d.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.R;

import java.util.List;

/**
 * List adapter of share targets: one row per ResolveInfo, with the target's icon and label.
 */
public class ShareIconTextAdapter extends ArrayAdapter<ResolveInfo> {

    private final LayoutInflater mInflater;
    private final PackageManager mPackageManager;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param resolveInfo The share targets, in list order.
     */
    public ShareIconTextAdapter(Context context, List<ResolveInfo> resolveInfo) {
        super(context, R.layout.share_icon_text_item, resolveInfo);
        mInflater = LayoutInflater.from(context);
        mPackageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Only a null convertView is inflated; a recycled row already holds share_icon and
        // share_text from the same layout.
        if (row == null) {
            // Passing false lets the list attach the row itself, while parent still supplies its
            // layout params.
            row = mInflater.inflate(R.layout.share_icon_text_item, parent, false);
        }
        // Icon and label are set on every call, so a reused row never keeps an earlier target's
        // picture or text.
        ResolveInfo info = getItem(position);
        ((ImageView) row.findViewById(R.id.share_icon)).setImageDrawable(
                info.loadIcon(mPackageManager));
        ((TextView) row.findViewById(R.id.share_text)).setText(info.loadLabel(mPackageManager));
        return row;
    }
}
