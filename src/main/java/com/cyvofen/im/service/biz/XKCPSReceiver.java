/*
 * Receives broadcasts whose message extra is a JSON object of string fields and, for type IM,
 * starts the download service with the message's uniqueId.
 */
package com.cyvofen.im.service.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class XKCPSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // Gson returns null for a null or empty message, which the check below handles by
        // returning early.
        Map<String, String> data = new Gson().fromJson(message, new TypeToken<Map<String, String>>() {
        }.getType());
        if (data == null) {
            return;
        }
        String type = data.get("type");
        // Other types are ignored; if uniqueId is absent the extra is null and the service skips
        // the download.
        if ("IM".equals(type)) {
            String uniqueId = data.get("uniqueId");
            //通知服务主动拉取
            Intent serviceIntent = new Intent(context, DownloadMessagesService.class);
            serviceIntent.putExtra("uniqueId", uniqueId);
            context.startService(serviceIntent);
        }
    }
}
