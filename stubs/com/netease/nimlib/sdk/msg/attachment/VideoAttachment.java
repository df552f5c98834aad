// Stand-in for the NetEase NIM SDK's com.netease.nimlib.sdk.msg.attachment.VideoAttachment. No
// thumbnail is made, so the thumb path and url are null.
package com.netease.nimlib.sdk.msg.attachment;

public class VideoAttachment extends FileAttachment {
    private int width;
    private int height;
    private long duration;

    public VideoAttachment() {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Milliseconds. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public String getThumbPath() {
        return null;
    }

    public String getThumbUrl() {
        return null;
    }
}
