package com.cyvofen.im.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One chat message as it is stored in chat_record. rowid is 0 until the row is inserted, and
 * messageId stays null until the server has taken the message.
 */
@Getter
@Setter
public class ChatMessage {

    private long rowid;
    private MessageType type;
    private MessageStatus status;
    private MessageCategory category;
    private String content;
    private String localContent;
    private String senderId;
    private String senderName;
    private String senderPortrait;
    private Date sendTime;
    private String receiverId;
    private String receiverName;
    private String receiverPortrait;
    private String receiverType;
    private boolean read;
    private String uniqueId;
    private int voiceDuration;
    private Long messageId;
    private long localId;
    /** Set by the list adapter: whether the bubble shows the send time. */
    private boolean showTime;

    public void setIsRead(boolean read) {
        this.read = read;
    }

    /** A type, status or category, stored as its value. */
    interface Valued {
        int getValue();
    }

    /** The one of values whose value is given, or null. */
    private static <E extends Valued> E byValue(E[] values, int value) {
        for (E e : values) {
            if (e.getValue() == value) {
                return e;
            }
        }
        return null;
    }

    public enum MessageType implements Valued {
        text(1), image(2), voice(3), card(4), microReport(5), system(6), over(7), score(8), presentGourd(9);

        private final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MessageType valueOf(int value) {
            return byValue(values(), value);
        }
    }

    public enum MessageStatus implements Valued {
        uploading(1), success(2), reUpload(3);

        private final int value;

        MessageStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MessageStatus valueOf(int value) {
            return byValue(values(), value);
        }
    }

    public enum MessageCategory implements Valued {
        chat(1), studio_invite(2), family_invite(3);

        private final int value;

        MessageCategory(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MessageCategory valueOf(int value) {
            return byValue(values(), value);
        }
    }
}
