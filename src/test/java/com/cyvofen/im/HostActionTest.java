/*
 * Tests the action extra the host puts on the chat intent. sendContent sends its text at once.
 * sendCard asks through a dialog that names the card before sending the card JSON. giveGourd sends
 * a gourd message only when the callback's payStatus says paid. Each test reads the server's
 * messages right after opening.
 */
package com.cyvofen.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.cyvofen.im.model.ChatMessage.MessageType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** Actions that the host hands in. */
public class HostActionTest extends ChatTestBase {

    /**
     * The card handed in as the callback. The sent content is compared as parsed JSON, so key
     * order and spacing do not matter.
     */
    private static final String CARD = "{\"id\":\"d7\",\"type\":\"doctor\",\"name\":\"李医生\",\"title\":\"主任医师\"}";

    @Test
    public void sendContentSendsItsText() {
        open(chatWith("d1").putExtra("action", "sendContent").putExtra("content", "我想咨询用药"));
        JsonObject sent = server.messages().get(0);
        assertEquals(MessageType.text.getValue(), sent.get("type").getAsInt());
        assertEquals("我想咨询用药", sent.get("content").getAsString());
    }

    @Test
    public void sendCardAsksWithTheNameThenSendsTheCard() {
        open(chatWith("d1").putExtra("action", "sendCard").putExtra("callback", CARD));
        // Nothing is sent until the dialog's positive button is clicked.
        assertTrue(server.messages().isEmpty());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("李医生"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();

        JsonObject sent = server.messages().get(0);
        assertEquals(MessageType.card.getValue(), sent.get("type").getAsInt());
        assertEquals(JsonParser.parseString(CARD), JsonParser.parseString(sent.get("content").getAsString()));
    }

    @Test
    public void giveGourdSendsTheGourdsOnlyWhenPaid() {
        // A payStatus of "no" sends nothing. The screen is destroyed before reopening with "true".
        open(chatWith("d1").putExtra("action", "giveGourd").putExtra("callback", "{\"payStatus\":\"no\",\"gourdCount\":\"3\"}"));
        assertTrue(server.messages().isEmpty());
        controller.destroy();

        open(chatWith("d1").putExtra("action", "giveGourd").putExtra("callback", "{\"payStatus\":\"true\",\"gourdCount\":\"3\"}"));
        JsonObject sent = server.messages().get(0);
        assertEquals(MessageType.presentGourd.getValue(), sent.get("type").getAsInt());
        // The gourd message's content is the callback's gourdCount, 3.
        assertEquals("3", sent.get("content").getAsString());
    }
}
