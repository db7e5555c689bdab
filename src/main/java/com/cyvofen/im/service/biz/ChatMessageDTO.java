/*
 * Converts messages between ChatMessage and the form the chat server sends and receives. The
 * ChatMessage constructor copies each field, turning the three enums into their int values and the
 * send date into epoch milliseconds. For image and voice messages it also reads the local file
 * into Base64 and records the file's name. getMessage does the reverse for an incoming message and
 * marks it unread. No file is attached in that direction.
 */
package com.cyvofen.im.service.biz;

import android.util.Base64;

import com.cyvofen.im.model.ChatMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A message as the chat server speaks it. A picture or voice message has no content until the
 * server stores its file, so the upload carries the file (Base64) and its name; the server
 * answers the file's URL as the content.
 */
public class ChatMessageDTO {

    private Long id;
    private String content;
    private long sendTime;
    private int type;
    private int status;
    private int category;
    private String senderId;
    private String senderName;
    private String senderPortrait;
    private String receiverId;
    private String receiverName;
    private String receiverPortrait;
    private String receiverType;
    private String uniqueIdentification;
    private int voiceDuration;
    private long localId;
    private String fileName;
    private String file;

    public ChatMessageDTO() {
    }

    public ChatMessageDTO(ChatMessage message) {
        id = message.getMessageId();
        content = message.getContent();
        // The send time, type, status and category are dereferenced with no check, so all four
        // must be set before converting.
        sendTime = message.getSendTime().getTime();
        type = message.getType().getValue();
        status = message.getStatus().getValue();
        category = message.getCategory().getValue();
        senderId = message.getSenderId();
        senderName = message.getSenderName();
        senderPortrait = message.getSenderPortrait();
        receiverId = message.getReceiverId();
        receiverName = message.getReceiverName();
        receiverPortrait = message.getReceiverPortrait();
        receiverType = message.getReceiverType();
        uniqueIdentification = message.getUniqueId();
        voiceDuration = message.getVoiceDuration();
        localId = message.getLocalId();
        String path = message.getLocalContent();
        // The path's extension is swapped, so for example a local .../v1.wav is uploaded as
        // .../v1.spx.
        if (message.getType() == ChatMessage.MessageType.voice) {
            // the Speex file that IMActivity.compressAudio writes beside the .wav
            path = path.replace(".wav", ".spx");
        }
        // Text, card and every other type carry no file, so fileName and file stay null.
        if (path != null && (message.getType() == ChatMessage.MessageType.image
                || message.getType() == ChatMessage.MessageType.voice)) {
            File f = new File(path);
            fileName = f.getName();
            // NO_WRAP leaves out line breaks, so the Base64 string is one unbroken value.
            file = Base64.encodeToString(read(f), Base64.NO_WRAP);
        }
    }

    /**
     * The received message, not yet read.
     */
    public ChatMessage getMessage() {
        ChatMessage message = new ChatMessage();
        message.setMessageId(id);
        message.setContent(content);
        message.setSendTime(new Date(sendTime));
        // Each valueOf(int) returns null for a code that matches no constant, for example a type
        // of 42.
        message.setType(ChatMessage.MessageType.valueOf(type));
        message.setStatus(ChatMessage.MessageStatus.valueOf(status));
        message.setCategory(ChatMessage.MessageCategory.valueOf(category));
        message.setSenderId(senderId);
        message.setSenderName(senderName);
        message.setSenderPortrait(senderPortrait);
        message.setReceiverId(receiverId);
        message.setReceiverName(receiverName);
        message.setReceiverPortrait(receiverPortrait);
        message.setReceiverType(receiverType);
        message.setUniqueId(uniqueIdentification);
        message.setVoiceDuration(voiceDuration);
        message.setLocalId(localId);
        message.setIsRead(false);
        return message;
    }

    /**
     * Reads the file in 8 KB chunks. On an IOException it prints the trace and returns whatever
     * bytes were read so far. A missing file therefore yields an empty array and an empty Base64
     * string.
     */
    private static byte[] read(File f) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
