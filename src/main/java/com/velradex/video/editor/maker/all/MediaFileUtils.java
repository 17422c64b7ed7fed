package com.velradex.video.editor.maker.all;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.velradex.video.editor.maker.all.media.Media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/** Publishes finished videos to the shared Movies collection and deletes them again. */
public class MediaFileUtils {

    /**
     * Publishes the video at src as prefix + current millis + ext. relDir is relative to the
     * storage root (Movies/MyVideoEditor). From API 29 a pending MediaStore row is inserted under
     * it, the bytes are written through the resolver, then the row is released. Before API 29 the
     * file is copied into that public folder and its row looked up. Returns the row's Uri, or
     * null when the insert gave none.
     */
    public static Uri insertVideoToMediaStore(Context context, String src, File relDir, String prefix, String ext) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dir = new File(Environment.getExternalStorageDirectory(), relDir.getPath());
            dir.mkdirs();
            String path = copyFileToDirectory(context, new File(src), dir, prefix, ext);
            return getVideoUri(context, new File(path));
        }
        ContentResolver resolver = context.getContentResolver();
        long millis = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.RELATIVE_PATH, relDir.getPath());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, prefix + millis + ext);
        String mimeType = getMimeType(ext);
        if (mimeType != null) {
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        }
        // CreationsActivity lists the newest first by this column, and shows this size.
        values.put(MediaStore.Video.Media.DATE_TAKEN, millis);
        values.put(MediaStore.Video.Media.SIZE, new File(src).length());
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("No output stream for " + uri);
            }
            copy(in, out);
        } catch (IOException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        values.clear();
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /**
     * Copies src into dir as prefix + current millis + ext, has the copy scanned, and returns
     * the copy's absolute path.
     */
    public static String copyFileToDirectory(Context context, File src, File dir, String prefix, String ext) throws IOException {
        File dest = new File(dir, prefix + System.currentTimeMillis() + ext);
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
        new MediaScanner(context, dest.getAbsolutePath());
        return dest.getAbsolutePath();
    }

    /**
     * The content Uri of the MediaStore video row whose file is file (looked up by its path).
     * When there is no row yet, one is added for the file. Null when neither gives a row.
     */
    public static Uri getVideoUri(Context context, File file) {
        ContentResolver resolver = context.getContentResolver();
        String path = file.getAbsolutePath();
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?",
                new String[]{path},
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (!file.isFile()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null : getMimeType(name.substring(dot));
        if (mimeType != null) {
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
        return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Deletes the video whose content Uri is media's path and returns null (also when the row is
     * already gone). When the app may not delete it (a video it does not own, e.g. after a
     * reinstall) nothing is deleted and the system confirmation is returned instead: on API 30+ a
     * delete request, which deletes on OK; on API 29 the grant, after which a second call deletes.
     */
    public static IntentSender createDeleteIntentSender(Activity activity, Media media) {
        Uri uri = Uri.parse(media.getPath());
        ContentResolver resolver = activity.getContentResolver();
        try {
            resolver.delete(uri, null, null);
            return null;
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return MediaStore.createDeleteRequest(resolver, Collections.singletonList(uri)).getIntentSender();
                }
                return ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
            }
            throw e;
        }
    }

    /**
     * API 30+: one system confirmation that deletes all of mediaList's videos on OK. Nothing is
     * deleted before the user agrees.
     */
    public static IntentSender createBatchDeleteIntentSender(Activity activity, ArrayList<Media> mediaList) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Media media : mediaList) {
            uris.add(Uri.parse(media.getPath()));
        }
        return MediaStore.createDeleteRequest(activity.getContentResolver(), uris).getIntentSender();
    }

    /** ext with its leading dot, e.g. ".mp4". */
    private static String getMimeType(String ext) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
