package com.velradex.video.editor.maker.all.exitpage_new;

import android.content.Context;
import android.os.Environment;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.VersionUtils;

import exit.ExitListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the exit-ads feed from R.string.exit_ads_url and the icon of each app, on its own
 * thread. The icons are saved beside the feed file ExitActivity reads
 * (.Visu/scripts/vs_exitAds.txt under the same base folder), and each entry whose icon arrived
 * gets its path as local_path_for_app_icon. When the feed file is written the listener's
 * onExitAdShown runs on this thread. A failed feed fetch keeps the previous file and calls
 * nothing; a failed icon only leaves that entry without a local path.
 */
public class ExitTask extends Thread {

    private final Context context;
    private final ExitListener listener;
    private volatile boolean cancelled;

    public ExitTask(Context context, ExitListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * After this the task writes nothing more and does not call the listener.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        try {
            File dir;
            if (VersionUtils.isAndroid11Plus()) {
                dir = new File(context.getExternalFilesDir(null), ".Visu/scripts");
            } else {
                dir = new File(Environment.getExternalStorageDirectory(), ".Visu/scripts");
            }
            String feedText = new String(download(context.getString(R.string.exit_ads_url)), "UTF-8");
            JSONObject feed = new JSONObject(feedText);
            JSONArray ads = feed.getJSONArray("exit_ads");
            dir.mkdirs();
            for (int i = 0; i < ads.length() && !cancelled; i++) {
                JSONObject ad = ads.getJSONObject(i);
                try {
                    File icon = new File(dir, "vs_exitIcon" + i + ".png");
                    save(icon, download(ad.getString("app_icon_link")));
                    ad.put("local_path_for_app_icon", icon.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cancelled) {
                return;
            }
            save(new File(dir, "vs_exitAds.txt"), feed.toString().getBytes("UTF-8"));
            if (!cancelled) {
                listener.onExitAdShown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * LauncherActivity joins this thread on the main thread, so both timeouts are bounded.
     */
    private static byte[] download(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes a temporary file and renames it, so ExitActivity never reads a half-written file.
     */
    private static void save(File file, byte[] data) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(data);
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Could not write " + file);
        }
    }
}
