package com.cocos.analytics.events;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.log.Logger;

import org.json.JSONArray;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the stored events as one JSON array to the analytics server and deletes them once it
 * accepts them; on failure they stay for the next check
 */
final class UploadTask implements Runnable {

    /**
     * Manifest meta-data holding the server's address
     */
    static final String SERVER_URL = "com.cocos.analytics.SERVER_URL";

    UploadTask(EventQueue queue) {
        // the records are read from EventDatabase, not from the queue
    }

    @Override
    public void run() {
        try {
            JSONArray events = new JSONArray();
            long lastId = EventDatabase.read(events);
            Context context = CAAgent.sharedInstance().getContext();
            String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(SERVER_URL);
            HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(events.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 == 2) {
                EventDatabase.deleteUpTo(lastId);
                Logger.info("uploaded " + events.length() + " events");
            } else {
                Logger.error("upload failed, server answered " + code);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
