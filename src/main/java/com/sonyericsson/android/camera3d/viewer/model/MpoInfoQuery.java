/*
 * Holds the parameters of one MPO lookup and runs it against a ProviderAccessGateway. Without a
 * current content Uri, execute asks for every entry of the type. With one, it asks for a result
 * built around that Uri and passes along the photo stack number.
 */
package com.sonyericsson.android.camera3d.viewer.model;

import android.net.Uri;

import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.camera3d.viewer.service.ProviderAccessGateway;

public class MpoInfoQuery {

    private final Constants.Camera3DMpoType mMpoTyep;

    private final ProviderAccessGateway mProvider;

    private final Uri mCurrentContent;

    private final int mPhotoStackNum;

    /**
     * The query is fixed at creation. Each call to execute asks the provider again.
     */
    public static MpoInfoQuery create(ProviderAccessGateway provider,
            Constants.Camera3DMpoType type, Uri currentContent, int photoStackNum) {
        return new MpoInfoQuery(provider, type, currentContent, photoStackNum);
    }

    public static MpoInfoQuery create(ProviderAccessGateway provider,
            Constants.Camera3DMpoType type, int photoStackNum) {
        return new MpoInfoQuery(provider, type, null, photoStackNum);
    }

    private MpoInfoQuery(ProviderAccessGateway provider, Constants.Camera3DMpoType type,
            Uri currentContent, int photoStackNum) {
        mProvider = provider;
        mMpoTyep = type;
        mCurrentContent = currentContent;
        mPhotoStackNum = photoStackNum;
    }

    public Constants.Camera3DMpoType getMpoType() {
        return mMpoTyep;
    }

    public MpoInfoRetriever execute() {
        // A null Uri marks the second factory form. The photo stack number is not used on this
        // branch.
        if (mCurrentContent == null) {
            return mProvider.select(mMpoTyep);
        }
        return mProvider.selectWithCurrentContent(mMpoTyep, mCurrentContent, mPhotoStackNum);
    }
}
