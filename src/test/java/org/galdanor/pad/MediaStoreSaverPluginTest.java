/*
 * Exercises the MediaStoreSaver plugin end to end through the bridge, against a local HTTP server
 * and Robolectric's content resolver. Before each test a 20000-byte patterned body is built and a
 * loopback server is started on a free port. /files/ paths serve the whole body, /cut/ paths send
 * half of a chunked body and then fail, and every other path answers 404. The tests save base64
 * data and URLs and read the stored bytes back through the returned content URI. They also list
 * audio, check existence and deletion, and compare error messages exactly as the plugin sends
 * them.
 */
package org.galdanor.pad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

public class MediaStoreSaverPluginTest extends BridgeTestCase {
    private static final String PLUGIN = "MediaStoreSaver";
    private final byte[] body = new byte[20000];
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // i * 31 is cut to a byte, giving a non-constant pattern (i = 9 gives 279, stored as 23),
        // so a lost, repeated or shifted chunk changes the bytes that assertArrayEquals compares.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/cut/")) {
                // the connection drops halfway through a chunked body
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                // Throwing from the handler ends the exchange without the final chunk, so the
                // client's read fails partway through.
                throw new IOException("connection dropped");
            }
            boolean found = path.startsWith("/files/");
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        // Uses the IPv4 loopback address, the same loopback interface the server is bound to.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private JSONObject saveUrl(String fileName, String subDir) throws Exception {
        JSONObject options = new JSONObject().put("url", url("/files/" + fileName)).put("fileName", fileName)
            .put("mimeType", fileName.endsWith(".mp3") ? "audio/mpeg" : "audio/wav");
        // subDir is added only when given, so a null argument tests the plugin's default location.
        return call(PLUGIN, "saveUrl", subDir == null ? options : options.put("subDir", subDir));
    }

    private byte[] read(JSONObject reply) throws Exception {
        // A successful save answers with data.uri, a content URI that the activity's resolver can
        // open.
        Uri uri = Uri.parse(reply.getJSONObject("data").getString("uri"));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private boolean exists(String path) throws Exception {
        JSONObject reply = call(PLUGIN, "existsFile", new JSONObject().put("path", path));
        return reply.getJSONObject("data").getBoolean("exists");
    }

    @Test
    public void saveFileStoresPlainBase64AndDataUrls() throws Exception {
        // Short, arbitrary bytes, sent once as bare base64 and once behind a data: URL prefix;
        // both must come back byte for byte.
        byte[] image = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        String base64 = Base64.getEncoder().encodeToString(image);
        JSONObject plain = new JSONObject().put("data", base64).put("fileName", "a.png").put("mimeType", "image/png");
        assertArrayEquals(image, read(call(PLUGIN, "saveFile", plain)));
        JSONObject dataUrl = new JSONObject().put("data", "data:image/png;base64," + base64).put("fileName", "b.png")
            .put("mimeType", "image/png");
        assertArrayEquals(image, read(call(PLUGIN, "saveFile", dataUrl)));
    }

    @Test
    public void saveFileRejectsMissingAndParentNames() throws Exception {
        // put returns the same object, so each later call carries the keys added before it. The
        // order of checks matters: missing name, then a name with "..", then a valid name with a
        // bad subDir.
        JSONObject options = new JSONObject().put("data", "AAEC");
        assertEquals("Missing fileName", error(call(PLUGIN, "saveFile", options)));
        assertEquals("Invalid fileName", error(call(PLUGIN, "saveFile", options.put("fileName", "../a.png"))));
        // "Sheet/../.." climbs above the base folder and is refused even though the name is now
        // valid.
        options.put("fileName", "a.png").put("subDir", "Sheet/../..");
        assertEquals("Invalid subDir", error(call(PLUGIN, "saveFile", options)));
    }

    @Test
    public void saveUrlDownloadsWithProgressAndRejectsHttpErrorsAndBrokenDownloads() throws Exception {
        // Posted without waiting, because the listener's replies are kept open and awaitReply
        // would never see a final answer for it.
        String listener = post(PLUGIN, "addListener", new JSONObject().put("eventName", "downloadProgress"));
        assertArrayEquals(body, read(saveUrl("song.mp3", null)));
        JSONObject last = null;
        // Progress events come as replies under the listener's callbackId; the loop keeps the last
        // one, which must report 100 percent.
        for (JSONObject reply : replies) {
            if (listener.equals(reply.getString("callbackId"))) {
                last = reply.getJSONObject("data");
            }
        }
        assertEquals(100, last.getInt("percent"));

        // No mimeType is given, and a path outside /files/ makes the server answer 404, which the
        // plugin reports with the status code.
        JSONObject missing = new JSONObject().put("url", url("/missing.mp3")).put("fileName", "missing.mp3");
        assertEquals("Save failed: HTTP 404", error(call(PLUGIN, "saveUrl", missing)));

        JSONObject cut = new JSONObject().put("url", url("/cut/cut.mp3")).put("fileName", "cut.mp3")
            .put("mimeType", "audio/mpeg");
        // Only the prefix is checked, because the rest of the message depends on the I/O error
        // raised by the dropped connection.
        assertTrue(error(call(PLUGIN, "saveUrl", cut)).startsWith("Save failed"));
        // After the failed download, no media row named "cut.mp3" may remain.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
            MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] { "cut.mp3" }, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void listAudioListsOnlyMp3sInTheAudioFolder() throws Exception {
        // Granting the permission first lets listAudio answer without asking for it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        saveUrl("kept.mp3", null);
        saveUrl("other.wav", null);
        // Both the ".wav" file and the mp3 saved under "Sheet" must be left out, so only
        // "kept.mp3" is expected.
        saveUrl("elsewhere.mp3", "Sheet");
        JSONArray files = call(PLUGIN, "listAudio", new JSONObject()).getJSONObject("data").getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals("kept.mp3", files.getJSONObject(0).getString("fileName"));
    }

    @Test
    public void listAudioAsksForThePermissionAndRejectsWhenDenied() throws Exception {
        // Only posted, because no reply can come until the permission request has been answered.
        String callbackId = post(PLUGIN, "listAudio", new JSONObject());
        ShadowActivity shadow = shadowOf(activity);
        long deadline = System.currentTimeMillis() + 20000;
        // Lets the plugin run on the main looper until it records a permission request, or until
        // 20 seconds have passed.
        while (shadow.getLastRequestedPermission() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_AUDIO }, request.requestedPermissions);
        // Delivers the denial with the request's own code, so the plugin can match it to the
        // pending call and reject it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Audio permission denied", error(awaitReply(callbackId)));
    }

    @Test
    public void savedItemExistsUntilDeleted() throws Exception {
        // existsFile and deleteFile take the content URI string that the save returned as their
        // path.
        String uri = saveUrl("gone.mp3", null).getJSONObject("data").getString("uri");
        assertTrue(exists(uri));
        assertTrue(call(PLUGIN, "deleteFile", new JSONObject().put("path", uri)).getBoolean("success"));
        assertFalse(exists(uri));
    }

    @Test
    public void plainFileExistsUntilDeleted() throws Exception {
        // A plain path in the app's files directory is also accepted; this time deletion is also
        // checked on the file itself.
        File file = new File(activity.getFilesDir(), "note.txt");
        Files.write(file.toPath(), body);
        assertTrue(exists(file.getPath()));
        assertTrue(call(PLUGIN, "deleteFile", new JSONObject().put("path", file.getPath())).getBoolean("success"));
        assertFalse(file.exists());
        assertFalse(exists(file.getPath()));
    }

    @Test
    public void emptyPathIsRejected() throws Exception {
        // The same options are used for both methods: an empty path counts as missing for each of
        // them.
        JSONObject options = new JSONObject().put("path", "");
        assertEquals("Missing path", error(call(PLUGIN, "existsFile", options)));
        assertEquals("Missing path", error(call(PLUGIN, "deleteFile", options)));
    }
}
