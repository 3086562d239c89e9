/*
 * Record of one MPO picture, plus a mutable link to a related MPO file. Its helpers turn either
 * the target or the related file into a content Uri, a path or the representative JPEG filename.
 * Entries built from a media row carry its id. Entries built from a bare path use id -1, which
 * getUri takes as the signal to build a file Uri instead.
 */
package com.sonyericsson.android.camera3d.viewer.model;

import android.content.ContentUris;
import android.net.Uri;

import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore;

import java.io.File;

public class MpoInfo {

    private static final String TAG = MpoInfo.class.getSimpleName();

    /**
     * Selects which of the two files an accessor describes.
     */
    public static enum MpoFileType {
        TARGET_MPO_FILE,
        RELATED_MPO_FILE,
    }

    public final int mId;

    public final String mData;

    public final long mDataTaken;

    public final int mOrientation;

    public final String mMimeType;

    public final Constants.Camera3DMpoType mMpoType;

    public final boolean mHasThumbnail;

    /**
     * Zero until the owner sets it. Unlike the other fields, this one and the related path can be
     * changed.
     */
    public int mRelatedMpoFileId;

    public String mRelatedMpoFileIdData;

    public MpoInfo(int id, String data, long datetaken,
            int orientation, String mimetype, Constants.Camera3DMpoType type, boolean hasThumbnail) {
        mId = id;
        mData = data;
        mDataTaken = datetaken;
        mOrientation = orientation;
        mMimeType = mimetype;
        mMpoType = type;
        mHasThumbnail = hasThumbnail;

        mRelatedMpoFileId = 0;
        mRelatedMpoFileIdData = null;
    }

    /**
     * Path-only entry: id and date taken are -1, orientation is 0, the type is UNKNOWN and there
     * is no thumbnail.
     */
    public MpoInfo(String data, String mimetype) {
        mId = -1;
        mData = data;
        mDataTaken = -1;
        mOrientation = 0;
        mMimeType = mimetype;
        mMpoType = Constants.Camera3DMpoType.UNKNOWN;
        mHasThumbnail = false;

        mRelatedMpoFileId = 0;
        mRelatedMpoFileIdData = null;
    }

    /**
     * For the target, id -1 gives a file Uri from mData; any other id is appended to the
     * Mpo3dPictures content URI. The related file always uses the content URI with
     * mRelatedMpoFileId, even while that is still 0. A null type returns null.
     */
    public Uri getUri(MpoFileType type) {
        Uri uri = null;
        if (type == MpoFileType.TARGET_MPO_FILE) {
            if (mId == -1) {
                uri = Uri.fromFile(new File(mData));
            } else {
                uri = ContentUris.withAppendedId(Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI,
                        mId);
            }
        } else if (type == MpoFileType.RELATED_MPO_FILE) {
            uri = ContentUris.withAppendedId(Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI,
                    mRelatedMpoFileId);
        }
        return uri;
    }

    public String getMpoFilename(MpoFileType type) {
        String filename = null;
        if (type == MpoFileType.TARGET_MPO_FILE) {
            filename = mData;
        } else if (type == MpoFileType.RELATED_MPO_FILE) {
            filename = mRelatedMpoFileIdData;
        }
        return filename;
    }

    /**
     * Any type other than TARGET_MPO_FILE, including null, uses the related path. If
     * FileNamingConvention rejects the path with IllegalArgumentException, the result is null.
     */
    public String getRepresentativeJpegFilename(MpoFileType type) {
        String filename = null;
        try {
            FileNamingConvention fileNamingConvention = null;
            if (type == MpoFileType.TARGET_MPO_FILE) {
                fileNamingConvention = new FileNamingConvention(mData);
            } else {
                fileNamingConvention = new FileNamingConvention(mRelatedMpoFileIdData);
            }
            filename = fileNamingConvention.getRepresentativeJpegFilename();
        } catch (IllegalArgumentException e) {
        }
        return filename;
    }

    public void dump() {
    }

}
