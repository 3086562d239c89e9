package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The frame of one focus (or face) rectangle. Its children are the indicator images, whose
 * picture and colour it changes together.
 */
public class Rectangle extends RelativeLayout {

    /**
     * Listener of a click on the rectangle.
     */
    public interface RectangleOnClickListener {
        void onRectClick(View view);
    }

    public Rectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the size of every child.
     */
    public void setChildSize(int width, int height) {
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
            params.width = width;
            params.height = height;
            getChildAt(i).setLayoutParams(params);
        }
    }

    /**
     * Sets the picture of every child; -1 (no indicator colour) clears it.
     */
    public void changeChildrenBackgroundResource(int resId) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundResource(resId < 0 ? 0 : resId);
        }
    }

    /**
     * Fills every child with a colour resource.
     */
    public void changeRectangleColor(int colorId) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(getResources().getColor(colorId));
        }
    }

    /**
     * A null listener makes the rectangle unclickable again.
     */
    public void setRectangleOnClickListener(final RectangleOnClickListener listener) {
        if (listener == null) {
            setOnClickListener(null);
            setClickable(false);
        } else {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRectClick(v);
                }
            });
        }
    }
}
