/*
 * Tests the family picker that a chat opens. The chat screen starts IMFamilyActivity for a result
 * with the current user id, and the picker lists the user and one relative. The chosen row comes
 * back as a system message that is both shown and sent to the server. Whether the user has family
 * is read from ConfigService.hasFamily, which messages.checkFamily sets from the server's list.
 */
package com.cyvofen.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.model.ChatMessage.MessageType;
import com.cyvofen.im.service.biz.ConfigService;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.Host;

/** Saying whom the consultation is for. */
public class FamilyChoiceTest extends ChatTestBase {

    /**
     * This helper opens a chat with d1 and checks the picker intent it started. It runs the
     * picker, clicks the given row and hands the result back to the chat. It returns the system
     * message that appears, whose content must equal the last content the server received.
     */
    private ChatMessage choose(int position) {
        IMActivity screen = open(chatWith("d1"));
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(IMFamilyActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals("p1", asked.getStringExtra("currentId"));

        IMFamilyActivity picker = Robolectric.buildActivity(IMFamilyActivity.class, asked).setup().get();
        Host.settle();
        ListView list = picker.findViewById(R.id.im_select_family_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("自己", list.getAdapter().getItem(0));
        assertEquals("妈妈", list.getAdapter().getItem(1));
        // Passing the position as the row id too; the picker must finish with RESULT_OK after the
        // click.
        list.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // receiveResult delivers the picker's result intent to the chat screen the way
        // onActivityResult would.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Host.settle();
        ChatMessage said = last(screen);
        assertEquals(MessageType.system, said.getType());
        assertEquals(said.getContent(), server.messages().get(server.messages().size() - 1).get("content").getAsString());
        return said;
    }

    @Test
    public void aUserWithFamilyChoosesARelativeOrThemself() {
        messages.checkFamily();
        Host.settle();
        assertTrue(ConfigService.getInstance().hasFamily());

        // Row 1, the relative, adds an age and sex line; row 0, self, gives only the first line.
        assertEquals("本次咨询为：妈妈\n年龄：58岁 性别：女", choose(1).getContent());
        // After the first screen is destroyed and a score message is stored, opening the chat
        // again starts the picker once more.
        controller.destroy();
        messages.localAddMessage(Host.message("p1", "d1", MessageType.score, "5"));
        assertEquals("本次咨询为：自己", choose(0).getContent());
    }

    @Test
    public void theFamilyFlagFollowsTheServersList() {
        ConfigService config = ConfigService.getInstance();
        // Deleting p1's user row and signing in as p9 makes checkFamily run for p9. The flag set
        // true by hand ends false, so it follows the server's answer, not the stored value.
        config.delete("USER", "userId", "p1");
        Host.signIn(app, "p9", "token-p9");
        config.hasFamily(true);
        messages.checkFamily();
        Host.settle();
        assertFalse(config.hasFamily());
    }
}
