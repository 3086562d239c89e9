package com.sonyericsson.android.camera3d.viewer;

/**
 * {@link Mediator} is what a layer asks of the application: opening and closing layers, moving
 * between contents, deleting the current content and tilting.
 */
public interface Mediator {

    /**
     * Opens a player layer for the current content.
     */
    void play();

    /**
     * Makes the content at the index current and opens a player layer for it.
     *
     * @param index position in the current list.
     */
    void play(int index);

    /**
     * Opens the browser layer.
     */
    void browse();

    /**
     * Starts tilt detection.
     *
     * @param left leftmost index.
     * @param right index after the rightmost one.
     */
    void startTilting(int left, int right);

    /**
     * Stops tilt detection.
     */
    void stopTilting();

    /**
     * Deletes the current content.
     *
     * @param deleteAll also delete the related file.
     */
    void delete(boolean deleteAll);

    /**
     * Closes the active layer.
     *
     * @return {@code true} if a layer is left. Otherwise {@code false}.
     */
    boolean closeActiveLayer();

    /**
     * Closes the layer.
     *
     * @param layer to close.
     * @param finishIfEmpty finish the application when no layer is left.
     */
    void close(AppLayer layer, boolean finishIfEmpty);

    /**
     * Moves to the next content.
     */
    void next();

    /**
     * Moves to the previous content.
     */
    void previous();
}
