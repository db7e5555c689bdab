/*
 * Runs its single JUnit test under Robolectric from main, prints each failure's trace and exits
 * with 1 on failure or 0 on success. The test holds AsyncTasks before anything can start one, so
 * each Host.settle call finishes the message download's work and the chat screen's work before the
 * screen is read. The chat server is stopped even when a step throws.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvofen.im.IMActivity;
import com.cyvofen.im.R;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.service.biz.DownloadMessagesOnLanchService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Stand-in for the host app (a web container, not part of this code): the start. It starts the
 * chat server stand-in, signs user p1 in, starts DownloadMessagesOnLanchService, opens IMActivity
 * with a doctor as the receiver and prints what the chat screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ChatServer server = ChatServer.start();
        try {
            dalvik.system.CloseGuard.setEnabled(false);
            Application app = RuntimeEnvironment.getApplication();
            Host.holdTasks();
            Host.notificationSound(app);
            Host.signIn(app, "p1", "token-p1");
            server.store(Host.json(Host.message("d1", "p1", ChatMessage.MessageType.text, "您好，我是张医生，请问哪里不舒服？")));

            app.startService(new Intent(app, DownloadMessagesOnLanchService.class));
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildService(DownloadMessagesOnLanchService.class, started).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Host.settle();

            Intent open = new Intent(app, IMActivity.class)
                    .putExtra("senderId", "p1").putExtra("senderName", "王小明").putExtra("senderPortrait", "")
                    .putExtra("receiverId", "d1").putExtra("receiverName", "张医生").putExtra("receiverPortrait", "");
            IMActivity screen = Robolectric.buildActivity(IMActivity.class, open).setup().get();
            Host.settle();
            print(screen);
        } finally {
            server.stop();
        }
    }

    private static void print(IMActivity screen) {
        System.out.println("Title: " + screen.getTitle());
        ListView list = screen.findViewById(R.id.chat_message_list_view);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ChatMessage message = (ChatMessage) adapter.getItem(i);
            String side = message.getSenderId().equals(screen.getCurrentUserId()) ? "right" : "left ";
            System.out.println("  [" + side + " " + message.getType() + "] "
                    + String.join(" | ", Host.texts(adapter.getView(i, null, list))));
        }
        int[] panels = { R.id.chat_input_tool_layout, R.id.chat_input_no_service_layout, R.id.chat_input_score_layout };
        String[] names = { "input tools", "no service", "score" };
        for (int i = 0; i < panels.length; i++) {
            if (screen.findViewById(panels[i]).isShown()) {
                System.out.println("Input panel: " + names[i]);
            }
        }
    }
}
