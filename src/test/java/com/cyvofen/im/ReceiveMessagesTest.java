/*
 * Tests how new messages arrive, either downloaded by DownloadMessagesService or through a push
 * broadcast that starts it. It checks that they are stored without duplicates, announced by a
 * download-done broadcast, shown on an open screen, and marked by vibration and a ring according
 * to the notice settings. It also covers the launch service, which waits five seconds and needs a
 * signed-in user. Services are built and run one command at a time through Robolectric, followed
 * by Host.settle.
 */
package com.cyvofen.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.cyvofen.im.model.ChatMessage.MessageType;
import com.cyvofen.im.service.biz.ConfigService;
import com.cyvofen.im.service.biz.DownloadMessagesOnLanchService;
import com.cyvofen.im.service.biz.DownloadMessagesService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Host;

/** Receiving messages, by download and by push notice. */
public class ReceiveMessagesTest extends ChatTestBase {

    /** The MediaPlayers created: the screen's own, and one for each ring. */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * The create listener collects every MediaPlayer Robolectric makes, so an empty list shows
     * that no ring was played.
     */
    @Before
    public void listenToTheSpeaker() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Shadow of the system vibrator, whose getMilliseconds gives the length of the last vibration.
     */
    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /**
     * Scans every broadcast sent so far for the download-done action.
     */
    private boolean broadcastDone() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.cyvofen.im.download.done".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one DownloadMessagesService command with the conversation as uniqueId, then settles.
     */
    private void download(String uniqueId) {
        Robolectric.buildService(DownloadMessagesService.class, new Intent().putExtra("uniqueId", uniqueId))
                .create().startCommand(0, 1);
        Host.settle();
    }

    @Test
    public void downloadedMessagesAreStoredOnceAnnouncedAndShownOnTheOpenScreen() {
        IMActivity screen = open(chatWith("d1"));
        server.store(Host.json(Host.message("d1", "p1", MessageType.text, "检查结果出来了")));

        download(conversation("d1"));

        assertEquals("检查结果出来了", messages.localLastMessages(conversation("d1"), 1).getFirst().getContent());
        assertTrue(broadcastDone());
        // A new message vibrates for 500 ms and starts the newest player.
        assertEquals(500, vibrator().getMilliseconds());
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertEquals("检查结果出来了", last(screen).getContent());

        // Broadcasts are cleared first, so a second download with nothing new is shown to announce
        // nothing. Only two messages are stored: the downloaded one and the one added when the
        // screen opened.
        shadowOf(app).clearBroadcastIntents();
        download(conversation("d1"));
        assertFalse(broadcastDone());
        assertEquals(2, messages.localLastMessages(conversation("d1"), 20).size());
    }

    @Test
    public void silencedNoticeSettingsStoreWithoutVibratingOrRinging() {
        // With notify set to 0 the message is stored and announced, but there is no vibration and
        // no player.
        ConfigService.getInstance().addConfig(Host.row("NOTICE_SETTING", "notify", "0", "p1"));
        server.store(Host.json(Host.message("d1", "p1", MessageType.text, "请按时服药")));
        download(conversation("d1"));
        assertEquals(1, messages.localLastMessages(conversation("d1"), 20).size());
        assertTrue(broadcastDone());
        assertEquals(0, vibrator().getMilliseconds());
        assertTrue(players.isEmpty());

        // With notify 1 and sound 0 the phone vibrates for 500 ms but still creates no player.
        ConfigService.getInstance().addConfig(Host.row("NOTICE_SETTING", "notify", "1", "p1"));
        ConfigService.getInstance().addConfig(Host.row("NOTICE_SETTING", "sound", "0", "p1"));
        server.store(Host.json(Host.message("d1", "p1", MessageType.text, "多喝水")));
        download(conversation("d1"));
        assertEquals(2, messages.localLastMessages(conversation("d1"), 20).size());
        assertEquals(500, vibrator().getMilliseconds());
        assertTrue(players.isEmpty());
    }

    @Test
    public void thePushNoticeOfAnImMessageStartsTheDownload() {
        server.store(Host.json(Host.message("d1", "p1", MessageType.text, "记得复诊")));
        // A non-IM type, an empty string and a missing extra each start no service.
        String[] ignored = { "{\"type\":\"NEWS\",\"uniqueId\":\"x\"}", "", null };
        for (String message : ignored) {
            app.sendBroadcast(new Intent("com.cyvofen.im.cps").putExtra("message", message));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app).getNextStartedService());
        }
        // An IM notice without a uniqueId starts the service, but that run stores nothing for d1.
        app.sendBroadcast(new Intent("com.cyvofen.im.cps").putExtra("message", "{\"type\":\"IM\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadMessagesService.class, started).create().startCommand(0, 1);
        Host.settle();
        assertTrue(messages.localLastMessages(conversation("d1"), 20).isEmpty());

        // With the conversation as uniqueId, the started DownloadMessagesService stores the
        // waiting message.
        app.sendBroadcast(new Intent("com.cyvofen.im.cps")
                .putExtra("message", "{\"type\":\"IM\",\"uniqueId\":\"" + conversation("d1") + "\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadMessagesService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DownloadMessagesService.class, started).create().startCommand(0, 1);
        Host.settle();
        assertEquals("记得复诊", messages.localLastMessages(conversation("d1"), 1).getFirst().getContent());
    }

    @Test
    public void theLaunchServiceWaitsFiveSecondsAndNeedsASignedInUser() {
        server.store(Host.json(Host.message("d1", "p1", MessageType.text, "欢迎")));
        // The launch service waits five seconds. At 4 s nothing is stored, and at 5 s the message
        // is stored and the family flag is set.
        Robolectric.buildService(DownloadMessagesOnLanchService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Host.settle();
        assertTrue(messages.localLastMessages(conversation("d1"), 1).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
        assertEquals(1, messages.localLastMessages(conversation("d1"), 1).size());
        assertTrue(ConfigService.getInstance().hasFamily());

        // With p1's user row deleted, the launch service stores nothing new even after 6 s, so
        // only the first message remains.
        ConfigService.getInstance().delete("USER", "userId", "p1");
        server.store(Host.json(Host.message("d1", "p1", MessageType.text, "第二条")));
        Robolectric.buildService(DownloadMessagesOnLanchService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.settle();
        assertEquals(1, messages.localLastMessages(conversation("d1"), 20).size());
    }
}
