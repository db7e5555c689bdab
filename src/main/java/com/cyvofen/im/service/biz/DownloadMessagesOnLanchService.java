/*
 * Background service that, a few seconds after each start command, refreshes local message status
 * and pulls contact messages for the stored user, once the user id and auth token are both present
 * in settings. onCreate points the shared message and config singletons at the application context
 * before onStartCommand schedules the work.
 */
package com.cyvofen.im.service.biz;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class DownloadMessagesOnLanchService extends Service {

    /**
     * Static and assigned in onCreate, so they are set before any start command's runnable uses
     * them.
     */
    private static ChatMessageService messageService;

    private static ConfigService configService;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        messageService = ChatMessageService.getInstance();
        messageService.setContext(this.getApplicationContext());
        configService = ConfigService.getInstance();
        configService.setContext(this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        try {

            // Bound to the looper of the thread running onStartCommand, the main thread for
            // service callbacks, so the posted work runs there.
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Checked once per start: if the user id or token is missing, the runnable
                    // ends and is not posted again.
                    if (configService.currentUserId() != null && configService.token() != null) {
                        messageService.localUpdateStatus();
                        messageService.downloadContactMessage();
                        // Drops any other queued posts of this same runnable from the handler.
                        handler.removeCallbacks(this);
                    }
                }
            };

            // Runs after 5000 ms; each start command posts its own runnable.
            handler.postDelayed(runnable, 5000L);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passes 1 in place of the received flags; the returned value sets how the system restarts
        // this service.
        return super.onStartCommand(intent, 1, startId);
    }

}
