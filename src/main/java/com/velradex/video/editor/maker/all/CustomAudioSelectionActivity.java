/*
 * Shows a picker of audio files. onCreate queries MediaStore once, on the main thread, and fills
 * audioFiles with title and path maps. It then hands that list to a two-line SimpleAdapter. A tap
 * reads the path back from the same list by position and returns it in the result intent.
 */
package com.velradex.video.editor.maker.all;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the device's audio files from MediaStore, by title. A tap returns the file's path as
 * SELECTED_AUDIO_PATH with RESULT_OK.
 */
public class CustomAudioSelectionActivity extends AppCompatActivity {

    private static final String KEY_TITLE = "title";
    private static final String KEY_PATH = "path";

    /**
     * Shared by the adapter and the click handler, so a list position always matches its entry.
     */
    private final List<Map<String, String>> audioFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_audio_selection);
        ListView listView = findViewById(R.id.audioListView);
        // Shown in place of the list when the query found nothing or returned no cursor.
        listView.setEmptyView(findViewById(R.id.audioEmptyText));
        loadAudioFiles();
        listView.setAdapter(new SimpleAdapter(this, audioFiles, android.R.layout.simple_list_item_2,
                new String[]{KEY_TITLE, KEY_PATH}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("SELECTED_AUDIO_PATH", audioFiles.get(position).get(KEY_PATH));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    private void loadAudioFiles() {
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA};
        // Sorted by title, ignoring case. There is no selection, so every external audio row is
        // read.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE");
        // A null cursor leaves the list empty.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Rows without a path are skipped, since there would be nothing to return for
                // them.
                if (path == null) {
                    continue;
                }
                Map<String, String> row = new HashMap<>();
                row.put(KEY_TITLE, cursor.getString(0));
                row.put(KEY_PATH, path);
                audioFiles.add(row);
            }
        } finally {
            // Closed in finally, so an error while reading still releases the cursor.
            cursor.close();
        }
    }
}
