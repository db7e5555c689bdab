/*
 * Tests loading older history by pulling the list down. With 30 stored messages the screen first
 * lists the newest 20. A pull gesture on the refresh layout with the list at its top brings in the
 * 10 older ones above, so all 30 end up listed oldest first. Native graphics mode and real draw
 * traversals are turned on so views are laid out and the gesture has a real width to aim at.
 */
package com.cyvofen.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.model.ChatMessage.MessageType;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import host.Host;

/** Pulling the list down loads older messages. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadHistoryTest extends ChatTestBase {

    @Test
    public void pullingDownAddsUpToTwentyOlderMessagesAbove() {
        System.setProperty("robolectric.useRealDrawTraversals", "true");
        // Send times one second apart fix the order, so 第0条 is the oldest and 第29条 the newest.
        for (int i = 0; i < 30; i++) {
            ChatMessage m = Host.message("d1", "p1", MessageType.text, "第" + i + "条");
            m.setSendTime(new Date(1_700_000_000_000L + i * 1000L));
            messages.localAddMessage(m);
        }
        IMActivity screen = open(chatWith("d1"));
        assertEquals(20, listed(screen).size());

        ((android.widget.ListView) screen.findViewById(R.id.chat_message_list_view)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pull(screen.findViewById(R.id.chat_message_refresh_layout));
        Host.settle();

        List<ChatMessage> shown = listed(screen);
        assertEquals(30, shown.size());
        assertEquals("第0条", shown.get(0).getContent());
        assertEquals("第29条", shown.get(29).getContent());
    }

    /**
     * Fakes a downward drag on the view's horizontal centre. It goes down 10dp from the top, makes
     * ten moves of 40dp each (400dp in all, 10 ms apart), then lifts. The two-second idle runs any
     * delayed main-looper work the gesture posted.
     */
    private static void pull(View view) {
        float density = view.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = 10 * density;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            y += 40 * density;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
