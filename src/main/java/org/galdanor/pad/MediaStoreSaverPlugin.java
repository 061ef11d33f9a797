/*
 * Exposes media file operations to the web layer as a Capacitor plugin. It saves base64 data or a
 * downloaded URL into shared Pictures or Music folders, deletes or checks a file given a content
 * URI or a path, and lists saved mp3 files. Each public method checks input or permissions on the
 * calling thread, then starts a handle* worker on a new thread that resolves or rejects the call.
 * From Android 10 (Q) writes go through MediaStore rows kept pending until their bytes are
 * written; older versions write files directly and ask the media scanner to index them.
 */
package org.galdanor.pad;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Registers the plugin under the name the JavaScript side calls and maps three aliases to manifest
 * permissions: storage for direct writes before Q, legacyAudio for reading audio before Android
 * 13, and mediaAudio from Android 13.
 */
@CapacitorPlugin(
    name = "MediaStoreSaver",
    permissions = {
        @Permission(alias = "storage", strings = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }),
        @Permission(alias = "legacyAudio", strings = { android.Manifest.permission.READ_EXTERNAL_STORAGE }),
        @Permission(alias = "mediaAudio", strings = { android.Manifest.permission.READ_MEDIA_AUDIO })
    }
)
public class MediaStoreSaverPlugin extends Plugin {
    private static final String TAG = "MediaStoreSaver";
    // Folder nested under the public Pictures or Music directory; saves land in
    // base/BASE_DIR/subDir, and listAudio only reads its Audio subfolder.
    private static final String BASE_DIR = "Zanplayer";
    private static final String BASE_PICTURES_DIR = Environment.DIRECTORY_PICTURES;
    private static final String BASE_MUSIC_DIR = Environment.DIRECTORY_MUSIC;

    @PluginMethod
    public void saveFile(PluginCall call) {
        // Before Q, writing to public storage needs WRITE_EXTERNAL_STORAGE; from Q the app's own
        // MediaStore inserts need none, so the check is skipped. saveCall keeps the call alive so
        // storagePermsCallback can finish it after the prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasPermission("storage")) {
            saveCall(call);
            requestPermissionForAlias("storage", call, "storagePermsCallback");
            return;
        }

        // Decoding and disk writes run off the plugin's thread; the worker resolves or rejects the
        // call itself.
        new Thread(() -> handleSave(call)).start();
    }

    @PluginMethod
    public void saveUrl(PluginCall call) {
        // Same gate as saveFile; the shared callback tells the two requests apart by whether a url
        // is present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasPermission("storage")) {
            saveCall(call);
            requestPermissionForAlias("storage", call, "storagePermsCallback");
            return;
        }

        new Thread(() -> handleSaveUrl(call)).start();
    }

    @PluginMethod
    public void deleteFile(PluginCall call) {
        String rawPath = call.getString("path");
        if (rawPath == null || rawPath.isEmpty()) {
            call.reject("Missing path");
            return;
        }

        new Thread(() -> handleDelete(call, rawPath)).start();
    }

    @PluginMethod
    public void existsFile(PluginCall call) {
        String rawPath = call.getString("path");
        if (rawPath == null || rawPath.isEmpty()) {
            call.reject("Missing path");
            return;
        }

        new Thread(() -> handleExists(call, rawPath)).start();
    }

    @PluginMethod
    public void listAudio(PluginCall call) {
        // Android 13 moved audio reading from READ_EXTERNAL_STORAGE to READ_MEDIA_AUDIO, so the
        // alias depends on the SDK level; audioListPermsCallback must repeat the same choice to
        // check the right grant.
        String permissionAlias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? "mediaAudio"
            : "legacyAudio";

        if (!hasPermission(permissionAlias)) {
            saveCall(call);
            requestPermissionForAlias(permissionAlias, call, "audioListPermsCallback");
            return;
        }

        new Thread(() -> handleListAudio(call)).start();
    }

    @PermissionCallback
    private void storagePermsCallback(PluginCall call) {
        // Both saveFile and saveUrl resume here; a non-empty url selects the download path, so a
        // call with url "" still goes to handleSave.
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            String url = call.getString("url");
            if (url != null && !url.isEmpty()) {
                new Thread(() -> handleSaveUrl(call)).start();
                return;
            }
            new Thread(() -> handleSave(call)).start();
        } else {
            call.reject("Storage permission denied");
        }
    }

    @PermissionCallback
    private void audioListPermsCallback(PluginCall call) {
        String permissionAlias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? "mediaAudio"
            : "legacyAudio";
        if (getPermissionState(permissionAlias) == PermissionState.GRANTED) {
            new Thread(() -> handleListAudio(call)).start();
        } else {
            call.reject("Audio permission denied");
        }
    }

    // Inserts the row with IS_PENDING set to 1 so it stays hidden while incomplete, writes all
    // bytes, then clears the flag. For an image with subDir "Sheet" the relative path is
    // "Pictures/" + BASE_DIR + "/Sheet/". Resolves with the content URI, whereas the legacy path
    // resolves with "path", so callers must handle both keys.
    private void saveWithMediaStore(byte[] bytes, String fileName, String mimeType, String subDir, String mediaType, PluginCall call) throws Exception {
        boolean isAudio = "audio".equalsIgnoreCase(mediaType);
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        String baseDir = isAudio ? BASE_MUSIC_DIR : BASE_PICTURES_DIR;
        // The trailing slash matches the form MediaStore stores, which handleListAudio compares
        // against with plain equality.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, baseDir + "/" + BASE_DIR + "/" + subDir + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri collection = isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // A null URI means the provider refused the insert, for example on a name clash it cannot
        // resolve.
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new Exception("Failed to create MediaStore item");
        }

        try (OutputStream os = resolver.openOutputStream(uri)) {
            if (os == null) {
                throw new Exception("Failed to open output stream");
            }
            os.write(bytes);
        } catch (Exception e) {
            // Removes the pending row on a failed write so no empty entry is left behind; the
            // exception still reaches handleSave, which rejects.
            resolver.delete(uri, null, null);
            throw e;
        }

        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, done, null, null);

        JSObject result = new JSObject();
        result.put("uri", uri.toString());
        call.resolve(result);
    }

    // Writes straight to the public directory, deletes a partly written file on failure, then asks
    // the media scanner to index the result so media apps see it.
    private void saveWithLegacyPath(byte[] bytes, String fileName, String mimeType, String subDir, String mediaType, PluginCall call) throws Exception {
        boolean isAudio = "audio".equalsIgnoreCase(mediaType);
        File baseDir = Environment.getExternalStoragePublicDirectory(isAudio ? BASE_MUSIC_DIR : BASE_PICTURES_DIR);
        File targetDir = new File(baseDir, BASE_DIR + "/" + subDir);
        // exists() is checked first because mkdirs() also returns false when the directory is
        // already there.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new Exception("Failed to create directory");
        }

        File targetFile = new File(targetDir, fileName);
        try (FileOutputStream out = new FileOutputStream(targetFile)) {
            out.write(bytes);
        } catch (Exception e) {
            targetFile.delete();
            throw e;
        }

        // The scan runs asynchronously with no callback, so the call resolves before indexing
        // finishes.
        MediaScannerConnection.scanFile(
            getContext(),
            new String[] { targetFile.getAbsolutePath() },
            new String[] { mimeType },
            null
        );

        JSObject result = new JSObject();
        result.put("path", targetFile.getAbsolutePath());
        call.resolve(result);
    }

    // Defaults to subDir "Sheet" and mediaType "image"; any mediaType other than "audio"
    // (case-insensitive) goes to the images collection and Pictures folder.
    private void handleSave(final PluginCall call) {
        final String base64 = call.getString("data");
        final String fileName = call.getString("fileName");
        final String mimeType = call.getString("mimeType");
        final String subDir = call.getString("subDir", "Sheet");
        final String mediaType = call.getString("mediaType", "image");

        if (base64 == null || base64.isEmpty()) {
            call.reject("Missing file data");
            return;
        }
        if (fileName == null || fileName.isEmpty()) {
            call.reject("Missing fileName");
            return;
        }
        // Rejects names with a ".." segment so that, for example, "../x.png" cannot climb out of
        // the target folder.
        if (hasParentSegment(fileName)) {
            call.reject("Invalid fileName");
            return;
        }
        if (subDir != null && hasParentSegment(subDir)) {
            call.reject("Invalid subDir");
            return;
        }

        try {
            byte[] bytes = decodeBase64(base64);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveWithMediaStore(bytes, fileName, mimeType, subDir, mediaType, call);
            } else {
                saveWithLegacyPath(bytes, fileName, mimeType, subDir, mediaType, call);
            }
        } catch (Exception e) {
            // Exceptions from decoding, such as malformed base64, and from either save path all
            // end here as one rejection carrying the message.
            call.reject("Save failed: " + e.getMessage(), e);
        }
    }

    // Defaults to subDir "Audio" and mediaType "audio", which is exactly the folder
    // handleListAudio reads. The body is streamed in chunks rather than held in memory. The
    // stream, URI and file are declared outside the try so the catch can remove partial output and
    // the finally can close everything.
    private void handleSaveUrl(final PluginCall call) {
        final String urlString = call.getString("url");
        final String fileName = call.getString("fileName");
        final String mimeType = call.getString("mimeType");
        final String subDir = call.getString("subDir", "Audio");
        final String mediaType = call.getString("mediaType", "audio");

        if (urlString == null || urlString.isEmpty()) {
            call.reject("Missing url");
            return;
        }
        if (fileName == null || fileName.isEmpty()) {
            call.reject("Missing fileName");
            return;
        }
        if (hasParentSegment(fileName)) {
            call.reject("Invalid fileName");
            return;
        }
        if (subDir != null && hasParentSegment(subDir)) {
            call.reject("Invalid subDir");
            return;
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        Uri targetUri = null;
        File targetFile = null;

        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            // Connect may take up to 30 s; the 60 s read timeout applies to each wait for data,
            // not to the whole download.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("GET");
            connection.connect();
            int status = connection.getResponseCode();
            Log.e(TAG, "saveUrl HTTP status: " + status);
            // Any non-2xx status becomes an exception, so the caller sees a rejection such as
            // "Save failed: HTTP 404".
            if (status < 200 || status >= 300) {
                throw new Exception("HTTP " + status);
            }

            // getContentLength returns -1 when the server sends no length, and then no progress
            // events are emitted.
            int total = connection.getContentLength();
            is = connection.getInputStream();

            // Repeats the pending-row setup from saveWithMediaStore but keeps the stream open for
            // the chunked copy below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean isAudio = "audio".equalsIgnoreCase(mediaType);
                ContentResolver resolver = getContext().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                String baseDir = isAudio ? BASE_MUSIC_DIR : BASE_PICTURES_DIR;
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, baseDir + "/" + BASE_DIR + "/" + subDir + "/");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri collection = isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                targetUri = resolver.insert(collection, values);
                if (targetUri == null) {
                    throw new Exception("Failed to create MediaStore item");
                }
                os = resolver.openOutputStream(targetUri);
            } else {
                File baseDir = Environment.getExternalStoragePublicDirectory("audio".equalsIgnoreCase(mediaType) ? BASE_MUSIC_DIR : BASE_PICTURES_DIR);
                File targetDir = new File(baseDir, BASE_DIR + "/" + subDir);
                if (!targetDir.exists() && !targetDir.mkdirs()) {
                    throw new Exception("Failed to create directory");
                }
                targetFile = new File(targetDir, fileName);
                os = new FileOutputStream(targetFile);
            }

            // openOutputStream may return null instead of throwing, so both branches meet this
            // check.
            if (os == null) {
                throw new Exception("Failed to open output stream");
            }

            // Copy the download and report progress when the length is known
            byte[] buffer = new byte[8192];
            int read;
            long loaded = 0;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                loaded += read;
                if (total > 0) {
                    // loaded is a long, so loaded * 100 cannot overflow; for example 4096 of 8192
                    // bytes gives 50, and min caps the value at 100 if more bytes arrive than were
                    // announced.
                    int percent = (int) Math.min(100, (loaded * 100) / total);
                    JSObject progress = new JSObject();
                    progress.put("fileName", fileName);
                    progress.put("loaded", loaded);
                    progress.put("total", total);
                    progress.put("percent", percent);
                    // One event fires per chunk of up to 8 KB, so large downloads send many
                    // events.
                    notifyListeners("downloadProgress", progress);
                }
            }
            os.flush();
            // The stream is closed before the pending flag is cleared so the file is complete when
            // it becomes visible.
            os.close();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetUri != null) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContext().getContentResolver().update(targetUri, done, null, null);
                JSObject result = new JSObject();
                result.put("uri", targetUri.toString());
                call.resolve(result);
                return;
            }

            if (targetFile != null) {
                MediaScannerConnection.scanFile(
                    getContext(),
                    new String[] { targetFile.getAbsolutePath() },
                    new String[] { mimeType },
                    null
                );
                JSObject result = new JSObject();
                result.put("path", targetFile.getAbsolutePath());
                call.resolve(result);
                return;
            }

            call.reject("Save failed: unknown output");
        } catch (Exception e) {
            Log.e(TAG, "saveUrl failed", e);
            // On any failure the pending row or partial file is removed, so a failed download
            // leaves no entry behind.
            if (targetUri != null) getContext().getContentResolver().delete(targetUri, null, null);
            if (targetFile != null) targetFile.delete();
            call.reject("Save failed: " + e.getMessage(), e);
        } finally {
            // Close errors are ignored so they cannot replace the outcome already sent to the
            // call.
            try {
                if (is != null) is.close();
            } catch (Exception ignored) {}
            try {
                if (os != null) os.close();
            } catch (Exception ignored) {}
            if (connection != null) connection.disconnect();
        }
    }

    // Splits on forward or back slashes and trims each part, so "a/../b" and "a\ .. \b" are
    // rejected while "a..b" is one segment and passes. Callers must not pass null.
    private static boolean hasParentSegment(String value) {
        for (String part : value.split("[/\\\\]")) {
            if ("..".equals(part.trim())) {
                return true;
            }
        }
        return false;
    }

    // Accepts plain base64 or a data URL ("data:...;base64,...")
    private byte[] decodeBase64(String data) {
        // Everything up to the first comma is dropped, so "data:image/png;base64,AAAA" becomes
        // "AAAA"; Base64.DEFAULT skips line breaks and throws IllegalArgumentException on invalid
        // input.
        String clean = data.trim();
        int comma = clean.indexOf(",");
        if (comma >= 0) {
            clean = clean.substring(comma + 1);
        }
        return Base64.decode(clean.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    // Content URIs are deleted through the resolver, and a count of zero rows is a failure. Plain
    // paths are deleted on disk, where a file that is already gone counts as success, so repeated
    // deletes resolve.
    private void handleDelete(PluginCall call, String rawPath) {
        try {
            if (rawPath.startsWith("content://")) {
                Uri uri = Uri.parse(rawPath);
                int deleted = getContext().getContentResolver().delete(uri, null, null);
                if (deleted <= 0) {
                    call.reject("Delete failed");
                    return;
                }
                call.resolve();
                return;
            }

            String path = rawPath.startsWith("file://") ? rawPath.substring(7) : rawPath;
            File target = new File(path);
            if (!target.exists()) {
                call.resolve();
                return;
            }

            if (!target.delete()) {
                call.reject("Delete failed");
                return;
            }

            // Rescanning a removed path lets the media index drop its entry.
            MediaScannerConnection.scanFile(
                getContext(),
                new String[] { target.getAbsolutePath() },
                null,
                null
            );
            call.resolve();
        } catch (Exception e) {
            call.reject("Delete failed: " + e.getMessage(), e);
        }
    }

    // A content URI is probed by opening it read-only, with FileNotFoundException read as "does
    // not exist"; other errors, such as a denied permission, reject instead of returning false.
    private void handleExists(PluginCall call, String rawPath) {
        try {
            boolean exists;
            if (rawPath.startsWith("content://")) {
                Uri uri = Uri.parse(rawPath);
                ParcelFileDescriptor pfd;
                try {
                    pfd = getContext().getContentResolver().openFileDescriptor(uri, "r");
                } catch (FileNotFoundException notThere) {
                    pfd = null;
                }
                exists = pfd != null;
                if (pfd != null) {
                    // The descriptor is only a probe and is closed at once so it does not leak.
                    pfd.close();
                }
            } else {
                String path = rawPath.startsWith("file://") ? rawPath.substring(7) : rawPath;
                exists = new File(path).exists();
            }

            JSObject result = new JSObject();
            result.put("exists", exists);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Exists check failed: " + e.getMessage(), e);
        }
    }

    // Both branches return objects with fileName, path, size and updatedAt in milliseconds. From Q
    // the path is a content URI built from the row id and results are newest first; before Q it is
    // an absolute file path in the order listFiles gives.
    private void handleListAudio(PluginCall call) {
        try {
            JSArray files = new JSArray();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Must equal the RELATIVE_PATH written by saves with subDir "Audio", trailing
                // slash included; files in deeper subfolders do not match the equality test.
                String relativePath = BASE_MUSIC_DIR + "/" + BASE_DIR + "/Audio/";
                String[] projection = new String[] {
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATE_MODIFIED
                };
                String selection = MediaStore.MediaColumns.RELATIVE_PATH + " = ? AND " +
                    MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";
                // SQLite LIKE ignores ASCII case, so names ending in ".MP3" match as well, the
                // same as the lowercase filter in the legacy branch.
                String[] args = new String[] { relativePath, "%.mp3" };
                String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";

                try (Cursor cursor = getContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    args,
                    sortOrder
                )) {
                    if (cursor != null) {
                        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                        int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                        int modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);

                        while (cursor.moveToNext()) {
                            JSObject file = new JSObject();
                            file.put("fileName", cursor.getString(nameIndex));
                            file.put("path", ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                cursor.getLong(idIndex)
                            ).toString());
                            file.put("size", cursor.getLong(sizeIndex));
                            // DATE_MODIFIED is in seconds
                            file.put("updatedAt", cursor.getLong(modifiedIndex) * 1000);
                            files.put(file);
                        }
                    }
                }
            } else {
                File base = Environment.getExternalStoragePublicDirectory(BASE_MUSIC_DIR);
                File dir = new File(base, BASE_DIR + "/Audio");
                // listFiles returns null when the folder does not exist yet, which yields an empty
                // list rather than an error.
                File[] entries = dir.listFiles((parent, name) -> name.toLowerCase().endsWith(".mp3"));
                if (entries != null) {
                    for (File entry : entries) {
                        JSObject file = new JSObject();
                        file.put("fileName", entry.getName());
                        file.put("path", entry.getAbsolutePath());
                        file.put("size", entry.length());
                        file.put("updatedAt", entry.lastModified());
                        files.put(file);
                    }
                }
            }

            JSObject result = new JSObject();
            result.put("files", files);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("List audio failed: " + e.getMessage(), e);
        }
    }
}
