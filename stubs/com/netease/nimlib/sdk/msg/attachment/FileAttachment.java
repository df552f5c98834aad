// Stand-in for the NetEase NIM SDK's com.netease.nimlib.sdk.msg.attachment.FileAttachment: a file
// kept on this device. The in-process IM uploads nothing, so url is the file:// form of path.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.File;

public class FileAttachment implements MsgAttachment {
    protected String path;
    protected long size;
    protected String url;
    protected String displayName;
    protected String extension;

    public FileAttachment() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        if (path != null) {
            File file = new File(path);
            size = file.length();
            url = file.toURI().toString();
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            extension = dot >= 0 ? name.substring(dot + 1) : "";
            if (displayName == null) {
                displayName = name;
            }
        }
    }

    /**
     * This stub returns the full file's own path as the thumbnail, whereas the SDK keeps a
     * separate, scaled thumbnail file for an attachment.
     */
    public String getThumbPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    @Override
    public String toJson(boolean send) {
        return "{\"path\":\"" + (path == null ? "" : path.replace("\\", "\\\\").replace("\"", "\\\""))
                + "\",\"size\":" + size + ",\"ext\":\"" + (extension == null ? "" : extension) + "\"}";
    }
}
