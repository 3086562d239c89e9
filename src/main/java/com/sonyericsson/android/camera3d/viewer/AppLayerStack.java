package com.sonyericsson.android.camera3d.viewer;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link AppLayerStack} holds the opened layers. Only the top one is active and receives key and
 * touch events.
 */
public class AppLayerStack {

    private final ArrayList<AppLayer> mLayers = new ArrayList<AppLayer>();

    /**
     * Sends the top layer to the background, then pushes and opens the new one.
     *
     * @param layer to show.
     * @param dataStore represents application data.
     * @param outputMode to handle.
     */
    public void show(AppLayer layer, DataStore dataStore, Constants.OutputMode outputMode) {
        AppLayer top = getActiveLayer();
        if (top != null) {
            top.background();
        }
        mLayers.add(layer);
        layer.open(dataStore, outputMode);
    }

    /**
     * Closes the top layer and brings the next one to the front.
     *
     * @param dataStore represents application data.
     */
    public void close(DataStore dataStore) {
        AppLayer top = getActiveLayer();
        if (top != null) {
            close(dataStore, top);
        }
    }

    /**
     * Closes the given layer; if it was the top one, the next one comes to the front.
     *
     * @param dataStore represents application data.
     * @param layer to close.
     */
    public void close(DataStore dataStore, AppLayer layer) {
        boolean wasTop = (layer == getActiveLayer());
        if (mLayers.remove(layer)) {
            layer.close();
            AppLayer top = getActiveLayer();
            if (wasTop && top != null) {
                top.foreground(dataStore);
            }
        }
    }

    /**
     * @return the top layer, or null when there is none.
     */
    public AppLayer getActiveLayer() {
        return mLayers.isEmpty() ? null : mLayers.get(mLayers.size() - 1);
    }

    public int getCount() {
        return mLayers.size();
    }

    public boolean isEmpty() {
        return mLayers.isEmpty();
    }

    /**
     * @return a copy of the layers, bottom first, so receivers may close layers while iterating.
     */
    public Iterable<AppLayer> toCollection() {
        List<AppLayer> copy = new ArrayList<AppLayer>(mLayers);
        return copy;
    }

    public boolean sendKeyEvent(KeyEvent event) {
        AppLayer top = getActiveLayer();
        return top != null && top.sendKeyEvent(event);
    }

    public boolean sendTouchEvent(MotionEvent event) {
        AppLayer top = getActiveLayer();
        return top != null && top.sendTouchEvent(event);
    }
}
