/*
 * Checks the message service, ConfigService, DBHelper and the message enums directly, without the
 * chat screen. The tests cover uploading a message and marking a failed one for retry, and
 * downloading only new messages of a conversation. They also cover copying an object's fields into
 * ContentValues, mapping enum values to int codes and back, and keeping settings apart per
 * signed-in user. The tests use the server, messages, app and conversation members inherited from
 * ChatTestBase. Network failure is forced by stopping the server and pointing the HTTP proxy at
 * port 1 on the loopback.
 */
package com.cyvofen.im.service.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.cyvofen.im.ChatTestBase;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.model.ChatMessage.MessageCategory;
import com.cyvofen.im.model.ChatMessage.MessageStatus;
import com.cyvofen.im.model.ChatMessage.MessageType;
import com.cyvofen.im.util.DBHelper;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Date;
import java.util.List;

import host.Host;

public class ChatMessageServiceTest extends ChatTestBase {

    /**
     * The message is stored locally as uploading, and its rowid is set from localAddMessage before
     * the upload. The upload's result is then read back from the newest local row: status success,
     * plus the id and sendTime the server gave.
     */
    @Test
    public void uploadKeepsTheServersIdAndTimeOrMarksTheMessageForRetry() {
        ChatMessage message = Host.message("p1", "d1", MessageType.text, "你好");
        message.setStatus(MessageStatus.uploading);
        message.setRowid(messages.localAddMessage(message));

        ChatMessage sent = messages.remoteUploadMessage(message);

        JsonObject stored = server.messages().get(0);
        assertEquals("你好", stored.get("content").getAsString());
        ChatMessage row = messages.localLastMessages(conversation("d1"), 1).getFirst();
        assertEquals(MessageStatus.success, row.getStatus());
        assertEquals(stored.get("id").getAsLong(), (long) row.getMessageId());
        assertEquals(stored.get("sendTime").getAsLong(), row.getSendTime().getTime());
        // remoteUploadMessage is expected to return the very object it was given, not a copy.
        assertSame(message, sent);

        // With the server stopped and the proxy set to port 1 on the loopback, the second upload
        // cannot connect. Its row is then expected to be marked reUpload.
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        ChatMessage second = Host.message("p1", "d1", MessageType.text, "在吗");
        second.setStatus(MessageStatus.uploading);
        second.setRowid(messages.localAddMessage(second));
        messages.remoteUploadMessage(second);
        assertEquals(MessageStatus.reUpload, messages.localLastMessages(conversation("d1"), 1).getFirst().getStatus());
    }

    /**
     * Each call to remoteMessages returns how many messages it stored for the conversation.
     */
    @Test
    public void downloadStoresOnlyMessagesNewerThanTheLocalMaximum() {
        server.store(Host.json(Host.message("d1", "p1", MessageType.text, "第一条")));
        assertEquals(1, messages.remoteMessages(conversation("d1")));
        server.store(Host.json(Host.message("d1", "p1", MessageType.text, "第二条")));
        // This one has p9 where the others have p1, and it is not expected to be stored or
        // counted.
        server.store(Host.json(Host.message("d1", "p9", MessageType.text, "别人的")));

        assertEquals(1, messages.remoteMessages(conversation("d1")));
        // Nothing is newer than the local maximum any more, so a repeated download stores none.
        assertEquals(0, messages.remoteMessages(conversation("d1")));

        List<ChatMessage> stored = messages.localLastMessages(conversation("d1"), 20);
        assertEquals(2, stored.size());
        // localLastMessages lists the newest first, so index 0 is the second download.
        assertEquals("第二条", stored.get(0).getContent());
        // A downloaded message is expected to arrive unread and with status success.
        assertFalse(stored.get(0).isRead());
        assertEquals(MessageStatus.success, stored.get(0).getStatus());

        JsonObject unknownType = Host.json(Host.message("d1", "p1", MessageType.text, "新版消息"));
        // 99 is not a MessageType code. That message is expected to be skipped, while the message
        // after it is still stored and counted.
        unknownType.addProperty("type", 99);
        server.store(unknownType);
        server.store(Host.json(Host.message("d1", "p1", MessageType.text, "第三条")));
        assertEquals(1, messages.remoteMessages(conversation("d1")));
        assertEquals("第三条", messages.localLastMessages(conversation("d1"), 1).getFirst().getContent());
    }

    /** A row with a text and a time, as DBHelper.toContentValues copies it. */
    public static class Note {
        public String text = "复诊";
        public Date time;
    }

    @Test
    public void contentValuesLeaveOutANullDate() {
        // Note's time field is left null. toContentValues is expected to leave that key out
        // entirely rather than store a null.
        ContentValues values = DBHelper.toContentValues(new Note());
        assertEquals("复诊", values.getAsString("text"));
        assertFalse(values.containsKey("time"));
    }

    @Test
    public void enumValuesMapBothWays() {
        // valueOf(int) here is the enums' own lookup by code. Each constant must map back to
        // itself through its getValue code.
        for (MessageType type : MessageType.values()) {
            assertSame(type, MessageType.valueOf(type.getValue()));
        }
        for (MessageStatus status : MessageStatus.values()) {
            assertSame(status, MessageStatus.valueOf(status.getValue()));
        }
        for (MessageCategory category : MessageCategory.values()) {
            assertSame(category, MessageCategory.valueOf(category.getValue()));
        }
        assertEquals(7, MessageType.over.getValue());
        assertEquals(1, MessageStatus.uploading.getValue());
        // Code 0 belongs to no constant of any of the three enums, so each lookup gives null.
        assertNull(MessageType.valueOf(0));
        assertNull(MessageStatus.valueOf(0));
        assertNull(MessageCategory.valueOf(0));
    }

    /**
     * Settings are expected to be kept per user. A new user sees the defaults (notify, vibrate and
     * ring all on), and p1's flags return when p1 signs in again.
     */
    @Test
    public void settingsBelongToTheSignedInUser() {
        ConfigService config = ConfigService.getInstance();
        assertTrue(config.notified() && config.vibrate() && config.ring());
        config.addFreeChatFlag("d2");
        config.hasFamily(true);
        // A NOTICE_SETTING row for p1 with shock set to "0" is expected to turn vibration off.
        config.addConfig(Host.row("NOTICE_SETTING", "shock", "0", "p1"));
        assertTrue(config.freeChatFlag("d2"));
        assertTrue(config.hasFamily());
        assertFalse(config.vibrate());

        // After p1's USER row is removed and p9 signs in, none of p1's settings are expected to
        // show.
        config.delete("USER", "userId", "p1");
        Host.signIn(app, "p9", "token-p9");
        assertFalse(config.freeChatFlag("d2"));
        assertFalse(config.hasFamily());
        assertTrue(config.vibrate());

        config.delete("USER", "userId", "p9");
        Host.signIn(app, "p1", "token-p1");
        config.hasFamily(false);
        assertFalse(config.hasFamily());
        // The free-chat flag set for d2 before the switches is still p1's.
        assertTrue(config.freeChatFlag("d2"));
    }
}
