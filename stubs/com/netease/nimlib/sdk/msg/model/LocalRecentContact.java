// Part of the stand-in for the NetEase NIM SDK (not an SDK class): the RecentContact the in-process
// IM (LocalIm.kt) keeps per account and session.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.Map;

/**
 * Holds one session for the in-process IM: contact and session type are fixed, and the message
 * getters read through the last message, giving null, undef, success or "" when there is none.
 * setLast also sets time to that message's time unless the message is null, and setTime can
 * override it afterwards.
 */
public class LocalRecentContact implements RecentContact {
    private final String contactId;
    private final SessionTypeEnum sessionType;
    private IMMessage last;
    private int unreadCount;
    private long time;
    private long tag;
    private Map<String, Object> extension;

    public LocalRecentContact(String contactId, SessionTypeEnum sessionType) {
        this.contactId = contactId;
        this.sessionType = sessionType;
    }

    public IMMessage getLast() {
        return last;
    }

    /** The session's last message; null keeps the session with no message. */
    public void setLast(IMMessage last) {
        this.last = last;
        if (last != null) time = last.getTime();
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String getContactId() {
        return contactId;
    }

    @Override
    public String getFromAccount() {
        return last == null ? null : last.getFromAccount();
    }

    @Override
    public String getFromNick() {
        return last == null ? null : last.getFromNick();
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    @Override
    public String getRecentMessageId() {
        return last == null ? null : last.getUuid();
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return last == null ? MsgTypeEnum.undef : last.getMsgType();
    }

    @Override
    public MsgStatusEnum getMsgStatus() {
        return last == null ? MsgStatusEnum.success : last.getStatus();
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    /** The text of the last message, or a bracketed label for the other kinds. */
    @Override
    public String getContent() {
        if (last == null) return "";
        switch (last.getMsgType()) {
            case text:
            case tip:
                return last.getContent() == null ? "" : last.getContent();
            case image:
                return "[图片]";
            case audio:
                return "[语音]";
            case video:
                return "[视频]";
            case file:
                return "[文件]";
            default:
                return last.getContent() == null ? "" : last.getContent();
        }
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public MsgAttachment getAttachment() {
        return last == null ? null : last.getAttachment();
    }

    @Override
    public long getTag() {
        return tag;
    }

    @Override
    public void setTag(long tag) {
        this.tag = tag;
    }

    @Override
    public Map<String, Object> getExtension() {
        return extension;
    }

    @Override
    public void setExtension(Map<String, Object> extension) {
        this.extension = extension;
    }
}
