// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
// Java, because callers both call setVersionName(...) and read versionName.
package com.xuexiang.xupdate.entity;

/**
 * One version answer from the update server, as the parser builds it.
 */
public class UpdateEntity {
    private boolean mHasUpdate;
    private int mVersionCode;
    private String mVersionName = "";
    private String mUpdateContent = "";
    private String mDownloadUrl = "";
    private boolean mShowNotification;

    public boolean isHasUpdate() {
        return mHasUpdate;
    }

    public UpdateEntity setHasUpdate(boolean hasUpdate) {
        mHasUpdate = hasUpdate;
        return this;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public UpdateEntity setVersionCode(int versionCode) {
        mVersionCode = versionCode;
        return this;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public UpdateEntity setVersionName(String versionName) {
        mVersionName = versionName;
        return this;
    }

    public String getUpdateContent() {
        return mUpdateContent;
    }

    public UpdateEntity setUpdateContent(String updateContent) {
        mUpdateContent = updateContent;
        return this;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public UpdateEntity setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
        return this;
    }

    public boolean isShowNotification() {
        return mShowNotification;
    }

    public UpdateEntity setShowNotification(boolean showNotification) {
        mShowNotification = showNotification;
        return this;
    }
}
