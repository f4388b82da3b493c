/*
 * Background loader for the audio cache index. Each intent names a file in the app's private
 * storage, whose bytes are read whole, unmarshalled into a Parcel and rebuilt as an AudioCacheMap.
 * The reply is a broadcast limited to this package that echoes the FILENAME extra, so a receiver
 * can match it to its request. IntentService handles intents one at a time on a worker thread.
 */
package com.mivorio.dev547329.app554478;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache index, written by AudioCacheSaver, from the app's files in the background
 * and answers LOADED with the map (an empty one while there is no file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra("com.mivorio.dev547329.app554478.extra.FILENAME", file);
        try {
            AudioCacheMap map;
            try (FileInputStream in = openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8192-byte chunks until read returns -1 at the end of the file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                // unmarshall leaves the position at the end of the data, so it is reset to 0
                // before the map is read.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            } catch (FileNotFoundException e) {
                // A missing file counts as an empty cache and is still reported as LOADED.
                map = new AudioCacheMap();
            }
            result.setAction("com.mivorio.dev547329.app554478.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.mivorio.dev547329.app554478.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            result.setAction("com.mivorio.dev547329.app554478.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
