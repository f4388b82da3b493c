/*
 * Flattens the given cache map into a parcel and writes its bytes to the named private app file,
 * then broadcasts the outcome to this app only, with the file name attached.
 */
package com.mivorio.dev547329.app554478;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache index it is given to the app's files in the background, where
 * AudioCacheLoader reads it, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev547329.app554478.extra.AUDIO_CACHE");
        // The result starts as SAVED and is switched to ERROR only when writing fails; the file
        // name goes out either way.
        Intent result = new Intent("com.mivorio.dev547329.app554478.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra("com.mivorio.dev547329.app554478.extra.FILENAME", file);
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            result.setAction("com.mivorio.dev547329.app554478.AudioCacheSaver.broadcast.ERROR");
        }
        parcel.recycle();
        sendBroadcast(result);
    }
}
