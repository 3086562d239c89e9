/*
 * Merges two OrderedCursors into one read-only Cursor, showing rows in descending getOrder() and
 * picking at each step whichever source's next row has the greater order. mCurrentCursor names the
 * source that holds the current row, and every column getter delegates to it. The joined position
 * is never stored. It is derived from both source positions, so each move method must leave the
 * other source parked on its last consumed row, or at -1. Data set observers are kept here and
 * told about close, deactivate and requery, while content observers go straight to both sources.
 */
package com.sonyericsson.android.camera3d.util;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Map;

/**
 * A Cursor implementation that presents an ordered combination of two
 * OrderedCursor objects. Data is presented with the highest order cursor being
 * presented first, followed by the item from the other cursor with the next
 * highest order.
 */
public class RandomAccessCursorJoiner implements Cursor {

    @SuppressWarnings("unused")
    private static final String TAG = RandomAccessCursorJoiner.class.getSimpleName();

    /**
     * Source cursors. The merge yields a descending sequence only if each source is itself in
     * descending order.
     */
    private final OrderedCursor mCursor1;
    private final OrderedCursor mCursor2;
    /**
     * Source whose row is current. It is mCursor1 after a reset, so the getters never see null
     * once the constructor has run.
     */
    private Cursor mCurrentCursor;

    /**
     * Notified by close and deactivate (onInvalidated) and by a successful requery (onChanged).
     */
    private final ArrayList<DataSetObserver> mDataSetObservers = new ArrayList<DataSetObserver>();

    /**
     * OrderedCursor interface
     */
    public interface OrderedCursor extends Cursor {
        /**
         * @return the order of the current record. This is used for comparison.
         */
        public long getOrder();
    }

    /**
     * Positive when cursor1's current row has the greater order and so is presented first. A
     * result of zero counts as cursor2 winning in moveToFirst and moveToNext.
     */
    private static long compare(final OrderedCursor cursor1, final OrderedCursor cursor2) {
        return cursor1.getOrder() - cursor2.getOrder();
    }

    /**
     * Constructor
     */
    public RandomAccessCursorJoiner(final OrderedCursor sortedCursor1, final OrderedCursor sortedCursor2) {

        mCursor1 = sortedCursor1;
        mCursor2 = sortedCursor2;

        // Takes the position < 0 branch, which parks both sources at -1 without touching the
        // still-null mCurrentCursor.
        moveToPosition(-1);
    }

    private void dataSetObserversOnChanged() {
        final int size = mDataSetObservers.size();
        for (int i = 0; i < size; i++) {
            mDataSetObservers.get(i).onChanged();
        }
    }

    private void dataSetObserversOnInvalidated() {
        final int size = mDataSetObservers.size();
        for (int i = 0; i < size; i++) {
            mDataSetObservers.get(i).onInvalidated();
        }
    }

    /**
     * Closes both sources, then tells registered data set observers that the data is invalid.
     */
    @Override
    public void close() {
        if (mCursor2 != null) {
            mCursor2.close();
        }
        mCursor1.close();
        dataSetObserversOnInvalidated();
    }

    @Override
    public void copyStringToBuffer(final int columnIndex, final CharArrayBuffer buffer) {
        mCurrentCursor.copyStringToBuffer(columnIndex, buffer);
    }

    /**
     * Deactivates both sources and reports invalidation, the same way close does.
     */
    @Override
    public void deactivate() {
        if (mCursor2 != null) {
            mCursor2.deactivate();
        }
        mCursor1.deactivate();
        dataSetObserversOnInvalidated();
    }

    @Override
    public byte[] getBlob(final int columnIndex) {
        return mCurrentCursor.getBlob(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return mCurrentCursor.getColumnCount();
    }

    @Override
    public int getColumnIndex(final String columnName) {
        return mCurrentCursor.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(final String columnName) throws IllegalArgumentException {
        return mCurrentCursor.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(final int columnIndex) {
        return mCurrentCursor.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return mCurrentCursor.getColumnNames();
    }

    @Override
    public int getCount() {
        // Every row of both sources appears exactly once in the joined sequence.
        return mCursor1.getCount() + mCursor2.getCount();
    }

    @Override
    public double getDouble(final int columnIndex) {
        return mCurrentCursor.getDouble(columnIndex);
    }

    @Override
    public Bundle getExtras() {
        return mCurrentCursor.getExtras();
    }

    @Override
    public float getFloat(final int columnIndex) {
        return mCurrentCursor.getFloat(columnIndex);
    }

    @Override
    public int getInt(final int columnIndex) {
        return mCurrentCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(final int columnIndex) {
        return mCurrentCursor.getLong(columnIndex);
    }

    /**
     * The current source sits on the shown row and the other on its last consumed row. For
     * example, with rows 0..2 of cursor1 and rows 0..1 of cursor2 consumed and cursor1 current,
     * this gives 2 + 1 + 1 = 4. With both sources at -1 it gives -1.
     */
    @Override
    public int getPosition() {
        return mCursor1.getPosition() + mCursor2.getPosition() + 1;
    }

    @Override
    public short getShort(final int columnIndex) {
        return mCurrentCursor.getShort(columnIndex);
    }

    @Override
    public String getString(final int columnIndex) {
        return mCurrentCursor.getString(columnIndex);
    }

    @Override
    public int getType(final int columnIndex) {
        // Reports FIELD_TYPE_NULL for every column without consulting the current source.
        return Cursor.FIELD_TYPE_NULL;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public boolean isAfterLast() {
        // Reached when moveToNext, on the last row, pushes the current source past its end, which
        // makes getPosition() equal getCount().
        return getPosition() == getCount();
    }

    @Override
    public boolean isBeforeFirst() {
        // Both sources at -1 is the state left by a reset, where getPosition() is -1.
        return mCursor1.isBeforeFirst() && mCursor2.isBeforeFirst();
    }

    @Override
    public boolean isClosed() {
        return mCursor1.isClosed() || mCursor2.isClosed();
    }

    @Override
    public boolean isFirst() {
        return getPosition() == 0;
    }

    @Override
    public boolean isLast() {
        // With 3 + 2 rows, the last joined position is 4.
        return getPosition() == getCount() - 1;
    }

    @Override
    public boolean isNull(final int columnIndex) {
        return mCurrentCursor.isNull(columnIndex);
    }

    @Override
    public boolean move(final int offset) {
        // The relative offset is turned into an absolute joined position, so every step still goes
        // through moveToPosition.
        return moveToPosition(getPosition() + offset);
    }

    /**
     * Both sources go to their first rows, and the loser is sent back to -1 so that getPosition()
     * becomes -1 + 0 + 1 = 0.
     */
    @Override
    public boolean moveToFirst() {

        boolean available = false;

        final OrderedCursor cursor1 = mCursor1;
        final OrderedCursor cursor2 = mCursor2;

        final boolean cursor1Avarable = cursor1.moveToFirst();
        final boolean cursor2Avarable = cursor2.moveToFirst();

        if (cursor1Avarable) {
            if (cursor2Avarable) {

                if (compare(cursor1, cursor2) > 0) {
                    cursor2.moveToPosition(-1);
                    mCurrentCursor = cursor1;
                } else {
                    cursor1.moveToPosition(-1);
                    mCurrentCursor = cursor2;
                }

            } else {
                cursor2.moveToPosition(-1);
                mCurrentCursor = cursor1;
            }
            available = true;

        } else if (cursor2Avarable) {
            cursor1.moveToPosition(-1);
            mCurrentCursor = cursor2;
            available = true;
        }

        return available;
    }

    /**
     * The last joined row has the lowest order, so the source whose last row has the smaller order
     * becomes current. Both sources stay on their last rows, giving (n1 - 1) + (n2 - 1) + 1 =
     * getCount() - 1.
     */
    @Override
    public boolean moveToLast() {

        boolean available = false;

        final OrderedCursor cursor1 = mCursor1;
        final OrderedCursor cursor2 = mCursor2;

        final boolean cursor1Avarable = cursor1.moveToLast();
        final boolean cursor2Avarable = cursor2.moveToLast();

        if (cursor1Avarable) {
            if (cursor2Avarable) {

                // Here cursor1's last row has the greater order and was presented earlier, so
                // cursor2 holds the final row.
                if (compare(cursor1, cursor2) > 0) {
                    mCurrentCursor = cursor2;
                } else {
                    mCurrentCursor = cursor1;
                }

            } else {
                mCurrentCursor = cursor1;
            }
            available = true;
        } else if (cursor2Avarable) {
            mCurrentCursor = cursor2;
            available = true;
        }

        return available;
    }

    /**
     * Any negative target resets both sources and returns true. Other targets are reached by
     * stepping one row at a time, which may start from the first or last row. It returns false as
     * soon as a step fails, for example on an empty join or a target at or beyond getCount().
     */
    @Override
    public boolean moveToPosition(final int position) {

        final long oldPosition = getPosition();

        boolean available = false;

        final long startTime = SystemClock.currentThreadTimeMillis();

        if (position < 0) {
            mCursor1.moveToPosition(-1);
            mCursor2.moveToPosition(-1);
            mCurrentCursor = mCursor1;
            final long endTime = SystemClock.currentThreadTimeMillis();
            available = true;
        } else if (oldPosition == position) {
            // Already there, so neither source moves.
            available = true;
        } else {

            // Position optimization: restart from the nearer end if it is closer than the current position
            final long distanceFromHead = Math.abs(position);
            // This distance uses the current source's own position, not the joined one. For
            // example, with count 10, target 8 and current source at 2, the distances are 8 from
            // head, 2 from last and 6 from current.
            final long distanceFromLast = Math.abs(getCount() - position);
            final long distanceCurrent = Math.abs(mCurrentCursor.getPosition() - position);

            // In that example 6 > 2, so a restart happens, and since 8 > 2 it starts from
            // moveToLast at joined 9. One moveToPrevious then reaches 8.
            if ((distanceCurrent > distanceFromHead) || (distanceCurrent > distanceFromLast)) {
                if (distanceFromHead <= distanceFromLast) {
                    if (!moveToFirst()) {
                        final long endTime = SystemClock.currentThreadTimeMillis();
                        return available;
                    }
                } else {
                    if (!moveToLast()) {
                        final long endTime = SystemClock.currentThreadTimeMillis();
                        return available;
                    }
                }
            }

            // Only one of the two loops runs, because the first loop ends exactly at the target
            // unless it fails.
            if (position < getPosition()) {
                while (position < getPosition()) {
                    if (!moveToPrevious()) {
                        final long endTime = SystemClock.currentThreadTimeMillis();
                        return available;
                    }
                }
            }

            if (position > getPosition()) {
                while (position > getPosition()) {
                    if (!moveToNext()) {
                        final long endTime = SystemClock.currentThreadTimeMillis();
                        return available;
                    }
                }
            }

            final long endTime = SystemClock.currentThreadTimeMillis();
            available = true;

        }

        return available;
    }

    /**
     * Each source that has another row advances one row, and the source with the greater order
     * keeps its new row. The other is stepped back, so the joined position rises by exactly one.
     */
    @Override
    public boolean moveToNext() {

        boolean available = false;

        final OrderedCursor cursor1 = mCursor1;
        final OrderedCursor cursor2 = mCursor2;

        // The isLast check stops a source from stepping past its end, so an exhausted source stays
        // on its last consumed row and keeps the position sum correct.
        boolean cursor1Avarable = !cursor1.isAfterLast() && !cursor1.isLast() && cursor1.moveToNext();
        boolean cursor2Avarable = !cursor2.isAfterLast() && !cursor2.isLast() && cursor2.moveToNext();

        if (cursor1Avarable) {
            if (cursor2Avarable) {
                // For example, cursor1 moves 0 to 1 and cursor2 moves -1 to 0. If cursor1 wins,
                // cursor2 returns to -1 and the sum is 1 + -1 + 1 = 1.
                if (compare(cursor1, cursor2) > 0) {
                    cursor2.moveToPrevious();
                    mCurrentCursor = cursor1;
                } else {
                    cursor1.moveToPrevious();
                    mCurrentCursor = cursor2;
                }
            } else {
                mCurrentCursor = cursor1;
            }
            available = true;
        } else if (cursor2Avarable) {
            mCurrentCursor = cursor2;
            available = true;
        } else if (isLast()) {
            // Past the last joined row, the current source steps to after-last so that
            // getPosition() reaches getCount() and isAfterLast() reports true.
            mCurrentCursor.moveToNext();
        }

        return available;
    }

    /**
     * The current source steps back one row. The new current row is whichever of the two sources'
     * rows was presented later, which is the one with the lower order.
     */
    @Override
    public boolean moveToPrevious() {

        boolean available = false;

        final Cursor currentCursor = mCurrentCursor;
        // The other source is already parked on its last consumed row, so it needs no move.
        final Cursor beforCursor = (currentCursor == mCursor1) ? mCursor2 : mCursor1;

        boolean currentAvailable = !currentCursor.isBeforeFirst() && !currentCursor.isFirst() && currentCursor.moveToPrevious();
        // A source at -1 has consumed nothing, and one past its end has no row to offer.
        boolean beforAvailable = !beforCursor.isBeforeFirst() && !beforCursor.isAfterLast();

        if (currentAvailable) {
            if (beforAvailable) {
                // Unlike moveToNext, the lower order wins here, because the row at the new
                // position was presented after the other source's parked row.
                if (compare(mCursor1, mCursor2) > 0) {
                    mCurrentCursor = mCursor2;
                } else {
                    mCurrentCursor = mCursor1;
                }
            } else {
                mCurrentCursor = currentCursor;
            }
            available = true;
        } else if (beforAvailable) {
            // The current source was on its first row. Dropping it to -1 lowers the position sum
            // by one while the other source becomes current.
            currentCursor.moveToPosition(-1);
            mCurrentCursor = beforCursor;
            available = true;
        }

        return available;
    }

    @Override
    public void registerContentObserver(final ContentObserver observer) {
        // Content changes in either source reach the observer directly. It is not kept in
        // mDataSetObservers.
        mCursor1.registerContentObserver(observer);
        mCursor2.registerContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        mDataSetObservers.add(observer);
    }

    @Override
    public boolean requery() {
        // The second source is requeried only if the first succeeds.
        boolean available = mCursor1.requery() && mCursor2.requery();
        if (available) {
            // Both sources are reset before moving to row 0, so moveToPosition starts from a known
            // state rather than stale positions.
            mCursor1.moveToPosition(-1);
            mCursor2.moveToPosition(-1);
            moveToPosition(0);
            dataSetObserversOnChanged();
        }
        return available;
    }

    @Override
    public Bundle respond(final Bundle extras) {
        // These delegate only to whichever source is current at the time of the call.
        return mCurrentCursor.respond(extras);
    }

    @Override
    public void setNotificationUri(final ContentResolver cr, final Uri uri) {
        mCurrentCursor.setNotificationUri(cr, uri);
    }

    @Override
    public Uri getNotificationUri() {
        return mCurrentCursor.getNotificationUri();
    }

    @Override
    public void setExtras(final Bundle extras) {
        mCurrentCursor.setExtras(extras);
    }

    @Override
    public void unregisterContentObserver(final ContentObserver observer) {
        mCursor1.unregisterContentObserver(observer);
        if (mCursor2 != null) {
            mCursor2.unregisterContentObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        mDataSetObservers.remove(observer);
    }

    /**
     * Row updates and deletes are not supported. Each of these methods returns false without
     * touching the sources, and abortUpdates does nothing.
     */
    public boolean supportsUpdates() {
        return false;
    }

    public boolean hasUpdates() {
        return false;
    }

    public boolean updateBlob(final int columnIndex, final byte[] value) {
        return false;
    }

    public boolean updateDouble(final int columnIndex, final double value) {
        return false;
    }

    public boolean updateFloat(final int columnIndex, final float value) {
        return false;
    }

    public boolean updateInt(final int columnIndex, final int value) {
        return false;
    }

    public boolean commitUpdates(final Map<? extends Long, ? extends Map<String, Object>> values) {
        return false;
    }

    public boolean deleteRow() {
        return false;
    }

    public boolean updateLong(final int columnIndex, final long value) {
        return false;
    }

    public boolean updateShort(final int columnIndex, final short value) {
        return false;
    }

    public boolean updateString(final int columnIndex, final String value) {
        return false;
    }

    public boolean updateToNull(final int columnIndex) {
        return false;
    }

    public boolean commitUpdates() {
        return false;
    }

    public void abortUpdates() {
    }
}
