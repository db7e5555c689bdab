/*
 * Base for Robolectric tests of the chat screen. Before each test it clears cached database state,
 * rebinds both service singletons to the test application, holds background tasks, sets the
 * notification sound, starts ChatServer and signs in p1. After each test it stops the server.
 * Helpers build the IMActivity intent, open the screen and let Host settle, read the listed rows
 * top to bottom, render one bubble, and click a view.
 */
package com.cyvofen.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.service.BaseService;
import com.cyvofen.im.service.biz.ChatMessageService;
import com.cyvofen.im.service.biz.ConfigService;
import com.cyvofen.im.util.DBHelper;
import com.cyvofen.im.util.IMUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import host.ChatServer;
import host.Host;

/**
 * Each test: fresh service singletons over a fresh database, the chat server stand-in, the
 * device's notification sound, and user p1 signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {

    protected Application app;
    protected ChatServer server;
    protected ChatMessageService messages;
    protected ActivityController<IMActivity> controller;

    @Before
    public void signIn() throws Exception {
        // Turns off the platform's reports of resources left unclosed for the test run.
        dalvik.system.CloseGuard.setEnabled(false);
        app = RuntimeEnvironment.getApplication();
        Field helper = BaseService.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        Field db = DBHelper.class.getDeclaredField("db");
        db.setAccessible(true);
        // DBHelper's static db and each service's dbHelper are nulled, so a handle cached by an
        // earlier test is not carried into this one.
        db.set(null, null);
        messages = ChatMessageService.getInstance();
        for (BaseService service : new BaseService[] { messages, ConfigService.getInstance() }) {
            // The services are singletons, so without this they would keep the previous test's
            // helper and context.
            helper.set(service, null);
            service.setContext(app);
        }
        Host.holdTasks();
        Host.notificationSound(app);
        server = ChatServer.start();
        Host.signIn(app, "p1", "token-p1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static String conversation(String doctor) {
        // Gives the same id whichever side sends. For example, conversation("d1") gives d1_p1,
        // because "d1" sorts before "p1".
        return IMUtil.generateUniqueId("p1", doctor);
    }

    protected Intent chatWith(String receiverId) {
        return new Intent(app, IMActivity.class)
                .putExtra("senderId", "p1").putExtra("senderName", "王小明").putExtra("senderPortrait", "")
                .putExtra("receiverId", receiverId).putExtra("receiverName", "张医生").putExtra("receiverPortrait", "");
    }

    protected IMActivity open(Intent intent) {
        // setup drives the activity through create, start, postCreate, resume and visible before
        // Host settles it.
        controller = Robolectric.buildActivity(IMActivity.class, intent).setup();
        Host.settle();
        return controller.get();
    }

    /** The messages that the screen lists, top to bottom. */
    protected static List<ChatMessage> listed(IMActivity screen) {
        ListView list = screen.findViewById(R.id.chat_message_list_view);
        List<ChatMessage> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add((ChatMessage) list.getAdapter().getItem(i));
        }
        return shown;
    }

    /** The bubble of the listed message at position. */
    protected static View bubble(IMActivity screen, int position) {
        ListView list = screen.findViewById(R.id.chat_message_list_view);
        // A null convertView makes the adapter inflate a new bubble rather than reuse one.
        return list.getAdapter().getView(position, null, list);
    }

    protected static ChatMessage last(IMActivity screen) {
        List<ChatMessage> shown = listed(screen);
        // This is the bottom row, the newest message. It throws when the list is empty.
        return shown.get(shown.size() - 1);
    }

    protected static void click(IMActivity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper runs the work the click queued, so its effects are visible when
        // click returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
