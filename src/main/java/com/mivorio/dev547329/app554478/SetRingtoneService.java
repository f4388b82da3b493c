/*
 * Each intent is handled on IntentService's worker thread. onHandleIntent reads the item, its
 * asset folder and the sound type. store copies the bytes and creates the media store entry, and
 * RingtoneManager then makes that entry the default for the type. copy picks an asset or HTTP
 * source and write streams it into whichever output store opened. Any IOException or
 * RuntimeException on the way turns the reply into the ERROR broadcast, and store first removes a
 * half-written file or entry.
 */
package com.mivorio.dev547329.app554478;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track (an asset of the
 * playlist's folder, or a remote file) is copied into a Ringtones, Notifications or Alarms folder,
 * entered in the media store as that kind of sound, and set as the default for its type. Answers
 * with the RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The keys and actions begin with the class name so they cannot clash with other components'
     * intents.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev547329.app554478.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE, and directoryFor also treats unknown types as
        // ringtones.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The action starts as ERROR and changes only after both storing and setting the default
        // succeed, so each request gets exactly one broadcast.
        String action = BROADCAST_ERROR;
        try {
            Uri uri = store(item, folder, type);
            // Setting a system default can be refused by the platform; that refusal is a
            // RuntimeException and so ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // answered with ERROR below
        }
        Intent result = new Intent(action);
        // A broadcast that carries a category matches only receivers whose filter also lists that
        // category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the track and enters it in the media store as a sound of the type; returns its content
     * Uri. From Android 10 the media store owns the file: the entry names the folder and the bytes
     * are written through its Uri. Before, the file goes to the app's external files and the entry
     * names its path.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String directory = directoryFor(type);
        String name = fileName(item);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the lower-cased extension: "Song.MP3" gives "mp3", then
        // audio/mpeg. A name without a dot is looked up whole and usually yields null, so the
        // column stays unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one flag is true for the three known types; any other type sets none of them,
        // while its file still goes to the Ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // RELATIVE_PATH is the public folder with a trailing slash, e.g. "Ringtones/".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = resolver.insert(table, values);
            // insert gives null when the provider refuses the row; nothing has been written yet,
            // so there is nothing to undo.
            if (uri == null) {
                throw new IOException("Not entered in the media store: " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(item, folder, out);
            } catch (IOException | RuntimeException e) {
                // The entry already exists before the copy, so a failed copy must delete it or an
                // empty or partial sound would stay listed; the exception then goes on to
                // onHandleIntent.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            // getExternalFilesDir gives null when external storage is unavailable; otherwise the
            // type's folder exists under the app's external files.
            File files = getExternalFilesDir(directory);
            if (files == null) {
                throw new IOException("No external storage");
            }
            File file = new File(files, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(item, folder, out);
            } catch (IOException | RuntimeException e) {
                // Only the partial file needs removing here, since the media store entry is made
                // after the copy.
                file.delete();
                throw e;
            }
            // On these versions the entry points at the file through its absolute path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("Not entered in the media store: " + file);
            }
        }
        return uri;
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    // The last segment of the asset path or of the URL's path, e.g. "song.mp3"
    private static String fileName(AudioItem item) {
        // Assets keep a relative path in uri. Remote items use only the URL's path, so a query
        // string stays out of the name: a path of /a/b.mp3 with a query gives b.mp3.
        String path = item.isAsset() ? item.uri : Uri.parse(item.uri).getPath();
        String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
        // A path ending in a slash, or a URL without a path, gives an empty name, which becomes
        // "audio".
        return name.length() > 0 ? name : "audio";
    }

    // Writes the track's bytes: an asset of the folder, or the remote file over HTTP.
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder prefixes the asset path: folder "tracks" and uri "x.mp3" open
            // "tracks/x.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            try (InputStream in = getAssets().open(path)) {
                write(in, out);
            }
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Ten seconds to connect and twenty between reads; a timeout is an IOException, so the
            // request ends in ERROR.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            try {
                int code = connection.getResponseCode();
                // Integer division keeps the hundreds digit: 204 gives 2 and is accepted, while
                // 304 or 404 is refused.
                if (code / 100 != 2) {
                    throw new IOException(item.uri + ": HTTP " + code);
                }
                try (InputStream in = connection.getInputStream()) {
                    write(in, out);
                }
            } finally {
                // disconnect runs after success or failure, so the connection is always released.
                connection.disconnect();
            }
        }
    }

    private static void write(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop; each pass copies up to 8 KB.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
