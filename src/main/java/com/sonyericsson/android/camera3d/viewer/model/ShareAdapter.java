package com.sonyericsson.android.camera3d.viewer.model;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.sonyericsson.android.camera3d.util.ShareIconTextAdapter;

import java.util.List;

/**
 * The list of share targets in the viewer's share dialog: the same icon-and-label list the photo
 * stack shows.
 */
public class ShareAdapter extends ShareIconTextAdapter {

    public ShareAdapter(Context context, List<ResolveInfo> resolveInfo) {
        super(context, resolveInfo);
    }
}
