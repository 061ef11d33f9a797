/*
 * Base class for Robolectric tests that drive the app the way its web page would. Each test starts
 * a fresh MainActivity, posts JSON messages to the handler the bridge exposes to JavaScript, and
 * parses the fromNative scripts the bridge evaluates back into replies. post only sends, and
 * awaitReply pumps the main looper until the final reply for a callbackId arrives, so call is post
 * followed by awaitReply. The replies list builds up over a whole test, so a test can read
 * listener events after the call that produced them.
 */
package org.galdanor.pad;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity and talks to its plugins through the bridge, as the web UI does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {
    protected MainActivity activity;
    /** Every fromNative(...) message the bridge has sent to the web view, in order. */
    protected final List<JSONObject> replies = new ArrayList<>();
    /**
     * Counts up from 1 in each test instance, so every posted message gets its own callbackId for
     * matching replies.
     */
    private int lastCallbackId;

    @Before
    public void startApp() {
        // Robolectric is given a current WebView package before the activity is built, so bridge
        // startup has a package name and version to read.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        WebView webView = activity.getBridge().getWebView();
        // The bridge registers its MessageHandler under the JavaScript interface name
        // "androidBridge", and posting to it is how the web page calls a plugin.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options)
            .put("type", "message")
            .toString());
        return callbackId;
    }

    protected JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return awaitReply(post(pluginId, methodName, options));
    }

    /** Runs the main looper one task at a time, so that no evaluated script is missed. */
    protected JSONObject awaitReply(String callbackId) throws Exception {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        WebView webView = activity.getBridge().getWebView();
        String seen = shadowOf(webView).getLastEvaluatedJavascript();
        // Plugin work can finish on other threads and post back later, so an idle looper means
        // waiting briefly rather than giving up, for up to 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            for (JSONObject reply : replies) {
                // A reply whose save flag is true belongs to a call kept open, such as an event
                // listener, so it is not taken as the final answer.
                if (callbackId.equals(reply.getString("callbackId")) && !reply.getBoolean("save")) {
                    return reply;
                }
            }
            if (mainLooper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            mainLooper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Strings are compared by identity, so two identical scripts evaluated one after the
            // other still count as two replies.
            if (script != seen && script.startsWith("window.Capacitor.fromNative(")) {
                // Keeps the text between the first '(' and the last ')', so
                // "window.Capacitor.fromNative({...})" yields the JSON "{...}".
                replies.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
            }
            seen = script;
        }
        throw new AssertionError("No reply for call " + callbackId);
    }

    protected static String error(JSONObject reply) throws Exception {
        // Only valid for a rejected call; a reply without an "error" object throws a JSONException
        // here.
        return reply.getJSONObject("error").getString("message");
    }
}
