/*
 * Tests that each message type, category and side is rendered in its own bubble layout with the
 * right text, drawable or time label. Messages are stored directly with rising send times so they
 * list in insertion order, and each bubble is then found by position and read through its view
 * ids. The second test uses the gaps between send times to check when a bubble shows its time.
 */
package com.cyvofen.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.model.ChatMessage.MessageCategory;
import com.cyvofen.im.model.ChatMessage.MessageType;
import com.cyvofen.im.view.RoundImageView;

import org.junit.Test;

import java.util.Date;

import host.Host;

/** Every kind of message gets its bubble. */
public class MessageBubblesTest extends ChatTestBase {

    /**
     * Running send time that store advances by each gap before stamping. It keeps the insertion
     * order and sets the gaps the time labels depend on.
     */
    private long time = 1_700_000_000_000L;

    /**
     * Stores one message with the given category and a voice duration of 3 seconds. The voice
     * bubbles later show that duration as 3".
     */
    private void store(String from, String to, MessageType type, MessageCategory category, String content, long gap) {
        ChatMessage m = Host.message(from, to, type, content);
        m.setCategory(category);
        m.setVoiceDuration(3);
        time += gap;
        m.setSendTime(new Date(time));
        messages.localAddMessage(m);
    }

    /**
     * Reads the text of the TextView with the given id inside a bubble.
     */
    private static String text(View bubble, int id) {
        return ((TextView) bubble.findViewById(id)).getText().toString();
    }

    @Test
    public void eachKindCategoryAndSideGetsItsBubble() {
        MessageCategory chat = MessageCategory.chat;
        store("p1", "d1", MessageType.text, chat, "我的", 0);
        store("d1", "p1", MessageType.text, chat, "医生的", 1000);
        store("p1", "d1", MessageType.image, chat, "http://chat.example/files/1.jpg", 1000);
        store("d1", "p1", MessageType.image, chat, "http://chat.example/files/2.jpg", 1000);
        store("p1", "d1", MessageType.voice, chat, "http://chat.example/files/3.spx", 1000);
        store("d1", "p1", MessageType.voice, chat, "http://chat.example/files/4.spx", 1000);
        store("p1", "d1", MessageType.card, chat, "{\"name\":\"赵六\"}", 1000);
        store("d1", "p1", MessageType.card, chat, "{\"name\":\"李医生\"}", 1000);
        store("p1", "d1", MessageType.microReport, chat, "{\"text\":\"血压 120/80\"}", 1000);
        store("p1", "d1", MessageType.system, chat, "{\"sender\":\"给我\",\"receiver\":\"给医生\"}", 1000);
        store("d1", "p1", MessageType.system, chat, "{\"sender\":\"给医生\",\"receiver\":\"给我\"}", 1000);
        store("d1", "p1", MessageType.system, MessageCategory.studio_invite, "{\"clinicName\":\"心内科工作室\"}", 1000);
        store("d1", "p1", MessageType.system, MessageCategory.family_invite, "邀请您成为家人", 1000);
        store("p1", "d1", MessageType.over, chat, "本次咨询已结束", 1000);
        store("d1", "p1", MessageType.score, chat, "3", 1000);
        store("p1", "d1", MessageType.presentGourd, chat, "3", 1000);
        IMActivity screen = open(chatWith("d1").putExtra("action", "giveGourd").putExtra("callback", "{}"));

        // Messages from p1 use the right-hand layouts, with a RoundImageView header, and those
        // from d1 use the left-hand ones.
        assertEquals("我的", text(bubble(screen, 0), R.id.im_message_right_text_content));
        assertTrue(bubble(screen, 0).findViewById(R.id.im_message_right_text_header) instanceof RoundImageView);
        assertEquals("医生的", text(bubble(screen, 1), R.id.im_message_left_text_content));
        assertTrue(bubble(screen, 2).findViewById(R.id.im_message_right_image_content) != null);
        assertTrue(bubble(screen, 3).findViewById(R.id.im_message_left_image_content) != null);
        assertEquals("3\"", text(bubble(screen, 4), R.id.im_message_audio_duration_right));
        assertEquals("3\"", text(bubble(screen, 5), R.id.im_message_audio_duration_left));
        assertEquals("赵六", text(bubble(screen, 6), R.id.im_message_right_card_content_name));
        assertEquals("李医生", text(bubble(screen, 7), R.id.im_message_left_card_content_name));
        // The micro report stored from p1 is still read from the left-hand micro-report layout.
        assertEquals("血压 120/80", text(bubble(screen, 8), R.id.im_message_left_microreport_content_text));
        // System messages show the sender text for p1's message and the receiver text for d1's, so
        // both bubbles read 给我.
        assertEquals("给我", text(bubble(screen, 9), R.id.im_message_system_content));
        assertEquals("给我", text(bubble(screen, 10), R.id.im_message_system_content));
        // Studio invites put a string resource in front of clinicName, and family invites show
        // their content unchanged.
        assertEquals(app.getString(R.string.im_message_studio_invite) + "心内科工作室",
                text(bubble(screen, 11), R.id.im_message_system_content));
        assertEquals("邀请您成为家人", text(bubble(screen, 12), R.id.im_message_system_content));
        assertEquals("本次咨询已结束", text(bubble(screen, 13), R.id.im_message_system_content));
        // Score "3" lights stars 0 through 2. The check takes star 0 and star 2 as pressed and
        // star 3 as gray.
        View stars = bubble(screen, 14);
        int[] ids = { R.id.im_message_score_star_0, R.id.im_message_score_star_2, R.id.im_message_score_star_3 };
        int[] art = { R.drawable.im_score_star_press, R.drawable.im_score_star_press, R.drawable.im_score_star_gray };
        for (int i = 0; i < ids.length; i++) {
            assertEquals(art[i], shadowOf(stars.findViewById(ids[i]).getBackground()).getCreatedFromResId());
        }
        // The gourd bubble builds its sentence around a name and the stored count 3.
        assertEquals("王小明 赠送了 3 个葫芦", text(bubble(screen, 15), R.id.im_message_system_content));
    }

    /**
     * The gaps are 0, 1 minute and 5 minutes. The first bubble shows its time, the 1-minute one
     * hides it, and exactly 5 minutes shows it again.
     */
    @Test
    public void theSendTimeShowsOnTheFirstBubbleAndAfterAFiveMinuteGap() {
        store("d1", "p1", MessageType.text, MessageCategory.chat, "一", 0);
        store("d1", "p1", MessageType.text, MessageCategory.chat, "二", 60_000);
        store("d1", "p1", MessageType.text, MessageCategory.chat, "三", 5 * 60_000);
        IMActivity screen = open(chatWith("d1"));

        int[] visibility = { View.VISIBLE, View.GONE, View.VISIBLE };
        for (int i = 0; i < 3; i++) {
            assertEquals(visibility[i], bubble(screen, i).findViewById(R.id.im_message_left_text_time).getVisibility());
        }
        // The label uses the MM月dd日 HH:mm pattern on the last send time, which store left in time.
        assertEquals(new java.text.SimpleDateFormat("MM月dd日 HH:mm").format(new Date(time)),
                text(bubble(screen, 2), R.id.im_message_left_text_time));
    }
}
