package com.sonyericsson.android.camera3d.view.settings;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * This class provides controller for Visual Feedback of Button.
 *
 */
public class VisualFeedbackListener implements View.OnTouchListener {
    /** Debug tag. */
    public static final String TAG = "VisualFeedbackListener";

    /**
     * Forwarded unchanged as the square flag to every SettingsController call.
     */
    private boolean mSquare = false;

    /**
     * When false, lifting the finger only undoes the press and the selection does not move.
     */
    private boolean mIsSelectable = true;

    /**
     * Held by reference. The two lists are parallel: index i in each is the same option. A null
     * landscape list makes touches change nothing; a null portrait list switches to single-list
     * handling.
     */
    private ArrayList<SettingsButton> mButtonListLandscape;
    private ArrayList<SettingsButton> mButtonListPortrait;

    /**
     * Sets Square.
     *
     * @param mode mode
     */
    public void setSquare(boolean mode) {
        mSquare = mode;
    }

    /**
     * Sets Selectable.
     *
     * @param mode mode
     */
    public void setSelectable(boolean mode) {
        mIsSelectable = mode;
    }

    /**
     * Returns selectable.
     *
     * @return true, if the button is selectable.
     */
    public boolean isSelectable() {
        return mIsSelectable;
    }

    /**
     * Registers the ButtonList.
     *
     * @param buttonListL Landscape button list
     * @param buttonListP Portrait button list
     */
    public void setList(ArrayList<SettingsButton> buttonListL, ArrayList<SettingsButton> buttonListP) {
        mButtonListLandscape = buttonListL;
        mButtonListPortrait = buttonListP;
    }

    /**
     * Gets touch events and manages button selection.
     *
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // getAction() is not masked, so ACTION_MOVE and secondary-pointer actions reach default
        // and leave the state as is; the press stays while the finger moves.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(v, mButtonListLandscape, mButtonListPortrait, mSquare);
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPressed(v, mButtonListLandscape, mButtonListPortrait, mSquare);
                break;
            case MotionEvent.ACTION_UP:
                if (isSelectable()) {
                    setSelected(v, mButtonListLandscape, mButtonListPortrait, mSquare);
                } else {
                    clearPressed(v, mButtonListLandscape, mButtonListPortrait, mSquare);
                }
                break;
            default:
                break;
        }
        // Returning true consumes every event, so the view's own onTouchEvent and click listener
        // never run for it.
        return true;
    }

    /**
     * Sets selected status for button and de-select others.
     *
     * @param v View
     * @param buttonListL Landscape button list
     * @param buttonListP Portrait button list
     * @param square, true if square button
     */
    public static void setSelected(final View v, ArrayList<SettingsButton> buttonListL, ArrayList<SettingsButton> buttonListP,
                                    boolean square) {
        if (buttonListL != null) {
            if (buttonListP != null) {
                // Loops over the landscape size; the portrait list must be at least as long or
                // get(i) throws IndexOutOfBoundsException. v must be non-null here.
                for (int i = 0; i < buttonListL.size(); i++) {
                    final SettingsButton buttonL = buttonListL.get(i);
                    final SettingsButton buttonP = buttonListP.get(i);
                    // A touch on either orientation's button selects both buttons of the pair, so
                    // the other layout stays in step.
                    if (v.equals(buttonL) || v.equals(buttonP)) {
                        SettingsController.setButtonSelected(buttonL, true, square);
                        SettingsController.setButtonSelected(buttonP, true, square);
                    } else {
                        SettingsController.setButtonSelected(buttonL, false, square);
                        SettingsController.setButtonSelected(buttonP, false, square);
                    }
                }
            } else {
                setSelected(v, buttonListL, square);
            }
        }
    }

    /**
     * Sets selected status for button and de-select others.
     *
     * @param v View
     * @param buttonList Button list
     * @param square, true if square button
     */
    public static void setSelected(final View v, ArrayList<SettingsButton> buttonList,
                                    boolean square) {
        if (buttonList != null) {
            if (v != null) {
                for (final SettingsButton button : buttonList) {
                    if (v.equals(button)) {
                        SettingsController.setButtonSelected(button, true, square);
                    } else {
                        SettingsController.setButtonSelected(button, false, square);
                    }
                }
            }
        }
    }

    /**
     * Sets Pressed Status.
     *
     * @param v View
     * @param buttonListL Landscape button list
     * @param buttonListP Portrait button list
     * @param square, true if square button
     */
    public static void setPressed(final View v, ArrayList<SettingsButton> buttonListL, ArrayList<SettingsButton> buttonListP,
                                        boolean square) {
        if (buttonListL != null) {
            if (buttonListP != null) {
                for (int i = 0; i < buttonListL.size(); i++) {
                    final SettingsButton buttonL = buttonListL.get(i);
                    final SettingsButton buttonP = buttonListP.get(i);
                    if (v.equals(buttonL) || v.equals(buttonP)) {
                        SettingsController.setButtonPressed(buttonL, square);
                        SettingsController.setButtonPressed(buttonP, square);
                    } else {
                        SettingsController.clearButtonPressed(buttonL);
                        SettingsController.clearButtonPressed(buttonP);
                    }
                }
            } else {
                setPressed(v, buttonListL, square);
            }
        }
    }

    /**
     * Sets Pressed Status.
     *
     * @param v View
     * @param buttonList Button list
     * @param square, true if square button
     */
    public static void setPressed(final View v, ArrayList<SettingsButton> buttonList,
                                        boolean square) {
        // No null checks here: buttonList and v must be non-null.
        for (final SettingsButton button : buttonList) {
            if (v.equals(button)) {
                SettingsController.setButtonPressed(button, square);
            } else {
                SettingsController.clearButtonPressed(button);
            }
        }
    }

    /**
     * Clears Pressed Status.
     *
     * @param v View
     * @param buttonListL Landscape button list
     * @param buttonListP Portrait button list
     * @param square, true if square button
     */
    public static void clearPressed(final View v, ArrayList<SettingsButton> buttonListL, ArrayList<SettingsButton> buttonListP,
                                        boolean square) {
        if (buttonListL != null) {
            if (buttonListP != null) {
                for (int i = 0; i < buttonListL.size(); i++) {
                    final SettingsButton buttonL = buttonListL.get(i);
                    final SettingsButton buttonP = buttonListP.get(i);
                    SettingsController.setButtonSelected(buttonL, buttonL.isSelected(), square);
                    // The portrait button takes the landscape button's selected state, keeping the
                    // pair in step.
                    SettingsController.setButtonSelected(buttonP, buttonL.isSelected(), square);
                }
            } else {
                clearPressed(v, buttonListL, square);
            }
        }
    }

    /**
     * Clears Pressed Status.
     *
     * @param v View
     * @param buttonList Button list
     * @param square, true if square button
     */
    public static void clearPressed(final View v, ArrayList<SettingsButton> buttonList,
                                        boolean square) {
        // The press is cleared by re-applying each button's current selected state; buttonList
        // must be non-null.
        for (final SettingsButton button : buttonList) {
            SettingsController.setButtonSelected(button, button.isSelected(), square);
        }
    }

}
