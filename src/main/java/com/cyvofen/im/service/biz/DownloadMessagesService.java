/*
 * Downloads contact messages when started with an intent carrying a uniqueId extra, as sent by the
 * broadcast receiver; starts without that extra do nothing.
 */
package com.cyvofen.im.service.biz;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadMessagesService extends Service {

    private static ChatMessageService messageService;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        messageService = ChatMessageService.getInstance();
        messageService.setContext(this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        String uniqueId = intent != null ? intent.getStringExtra("uniqueId") : null;
        // Only the presence of the id matters; its value is not passed to the download.
        if (uniqueId != null) {
            messageService.downloadContactMessage();
        }
        return super.onStartCommand(intent, 1, startId);
    }

}
