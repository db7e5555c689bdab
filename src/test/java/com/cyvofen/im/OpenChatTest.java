/*
 * Tests what opening a conversation does. It sets the title, lists stored messages newest at the
 * bottom and marks them read, adds a default tip in some cases, and picks the input panel from the
 * doctor's service status. Messages are prepared through the server or local storage before open,
 * and the screen is destroyed between opens. Special doctor ids and config rows change the menu
 * and the receiver.
 */
package com.cyvofen.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.model.ChatMessage.MessageType;
import com.cyvofen.im.service.biz.ConfigService;

import org.junit.Test;

import java.util.List;

import host.Host;

/** Opening a conversation. */
public class OpenChatTest extends ChatTestBase {

    @Test
    public void openingShowsTheConversationAndMarksItRead() {
        // The message is put on the server, and remoteMessages pulls it into local storage before
        // the chat opens.
        server.store(Host.json(Host.message("d1", "p1", MessageType.text, "请问哪里不舒服？")));
        messages.remoteMessages(conversation("d1"));

        IMActivity screen = open(chatWith("d1"));

        assertEquals("张医生", screen.getTitle().toString());
        List<ChatMessage> shown = listed(screen);
        assertEquals(1, shown.size());
        assertEquals("请问哪里不舒服？", shown.get(0).getContent());
        // Opening marks the message read in local storage and on the server.
        assertTrue(messages.localLastMessages(conversation("d1"), 1).getFirst().isRead());
        assertTrue(server.messages().get(0).get("read").getAsBoolean());
        assertTrue(screen.findViewById(R.id.chat_input_tool_layout).isShown());
        assertFalse(screen.findViewById(R.id.chat_input_no_service_layout).isShown());
    }

    @Test
    public void theLastTwentyAreListedNewestAtTheBottom() {
        // Twenty-five messages one second apart. Only the newest 20, 第5条 to 第24条, are listed,
        // oldest at the top.
        for (int i = 0; i < 25; i++) {
            ChatMessage m = Host.message("d1", "p1", MessageType.text, "第" + i + "条");
            m.setSendTime(new java.util.Date(1_700_000_000_000L + i * 1000L));
            messages.localAddMessage(m);
        }
        List<ChatMessage> shown = listed(open(chatWith("d1")));
        assertEquals(20, shown.size());
        assertEquals("第5条", shown.get(0).getContent());
        assertEquals("第24条", shown.get(19).getContent());
    }

    @Test
    public void theDefaultTipIsAddedWithoutHistoryOrAfterAClosedSessionButNotForGourds() {
        // With no history, opening adds the default tip as a system message. A second open finds
        // that tip and adds nothing, so 1 row is listed.
        String tip = app.getString(R.string.im_chat_system_default_message);
        ChatMessage first = last(open(chatWith("d1")));
        assertEquals(MessageType.system, first.getType());
        assertTrue(first.getContent().contains(tip));
        controller.destroy();

        assertEquals(1, listed(open(chatWith("d1"))).size());
        controller.destroy();

        // A stored score message makes the next open add another tip: the tip, the score and the
        // new tip give 3 rows.
        messages.localAddMessage(Host.message("p1", "d1", MessageType.score, "5"));
        IMActivity screen = open(chatWith("d1"));
        assertEquals(MessageType.system, last(screen).getType());
        assertEquals(3, listed(screen).size());
        controller.destroy();

        // When the last message is a gourd and the screen opens with the giveGourd action, no tip
        // follows it.
        messages.localAddMessage(Host.message("p1", "d1", MessageType.presentGourd, "2"));
        screen = open(chatWith("d1").putExtra("action", "giveGourd")
                .putExtra("callback", "{\"payStatus\":\"false\"}"));
        assertEquals(MessageType.presentGourd, last(screen).getType());
    }

    @Test
    public void theServiceStatusChoosesTheInputPanel() {
        // For d2 the no-service panel shows with its title, and d3 shows the expired title
        // instead.
        IMActivity screen = open(chatWith("d2"));
        assertTrue(screen.findViewById(R.id.chat_input_no_service_layout).isShown());
        assertFalse(screen.findViewById(R.id.chat_input_tool_layout).isShown());
        assertEquals(app.getString(R.string.im_chat_input_no_service),
                ((TextView) screen.findViewById(R.id.chat_input_no_service_title)).getText().toString());
        controller.destroy();

        screen = open(chatWith("d3"));
        assertEquals(app.getString(R.string.im_chat_input_service_expired),
                ((TextView) screen.findViewById(R.id.chat_input_no_service_title)).getText().toString());
        controller.destroy();

        // The freeChat extra stores a flag for d2 that keeps the tool panel. It still hides the
        // no-service panel on a later open without the extra.
        screen = open(chatWith("d2").putExtra("freeChat", "true"));
        assertTrue(ConfigService.getInstance().freeChatFlag("d2"));
        assertTrue(screen.findViewById(R.id.chat_input_tool_layout).isShown());
        controller.destroy();

        screen = open(chatWith("d2"));
        assertEquals(View.GONE, screen.findViewById(R.id.chat_input_no_service_layout).getVisibility());
    }

    @Test
    public void doctorKangIsADoctorWithNoMenuAndNoStatusCheck() {
        // AKSO_KANG_DOCTOR gets an empty options menu and the tool panel without a status check.
        IMActivity screen = open(chatWith("AKSO_KANG_DOCTOR"));
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertEquals(0, menu.size());
        assertTrue(screen.findViewById(R.id.chat_input_tool_layout).isShown());
        controller.destroy();

        // Storing d2 in a KANG_DOCTOR config row gives d2 the same treatment. After that, messages
        // added when AKSO_KANG_DOCTOR opens are addressed to d2.
        ConfigService.getInstance().addConfig(Host.row("KANG_DOCTOR", "ID", "d2", "p1"));
        screen = open(chatWith("d2"));
        assertEquals(0, shadowOf(screen).getOptionsMenu().size());
        assertTrue(screen.findViewById(R.id.chat_input_tool_layout).isShown());
        assertEquals("d2", last(screen).getReceiverId());
        controller.destroy();

        screen = open(chatWith("AKSO_KANG_DOCTOR"));
        assertEquals("d2", last(screen).getReceiverId());
    }
}
