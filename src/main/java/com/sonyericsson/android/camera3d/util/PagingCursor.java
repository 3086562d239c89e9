/*
 * Presents one database result as a single Android Cursor while fetching rows from
 * ProviderAccessGateway in pages of mPagingSize rows. The constructor and requery record the total
 * row count and load the first page. moveToPosition clamps the requested position and asks
 * getContainer for a cached page covering it; on a miss, shiftCache queries the page-aligned
 * block. Up to three pages stay open, rotated so the page holding the current row sits in
 * mCurrentCur, which every column getter reads from. With a paging size of zero or less, the total
 * comes from the first query's cursor instead of a separate count query.
 */
package com.sonyericsson.android.camera3d.util;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.android.camera3d.viewer.service.ProviderAccessGateway;

import java.util.Map;

/**
 * This implementation of Cursor get a reference
 * of ProviderAccessGateway instance and query
 * the limit count database row at once.
 * PagingCursor queries continuous data by
 * doing multiple queries with limitation.
 */
public class PagingCursor implements Cursor {

    private static final String TAG = "PagingCursor";

    /** Current cursor reference */
    private CursorContainer mCurrentCur;

    /** Previous cursor reference */
    private CursorContainer mPrevCur = null;

    /** Back of the previous current reference */
    private CursorContainer mPrevToCur = null;

    /** Uri of database */
    private final Uri mUri;

    /** Protection argument of query */
    private final String [] mProtection;

    /** WHERE phrase of query */
    private final String mWhere;

    /** Order phrase of query */
    private final String mOrder;

    /** Paging count of once query */
    private final int mPagingSize;

    /** Gateway of database */
    private final ProviderAccessGateway mDatabaseAccess;

    /** Position of result output */
    private int mPosition = -1;

    /** Total num of query */
    private int mTotalNum = 0;

    /**
     * Observers added through registerDataSetObserver; deactivate notifies them of invalidation
     * and requery notifies them of a change.
     */
    private DataSetObservable mDataSetObservable = new DataSetObservable();

    /**
     * The container holds Cursor, the starting offset of the container and the
     * size of it.
     */
    private static class CursorContainer {
        /**
         * Cursor for one page. It may be null when the page query returned null; the container
         * then has size 0 and covers no position.
         */
        public Cursor mCur;
        /**
         * Absolute row number of the page's first row. Pages loaded by shiftCache start at a
         * multiple of mPagingSize.
         */
        public int mStartIndex;
        public int mSize;

        public CursorContainer(Cursor cur, int startIndex) {
            mCur = cur;
            mStartIndex = startIndex;
            if (cur != null) {
                mSize = cur.getCount();
            } else {
                mSize = 0;
            }
        }

        /**
         * Half-open range check. With mStartIndex 20 and mSize 10, positions 20 through 29 match
         * and 30 does not. An empty container matches nothing.
         */
        public boolean isContain(int position) {
            return (mStartIndex <= position
                    && (mStartIndex + mSize) > position);
        }
    }

    /**
     * Constructor
     * 
     * @param databaseAccess Instance of ProviderAccessGateway
     * @param uri Uri for database
     * @param protection Protection argument of query
     * @param where WHERE phrase of query
     * @param order order phrase of query
     * @param pagingSize Paging count of once query
     * @throws IllegalArgumentException Thrown when the databaseAccess or uri is null
     */
    public PagingCursor(ProviderAccessGateway databaseAccess, Uri uri, String[] protection, String where, String order, int pagingSize)
        throws IllegalArgumentException {
        // Both the gateway and the uri are used by every query, so construction stops here without
        // them.
        if (databaseAccess == null || uri == null) {
            throw new IllegalArgumentException("Invalid Param");
        }
        mUri = uri;
        mPagingSize = pagingSize;
        // Copies the projection so later changes to the caller's array do not alter page queries.
        // A null protection array throws NullPointerException at this length read.
        mProtection = new String[protection.length];
        System.arraycopy(protection, 0, mProtection, 0, mProtection.length);
        mWhere = where;
        mOrder = order;

        mDatabaseAccess = databaseAccess;
        // With paging, the total comes from a separate query over the whole selection, because the
        // first page holds at most mPagingSize rows.
        if (mPagingSize > 0) {
            mTotalNum = (int)getTotalCount();
            // getTotalCount returns -1 when the gateway returns no cursor, and the constructor
            // treats that as failure.
            if (mTotalNum < 0) {
                throw new IllegalArgumentException();
            }
            Cursor c = queryWithLimitOffset(mPagingSize, 0);
            if (c == null) {
                throw new IllegalArgumentException();
            } else {
                mCurrentCur = new CursorContainer(c, 0);
            }
        } else {
            // Without paging, the first query is taken as the whole result, so its row count
            // becomes the total.
            Cursor c = queryWithLimitOffset(mPagingSize, 0);
            if (c == null) {
                throw new IllegalArgumentException();
            } else {
                mTotalNum = c.getCount();
                mCurrentCur = new CursorContainer(c, 0);
            }
        }
    }

    @Override
    public void close() {
        if (mCurrentCur != null && mCurrentCur.mCur != null) {
            mCurrentCur.mCur.close();
        }
        // Setting mCurrentCur to null makes isClosed return true and leaves later calls to close
        // nothing to close.
        mCurrentCur = null;
        // Earlier pages are closed as well, so no page cursor stays open after close.
        if (mPrevCur != null && mPrevCur.mCur != null) {
            mPrevCur.mCur.close();
        }
        if (mPrevToCur != null && mPrevToCur.mCur != null) {
            mPrevToCur.mCur.close();
        }
        mPrevCur = null;
        mPrevToCur = null;
    }

    @Deprecated
    public boolean commitUpdates() {
        // Update and delete calls are not supported. Each returns false and changes nothing.
        return false;
    }

    @Deprecated
    public boolean commitUpdates(Map<? extends Long, ? extends Map<String, Object>> values) {
        return false;
    }

    /**
     * Get total count number by database query without paging.
     * 
     * @return total count number.
     */
    private long getTotalCount() {
        // Passes a limit and offset of 0, which the method's contract treats as reading the
        // selection without paging. Only the row count is kept, and the cursor is closed at once.
        Cursor cursor = mDatabaseAccess.query(mUri, mProtection, mWhere, mOrder, 0, 0);
        long ret = -1;
        if (null != cursor) {
            ret = cursor.getCount();
            cursor.close();
        }
        return ret;
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        if (mCurrentCur == null || mCurrentCur.mCur == null) {
            return;
        }

        mCurrentCur.mCur.copyStringToBuffer(columnIndex, buffer);
    }

    @Deprecated
    public void abortUpdates() {
    }

    @Deprecated
    public boolean deleteRow() {
        return false;
    }

    @Override
    public void deactivate() {
        if (mPrevToCur != null) {
            mPrevToCur.mCur.deactivate();
        }
        if (mPrevCur != null) {
            mPrevCur.mCur.deactivate();
        }
        if (mCurrentCur != null) {
            mCurrentCur.mCur.deactivate();
            // Observers are notified only when a current page exists.
            mDataSetObservable.notifyInvalidated();
        }
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return new byte[0];
        } else {
            return mCurrentCur.mCur.getBlob(columnIndex);
        }
    }

    @Override
    public int getColumnCount() {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return 0;
        } else {
            return mCurrentCur.mCur.getColumnCount();
        }
    }

    @Override
    public int getColumnIndex(String columnName) {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return 0;
        } else {
            return mCurrentCur.mCur.getColumnIndex(columnName);
        }
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return mCurrentCur.mCur.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return "";
        } else {
            return mCurrentCur.mCur.getColumnName(columnIndex);
        }
    }

    @Override
    public String[] getColumnNames() {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return new String[0];
        } else {
            return mCurrentCur.mCur.getColumnNames();
        }
    }

    @Override
    public int getCount() {
        // Returns the total across all pages, not the size of the loaded page. After close it
        // returns 0.
        if (mCurrentCur != null && mCurrentCur.mCur != null) {
            if (mPagingSize <= 0) {
                mCurrentCur.mCur.getCount();
            }

            return mTotalNum;
        } else {
            return 0;
        }
    }

    @Override
    public double getDouble(int columnIndex) {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return 0.0;
        } else {
            return mCurrentCur.mCur.getDouble(columnIndex);
        }
    }

    @Override
    public Bundle getExtras() {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return null;
        } else {
            return mCurrentCur.mCur.getExtras();
        }
    }

    @Override
    public float getFloat(int columnIndex) {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return 0.0f;
        } else {
            return mCurrentCur.mCur.getFloat(columnIndex);
        }
    }

    @Override
    public int getInt(int columnIndex) {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return 0;
        } else {
            return mCurrentCur.mCur.getInt(columnIndex);
        }
    }

    @Override
    public long getLong(int columnIndex) {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return 0;
        } else {
            return mCurrentCur.mCur.getLong(columnIndex);
        }
    }

    @Override
    public int getPosition() {
        // Absolute position across all pages, stored even when out of range. Page cursors hold
        // positions relative to their start index.
        return mPosition;
    }

    @Override
    public short getShort(int columnIndex) {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return (short)0;
        } else {
            return mCurrentCur.mCur.getShort(columnIndex);
        }
    }

    @Override
    public String getString(int columnIndex) {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return "";
        } else {
            return mCurrentCur.mCur.getString(columnIndex);
        }
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return mCurrentCur.mCur.getWantsAllOnMoveCalls();
    }

    @Deprecated
    public boolean hasUpdates() {
        return false;
    }

    @Override
    public boolean isAfterLast() {
        // Compares against the total, so with mTotalNum 0 any position of 0 or more counts as
        // after last.
        return (mPosition >= mTotalNum) ? true : false;
    }

    @Override
    public boolean isBeforeFirst() {
        return (mPosition < 0) ? true : false;
    }

    @Override
    public boolean isClosed() {
        if (mCurrentCur == null || (mCurrentCur.mCur == null)) {
            return true;
        } else {
            return mCurrentCur.mCur.isClosed();
        }
    }

    @Override
    public boolean isFirst() {
        return (mPosition == 0) ? true : false;
    }

    @Override
    public boolean isLast() {
        return (mPosition == (mTotalNum - 1)) ? true : false;
    }

    @Override
    public boolean isNull(int columnIndex) {
        return mCurrentCur.mCur.isNull(columnIndex);
    }

    @Override
    public boolean move(int offset) {
        // A relative move becomes an absolute one: from position 5, an offset of -2 asks for
        // position 3.
        int newpos = mPosition + offset;
        return moveToPosition(newpos);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        // With no rows this requests position -1, so the move fails.
        return moveToPosition(mTotalNum - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        int tmpPosition;
        CursorContainer cc = null;
        // With no rows no page is looked up, so the move fails, but the requested position is
        // still recorded below.
        if (mTotalNum > 0) {
            // Clamps the lookup so a page is still found for out-of-range requests. With 25 rows,
            // -1 looks up row 0 and 30 looks up row 24.
            tmpPosition = Math.max(0, Math.min(mTotalNum - 1, position));
            cc = getContainer(tmpPosition);
            if (cc == null) {
                // Cache miss.
                // Shift currentCursor to previous.
                cc = shiftCache(tmpPosition);
            }
        }
        // Keeps the unclamped position, so isBeforeFirst and isAfterLast report moves past either
        // end.
        mPosition = position;

        if (cc == null) {
            return false;
        } else if (cc.mCur == null) {
            return false;
        } else {
            // The page cursor receives the offset within its page: position 23 in a page starting
            // at 20 moves it to row 3. An out-of-range position gives an offset such as -1 or one
            // past the page size, and the page cursor returns false for it.
            return cc.mCur.moveToPosition(mPosition - cc.mStartIndex);
        }
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPosition - 1);
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Null observers are ignored. A second registration of the same observer makes
        // DataSetObservable throw, and that exception is swallowed, so the observer stays
        // registered once.
        if (observer != null) {
            try {
                mDataSetObservable.registerObserver(observer);
            } catch (IllegalStateException e) {
                // Already registered.
            }
        }
    }

    @Override
    public boolean requery() {
        // Closing first releases every cached page. The previous-page slots then stay null until
        // the next cache miss fills them.
        close();

        Cursor c = null;
        if (mPagingSize > 0) {
            mTotalNum = (int)getTotalCount();
            if (mTotalNum < 0) {
                // A failed count query here gives an empty result instead of the exception the
                // constructor throws.
                mTotalNum = 0;
            }
            c = queryWithLimitOffset(mPagingSize, 0);
        } else {
            c = queryWithLimitOffset(mPagingSize, 0);
            if (c == null) {
                mTotalNum = 0;
            } else {
                mTotalNum = c.getCount();
            }
        }
        // When c is null the container is empty, so isClosed reports true and getCount returns 0.
        mCurrentCur = new CursorContainer(c, 0);
        // The position returns to before-first, as on a fresh cursor.
        mPosition = -1;
        mDataSetObservable.notifyChanged();
        return true;
    }

    @Override
    public Bundle respond(Bundle extras) {
        return null;
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public void setExtras(Bundle extras) {
    }

    @Deprecated
    public boolean supportsUpdates() {
        return false;
    }

    @Deprecated
    public boolean updateBlob(int columnIndex, byte[] value) {
        return false;
    }

    @Deprecated
    public boolean updateDouble(int columnIndex, double value) {
        return false;
    }

    @Deprecated
    public boolean updateFloat(int columnIndex, float value) {
        return false;
    }

    @Deprecated
    public boolean updateInt(int columnIndex, int value) {
        return false;
    }

    @Deprecated
    public boolean updateLong(int columnIndex, long value) {
        return false;
    }

    @Deprecated
    public boolean updateShort(int columnIndex, short value) {
        return false;
    }

    @Deprecated
    public boolean updateString(int columnIndex, String value) {
        return false;
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Unlike registration, unregistering passes the observer straight to DataSetObservable,
        // which throws for a null or unregistered observer.
        mDataSetObservable.unregisterObserver(observer);
    }

    @Deprecated
    public boolean updateToNull(int columnIndex) {
        return false;
    }

    /**
     * Get CursorContainer which covers position.
     * 
     * @param position Position to lookup container
     * @return Container which has Cursor to access the position. Return null if nothing
     */
    private CursorContainer getContainer(int position) {
        CursorContainer container = null;

        // First, look up current cursor container.
        if (mCurrentCur == null) {
            return null;
        }

        // The current page is checked first because most moves stay inside it.
        if (mCurrentCur.isContain(position)) {
            container = mCurrentCur;
        } else {
            // Second, look up previous cursor container.
            if (mPrevCur == null) {
                return null;
            }

            if (mPrevCur.isContain(position)) {
                // Swaps contents rather than references, so the hit page becomes current and the
                // old current page takes the previous slot. The three slot objects stay distinct.
                swapCursorContainer(mCurrentCur, mPrevCur);
                container = mCurrentCur;
            } else {
                // Last, look up range before mPrevCur.
                if (mPrevToCur == null) {
                    return null;
                }

                // A hit in the oldest page rotates all three slots. For example, with pages 0, 10
                // and 20 in prevTo, prev and current, a hit at 5 leaves 10 in prevTo, 20 in prev
                // and 0 in current.
                if (mPrevToCur.isContain(position)) {
                    swapCursorContainer(mPrevCur, mPrevToCur);
                    swapCursorContainer(mCurrentCur, mPrevCur);
                    container = mCurrentCur;
                } else {
                    return null;
                }
            }
        }

        return container;
    }

    /**
     * Swap source and destination container's content. Use to reuse Cursor instance
     * for same kind of CursorContainer.
     * 
     * @param c1
     * @param c2
     */
    private void swapCursorContainer(CursorContainer c1, CursorContainer c2) {
        // Only the fields move between the two objects, so any other reference to either container
        // sees the swapped content.
        Cursor cWork = c1.mCur;
        int intWork = c1.mStartIndex;
        int intWork2 = c1.mSize;

        c1.mCur = c2.mCur;
        c1.mStartIndex = c2.mStartIndex;
        c1.mSize = c2.mSize;

        c2.mCur = cWork;
        c2.mStartIndex = intWork;
        c2.mSize = intWork2;
    }

    /**
     * Do shiftCache process. When cache miss occurs, shiftCache is called.
     * It doesn't read cache, it shifts cache data path.
     * current cursor -> previous cursor.
     * new cursor -> current cursor.
     * 
     * @param position
     * @return new current CursorContainer
     */
    private CursorContainer shiftCache(int position) {
        Cursor cur = null;
        int offset;
        synchronized (this) {
            // Not found in cache
            // Move mPrevCur to mPrevToCur.
            if (mPrevToCur != null && mPrevToCur.mCur != null) {
                mPrevToCur.mCur.close();
            }
            mPrevToCur = mPrevCur;

            // Move mCurrentCur to mPrevCur.
            mPrevCur = mCurrentCur;

            // Integer division aligns the offset to a page boundary. With mPagingSize 10, position
            // 27 gives offset 20, and rows 20 to 29 are fetched.
            offset = ((position / mPagingSize) * mPagingSize);
            cur = queryWithLimitOffset(mPagingSize, offset);
            // Put to mCurrentCur.
            mCurrentCur = new CursorContainer(cur, offset);
        }
        return mCurrentCur;
    }

    /**
     * Query to database using mDatabaseAccess
     * ,access the database by some limit and offset.
     * 
     * @param limit limit number
     * @param offset offset number
     * @return cursor guide
     */
    private Cursor queryWithLimitOffset(int limit, int offset) {
        // Every page query uses the same uri, projection, selection and order, so pages differ
        // only by limit and offset.
        Cursor c = mDatabaseAccess.query(mUri, mProtection, mWhere, mOrder, limit, offset);
        return c;
    }

    @Override
    public int getType(int columnIndex) {
        return FIELD_TYPE_NULL;
    }
}
