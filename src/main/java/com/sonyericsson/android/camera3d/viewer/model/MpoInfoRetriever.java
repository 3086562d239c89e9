/*
 * Wraps a media cursor and turns its rows into MpoInfo objects by index. Every cursor access takes
 * one lock, so release can close the cursor while other threads read. Two subclasses can put a
 * virtual first entry in front of the rows: WithCurrentFile always adds one for a plain file, and
 * WithCurrentMpoInfo adds the current picture only when it was not found among the first rows.
 * getSelectedIndex tells the caller which position holds the current item. After release, the row
 * count drops to 0 and cursor lookups return null.
 */
package com.sonyericsson.android.camera3d.viewer.model;

import android.database.Cursor;

import com.sonyericsson.android.camera3d.viewer.Constants;

import java.io.File;

public class MpoInfoRetriever {

    private static final String TAG = MpoInfoRetriever.class.getSimpleName();

    /**
     * Lock for mCursor, taken by release and by every read.
     */
    private final Object mCursorAccessSection;

    private Cursor mCursor;

    /**
     * Column indexes are resolved once in the constructor. getColumnIndex gives -1 for an absent
     * column.
     */
    private int mIndexOfId;

    private int mIndexOfDateTaken;

    private int mIndexOfOrientation;

    private int mIndexOfMimeType;

    private int mIndexOfData;

    private int mIndexOfMpoType;

    private int mIndexOfThumbMagic;

    public static class WithCurrentMpoInfo extends MpoInfoRetriever {

        private int mSelectedIndex;

        private MpoInfo mCurrentMpoInfo;

        /**
         * Scans the first photoStackNum rows for one whose id equals the current entry's id, and
         * stops at the first match. Example: with photoStackNum 3 and the id in row 1,
         * mSelectedIndex becomes 1. If the id is not in rows 0 to 2, it stays -1 and the current
         * entry becomes virtual position 0.
         */
        public WithCurrentMpoInfo(Cursor cursor, MpoInfo currentMpoInfo, int photoStackNum) {
            super(cursor);
            mCurrentMpoInfo = currentMpoInfo;
            mSelectedIndex = -1;
            for (int i = 0; i < photoStackNum; ++i) {
                initCurrentMpoInfoIndex(i);
                if (getSelectedIndex() != -1) {
                    break;
                }
            }
        }

        private void initCurrentMpoInfoIndex(int photoIndex) {
            if (super.getCount() > 0) {
                MpoInfo demandedMpoInfo = super.get(photoIndex);
                if (demandedMpoInfo != null) {
                    if (mCurrentMpoInfo.mId == demandedMpoInfo.mId) {
                        mSelectedIndex = photoIndex;
                    }
                }
            }
        }

        /**
         * When found, positions map straight to rows. When not found, position 0 is the current
         * entry and each other position n reads row n-1, so position 3 reads row 2.
         */
        @Override
        public MpoInfo get(int index) {
            if (getSelectedIndex() != -1) {
                return super.get(index);
            } else {
                if (index == 0) {
                    return mCurrentMpoInfo;
                }
                return super.get(index - 1);
            }
        }

        @Override
        public int getCount() {
            if (getSelectedIndex() != -1) {
                return super.getCount();
            }
            return super.getCount() + 1;
        }

        /**
         * -1 means the current entry was not among the scanned rows; get then serves it at
         * position 0.
         */
        @Override
        public int getSelectedIndex() {
            return mSelectedIndex;
        }
    }

    /**
     * mHasCurrentFile is set in the constructor and never cleared. Position 0 is therefore always
     * a new path-only MpoInfo with mime type image/mpo, and cursor rows start at position 1.
     */
    private static class WithCurrentFile extends MpoInfoRetriever {

        private final File mCurrentFile;

        private boolean mHasCurrentFile;

        public WithCurrentFile(Cursor cursor, File currentFile) {
            super(cursor);
            mCurrentFile = currentFile;
            mHasCurrentFile = true;
        }

        @Override
        public MpoInfo get(int index) {
            if (mHasCurrentFile) {
                if (index == 0) {
                    return new MpoInfo(mCurrentFile.getPath(), "image/mpo");
                } else {
                    return super.get(index - 1);
                }
            } else {
                return super.get(index);
            }
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            return mHasCurrentFile ? count + 1 : count;
        }

        /**
         * Always 0, because the file entry is always first.
         */
        @Override
        public int getSelectedIndex() {
            return 0;
        }
    }

    public static MpoInfoRetriever create(Cursor cursor) {
        return new MpoInfoRetriever(cursor);
    }

    public static MpoInfoRetriever createWithCurrentFile(Cursor cursor, File currentFile) {
        return new WithCurrentFile(cursor, currentFile);
    }

    public static MpoInfoRetriever createWithCurrentMpoInfo(Cursor cursor,
            MpoInfo currentMpoInfo, int photoStackNum) {
        return new WithCurrentMpoInfo(cursor, currentMpoInfo, photoStackNum);
    }

    /**
     * Private, so instances come only from the three factories.
     */
    private MpoInfoRetriever(Cursor cursor) {
        mCursorAccessSection = new Object();
        mCursor = cursor;
        mIndexOfId = mCursor.getColumnIndex("_id");
        mIndexOfDateTaken = mCursor.getColumnIndex("datetaken");
        mIndexOfOrientation = mCursor.getColumnIndex("orientation");
        mIndexOfMimeType = mCursor.getColumnIndex("mime_type");
        mIndexOfData = mCursor.getColumnIndex("_data");
        mIndexOfMpoType = mCursor.getColumnIndex("type");
        mIndexOfThumbMagic = mCursor.getColumnIndex("mini_thumb_magic");
    }

    /**
     * Safe to call twice. Setting mCursor to null makes later get calls return null and getCount
     * return 0.
     */
    public void release() {
        synchronized (mCursorAccessSection) {
            if (mCursor != null) {
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
                mCursor = null;
            }
        }
    }

    /**
     * moveToPosition returns false for an out-of-range index, including a negative one, which
     * gives null.
     */
    public MpoInfo get(int index) {
        MpoInfo info = null;
        synchronized (mCursorAccessSection) {
            if ((mCursor != null) && mCursor.moveToPosition(index)) {
                info = convert(mCursor);
            }
        }
        return info;
    }

    /**
     * Returns null when the type maps to null or when any read throws.
     */
    private MpoInfo convert(Cursor cursor) {
        if ((cursor != null) && !cursor.isBeforeFirst() && !cursor.isAfterLast()) {
            try {
                int id = cursor.getInt(mIndexOfId);
                long dataTaken = cursor.getLong(mIndexOfDateTaken);
                int orientation = cursor.getInt(mIndexOfOrientation);
                String mimetype = cursor.getString(mIndexOfMimeType);
                String data = cursor.getString(mIndexOfData);
                boolean hasThumbnail = hasThumbnail(cursor);
                Constants.Camera3DMpoType type = getMpoType(cursor);
                if (type != null) {
                    return new MpoInfo(id, data, dataTaken, orientation,
                            mimetype, type, hasThumbnail);
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    private Constants.Camera3DMpoType getMpoType(Cursor cursor) {
        String mpoTypeString = cursor.getString(mIndexOfMpoType);
        return Constants.Camera3DMpoType.fromString(mpoTypeString);
    }

    /**
     * True only when mini_thumb_magic parses as a non-zero long. Null, empty or non-numeric text
     * counts as no thumbnail.
     */
    private boolean hasThumbnail(Cursor cursor) {
        try {
            String externalId = cursor.getString(mIndexOfThumbMagic);
            if (Long.parseLong(externalId) != 0) {
                return true;
            }
        } catch (NumberFormatException e) {
        }
        return false;
    }

    /**
     * Raw row count, not including any virtual entry a subclass adds.
     */
    public int getCount() {
        synchronized (mCursorAccessSection) {
            if (mCursor == null) {
                return 0;
            } else {
                return mCursor.getCount();
            }
        }
    }

    public void dump() {
    }

    /**
     * The base retriever has no current item and reports position 0.
     */
    public int getSelectedIndex() {
        return 0;
    }
}
