/*
 * Tests navigation that the chat screen hands back to its host rather than doing itself. Each
 * action finishes the screen with result code 2001 and a callback extra holding JSON. That JSON
 * names a page in url and carries args or params. The screen is destroyed before each reopen so
 * every check reads the result of the newly opened screen.
 */
package com.cyvofen.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.cyvofen.im.model.ChatMessage.MessageType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** Handing navigation back to the host. */
public class NavigationTest extends ChatTestBase {

    /**
     * Checks the shared finish with code 2001 and parses the callback extra into JSON.
     */
    private JsonObject callback(IMActivity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(2001, shadowOf(screen).getResultCode());
        return JsonParser.parseString(shadowOf(screen).getResultIntent().getStringExtra("callback")).getAsJsonObject();
    }

    @Test
    public void upReturnsToTheHomePageWithTheChatArguments() {
        IMActivity screen = open(chatWith("d1"));
        // Up goes to main.homepage from native-im with the chat's sender and receiver in args and
        // no params.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        JsonObject callback = callback(screen);
        assertEquals("main.homepage", callback.get("url").getAsString());
        assertEquals("native-im", callback.get("from").getAsString());
        assertEquals("p1", callback.getAsJsonObject("args").get("senderId").getAsString());
        assertEquals("d1", callback.getAsJsonObject("args").get("receiverId").getAsString());
        assertFalse(callback.has("params"));
    }

    @Test
    public void backFirstClosesTheMorePanel() {
        IMActivity screen = open(chatWith("d1"));
        // The first back only hides the more panel that the more button opened. The second back
        // leaves to the home page.
        click(screen, R.id.chat_input_more_button);
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.chat_input_more_layout).getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertEquals("main.homepage", callback(screen).get("url").getAsString());
    }

    @Test
    public void menuItemsAndButtonsNameTheirPages() {
        IMActivity screen = open(chatWith("d1"));
        // The service item names patient-service-list, and for d1 the studio item names server
        // with the studioDetail action.
        shadowOf(screen).clickMenuItem(R.id.im_chat_menu_service);
        assertEquals("patient-service-list", callback(screen).get("url").getAsString());
        controller.destroy();

        screen = open(chatWith("d1"));
        shadowOf(screen).clickMenuItem(R.id.im_chat_menu_studio);
        JsonObject studio = callback(screen);
        assertEquals("server", studio.get("url").getAsString());
        assertEquals("studioDetail", studio.getAsJsonObject("args").get("action").getAsString());
        controller.destroy();

        // For d2 the studio item only shows a toast and the screen stays open. Its select-service
        // button then passes d2 as serverId.
        screen = open(chatWith("d2"));
        shadowOf(screen).clickMenuItem(R.id.im_chat_menu_studio);
        assertEquals(app.getString(R.string.im_message_clinic_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        click(screen, R.id.chat_input_select_service_button);
        assertEquals("d2", callback(screen).getAsJsonObject("params").get("serverId").getAsString());
        controller.destroy();

        screen = open(chatWith("d1"));
        // The card button hands off to native-family with the sendCard action.
        click(screen, R.id.im_chat_input_card_button);
        JsonObject card = callback(screen);
        assertEquals("native-family", card.get("url").getAsString());
        assertEquals("sendCard", card.getAsJsonObject("args").get("action").getAsString());
    }

    @Test
    public void tappingACardOrAMicroReportOpensItsPage() {
        // A patient card received from d1 opens native-detail with the card's id, p5, as
        // patientId.
        messages.localAddMessage(Host.message("d1", "p1", MessageType.card, "{\"id\":\"p5\",\"type\":\"patient\",\"name\":\"赵六\"}"));
        IMActivity screen = open(chatWith("d1"));
        bubble(screen, 0).findViewById(R.id.im_message_left_card_content).performClick();
        JsonObject card = callback(screen);
        assertEquals("native-detail", card.get("url").getAsString());
        assertEquals("p5", card.getAsJsonObject("params").get("patientId").getAsString());
        controller.destroy();

        // A micro report opens native-healthprofile with its phrCode as patientId.
        messages.localAddMessage(Host.message("p1", "d1", MessageType.microReport, "{\"phrCode\":\"p1\",\"text\":\"血压 120/80\"}"));
        screen = open(chatWith("d1"));
        // The report is taken as the last listed row, whatever else the reopen listed before it.
        bubble(screen, listed(screen).size() - 1).findViewById(R.id.im_message_left_microreport_content).performClick();
        JsonObject report = callback(screen);
        assertEquals("native-healthprofile", report.get("url").getAsString());
        assertEquals("p1", report.getAsJsonObject("params").get("patientId").getAsString());
    }
}
