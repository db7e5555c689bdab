/*
 * Tests the end-of-consultation flow on the chat screen: the over menu item and its confirmation
 * dialog, the star rating panel, and what the test server and the host receive afterwards. Each
 * test opens the screen through the base-class helpers, acts through Robolectric shadows and calls
 * Host.settle. It then reads the server's messages and records. The steps run in a fixed order:
 * over is confirmed before the score panel shows, and the score goes out only from the panel's OK
 * button.
 */
package com.cyvofen.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.model.ChatMessage.MessageType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import host.Host;

/** Ending a consultation and rating it. */
public class EndConsultationTest extends ChatTestBase {

    @Test
    public void overThenStarsThenOkSendsTheScoreAndTheRecordAndOpensTheGiftPage() {
        // A stored over message with a fixed send time comes before the chat opens. The record
        // later has to carry exactly this time, 1_700_000_000_000, as its startTimestamp.
        ChatMessage earlier = Host.message("p1", "d4", MessageType.over, "本次咨询已结束");
        earlier.setSendTime(new Date(1_700_000_000_000L));
        messages.localAddMessage(earlier);
        IMActivity screen = open(chatWith("d4"));

        // The over item first shows a dialog, and the over message is added only after its
        // positive button is clicked.
        shadowOf(screen).clickMenuItem(R.id.im_chat_menu_over);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(MessageType.over, last(screen).getType());
        // After over, the menu item is disabled and the score panel takes the place of the tool
        // panel.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.im_chat_menu_over).isEnabled());
        assertTrue(screen.findViewById(R.id.chat_input_score_layout).isShown());
        assertFalse(screen.findViewById(R.id.chat_input_tool_layout).isShown());

        // Star ids count from 0, so clicking im_input_score_star_2 gives a score of 3. That is
        // sent as the content "3" and recorded as 3.0.
        click(screen, R.id.im_input_score_star_2);
        // This time is taken before OK, so the endTimestamp stamped during the click must be at
        // least this value.
        long before = System.currentTimeMillis();
        click(screen, R.id.chat_input_score_ok_button);
        Host.settle();

        // The score is the newest message the server received, sent after the over message.
        List<JsonObject> sent = server.messages();
        JsonObject score = sent.get(sent.size() - 1);
        assertEquals(MessageType.score.getValue(), score.get("type").getAsInt());
        assertEquals("3", score.get("content").getAsString());
        // The record names the patient, the doctor as serverId, the clinic c4, the start taken
        // from the earlier over message, and the end time.
        JsonObject record = server.records.get(0);
        assertEquals(3f, record.get("score").getAsFloat(), 0f);
        assertEquals("p1", record.get("patientId").getAsString());
        assertEquals("d4", record.get("serverId").getAsString());
        assertEquals("c4", record.get("clinicId").getAsString());
        assertEquals(1_700_000_000_000L, record.get("startTimestamp").getAsLong());
        assertTrue(record.get("endTimestamp").getAsLong() >= before);
        // With doctor d4 the screen finishes with result code 2001. Its callback JSON points at
        // the handsel page and passes the doctor as accountId.
        assertTrue(screen.isFinishing());
        assertEquals(2001, shadowOf(screen).getResultCode());
        JsonObject callback = JsonParser.parseString(shadowOf(screen).getResultIntent().getStringExtra("callback")).getAsJsonObject();
        assertEquals("handsel", callback.get("url").getAsString());
        assertEquals("d4", callback.getAsJsonObject("params").get("accountId").getAsString());
    }

    /**
     * OK without touching a star gives the default score 5. With d1 and no earlier over message
     * the record starts at 0, and the screen stays open with the tool panel back in place.
     */
    @Test
    public void anActiveServiceStaysOpenAndTheFirstSessionStartsAtZero() {
        IMActivity screen = open(chatWith("d1"));
        shadowOf(screen).clickMenuItem(R.id.im_chat_menu_over);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        click(screen, R.id.chat_input_score_ok_button);
        Host.settle();

        assertFalse(screen.isFinishing());
        assertEquals(5f, server.records.get(0).get("score").getAsFloat(), 0f);
        assertEquals(0L, server.records.get(0).get("startTimestamp").getAsLong());
        assertTrue(screen.findViewById(R.id.chat_input_tool_layout).isShown());
        assertFalse(screen.findViewById(R.id.chat_input_score_layout).isShown());
    }

    @Test
    public void withoutNetworkNeitherOverNorScoreIsSent() {
        IMActivity screen = open(chatWith("d1"));
        // Setting the active network info to null is how the offline case is simulated here.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int before = listed(screen).size();

        shadowOf(screen).clickMenuItem(R.id.im_chat_menu_over);
        // Offline, the over item only shows a toast and sends nothing.
        assertEquals(app.getString(R.string.im_message_over_toast), ShadowToast.getTextOfLatestToast());
        // showScore is called directly because the refused over never opened the panel.
        screen.showScore();
        click(screen, R.id.chat_input_score_ok_button);
        Host.settle();
        assertEquals(app.getString(R.string.im_message_score_toast), ShadowToast.getTextOfLatestToast());
        // The list length and the empty record list show that neither over nor score was added or
        // sent.
        assertEquals(before, listed(screen).size());
        assertTrue(server.records.isEmpty());
    }
}
