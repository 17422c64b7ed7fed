package audio;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;

/** Title and artist of an audio file, read from its tags. */
public class AudioMetadata {
    /** The title tag, or the file name without its extension when there is none. */
    public String title;
    /** The artist tag, or null. */
    public String artist;

    public AudioMetadata(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (title == null || title.length() == 0) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            title = dot > 0 ? name.substring(0, dot) : name;
        }
    }
}
