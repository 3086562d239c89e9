package com.sonyericsson.android.camera3d.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.widget.AbsListView;

import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.viewer.model.Thumbnail;
import com.sonyericsson.android.camera3d.viewer.model.ThumbnailAdapter;

/**
 * A cell of the album grid. It draws the image of its thumbnail fitted in the cell, and nothing
 * while the thumbnail is loading or has been destroyed.
 */
public class ThumbnailView extends View {

    private Thumbnail mThumbnail;

    private final Matrix mMatrix = new Matrix();

    /**
     * Creates the factory the thumbnail adapter builds its cells with; the cells are squares of
     * the album frame width.
     *
     * @param context the context.
     * @return the factory.
     */
    public static ThumbnailAdapter.ThumbnailViewFactory createFactory(final Context context) {
        final int size = context.getResources().getDimensionPixelSize(
                R.dimen.album_thumbnail_frame_width);
        return new ThumbnailAdapter.ThumbnailViewFactory() {
            @Override
            public View create() {
                ThumbnailView view = new ThumbnailView(context);
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                return view;
            }

            @Override
            public void update(View view, Thumbnail thumb) {
                ((ThumbnailView)view).setThumbnail(thumb);
            }

            @Override
            public void destroy(View view) {
                ((ThumbnailView)view).setThumbnail(null);
            }
        };
    }

    public ThumbnailView(Context context) {
        super(context);
    }

    /**
     * @param thumbnail to show, or null to show nothing.
     */
    public void setThumbnail(Thumbnail thumbnail) {
        mThumbnail = thumbnail;
        invalidate();
    }

    /**
     * @return {@code true} if an image is shown.
     */
    public boolean isLoaded() {
        return getImage() != null;
    }

    private Bitmap getImage() {
        Bitmap image = (mThumbnail == null) ? null : mThumbnail.getImage();
        return (image == null || image.isRecycled()) ? null : image;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap image = getImage();
        if (image != null) {
            mMatrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(image, mMatrix, null);
        }
    }
}
