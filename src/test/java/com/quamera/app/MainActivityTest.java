/*
 * Robolectric tests that start MainActivity and call its plugins through the same JavaScript
 * interface the web layer uses. launch builds and resumes a fresh activity, and call posts a
 * bridge message, waits for the bridge thread, runs the main looper and parses the answer from the
 * last evaluated script. error turns that answer into null or the rejection text. The tests cover
 * plugin registration and permission handling, download queueing, incoming shares, the calendar
 * screen, and APK installation against a local HTTP server.
 */
package com.quamera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Base64;
import android.webkit.PermissionRequest;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and calls its plugins through the bridge as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The same bytes are served by the fake content provider in share and by the HTTP server in the
   * install test, and each test compares the result to this exact array.
   */
  private static final byte[] FILE = {'P', 'K', 3, 4, 5};
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * Incremented before each message, so every call in a test carries a distinct callbackId
   * starting at 1.
   */
  private int callbackId;

  @Before
  public void installWebView() {
    // the device's part: Robolectric's device has no WebView package
    PackageInfo webView = new PackageInfo();
    webView.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  private void launch(Intent intent) {
    // setup() runs create, start, resume and visible, so the bridge and its WebView exist before
    // any call.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    // the permission dialog is left out, so that what a plugin starts comes first
    shadowOf(activity).clearNextStartedActivities();
  }

  /** Posts a call to androidBridge and returns the answer that reaches window.Capacitor.fromNative. */
  private JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    // The bridge uses pluginId and methodName to route the message to the matching annotated
    // plugin method, which receives the options.
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", String.valueOf(++callbackId))
        .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
    // plugin methods run on the bridge's thread: once a later task ran there, the answer is posted
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    done.await(10, TimeUnit.SECONDS);
    // Idling the main looper runs the posted JavaScript evaluation, so the shadow WebView records
    // the answer script.
    shadowOf(Looper.getMainLooper()).idle();
    String js = webView.getLastEvaluatedJavascript();
    // The answer is passed as the call argument, as in fromNative({...}), so the text between the
    // first '(' and the last ')' is the JSON object.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  private static String error(JSONObject answer) throws Exception {
    // Returns null on success and the rejection message otherwise, so assertNull(error(...)) means
    // the call resolved.
    return answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("message");
  }

  @Test
  public void launchRegistersPluginsAndAsksForMicrophoneAndCamera() {
    launch(null);
    // Each id must match a registered plugin name; getPlugin returns null for an unknown one.
    for (String id : new String[] {"CalendarIntent", "ShareReceiver", "ApkInstaller", "FileDownload"}) {
      assertNotNull(id, activity.getBridge().getPlugin(id));
    }
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // When neither permission is held, both are requested together with request code 100.
    assertEquals(100, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, asked.requestedPermissions);

    String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
    // The app's own URL should be granted exactly video and audio capture, with MIDI sysex
    // dropped; any other origin should be denied, which the deny stub records as null.
    for (String origin : new String[] {activity.getBridge().getAppUrl(), "https://other.example/"}) {
      // A one-slot array lets the anonymous class record the outcome; its initial empty array
      // matches neither expected result, so a request that is never answered fails.
      String[][] granted = {{}};
      shadowOf(activity.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[] {resources[0], resources[1], RESOURCE_MIDI_SYSEX}; }
        @Override public void grant(String[] r) { granted[0] = r; }
        @Override public void deny() { granted[0] = null; }
      });
      assertArrayEquals(origin, origin.contains("other") ? null : resources, granted[0]);
    }
  }

  @Test
  public void launchAsksNothingWhenBothAreGranted() {
    // With both permissions granted beforehand, no runtime request should be made.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    launch(null);
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void downloadQueuesTheUrlIntoDownloads() throws Exception {
    launch(null);
    // Of the four calls, only the two valid ones queue requests; the empty URL and the ftp URL are
    // rejected first, which gives the count of two.
    assertNull(error(call("FileDownload", "download", new JSONObject().put("url", "https://example.com/a").put("filename", "a.pdf"))));
    call("FileDownload", "download", new JSONObject().put("url", "https://example.com/b"));
    assertEquals("URL пуст", error(call("FileDownload", "download", new JSONObject().put("url", ""))));
    // The rejection message is expected to name the unsupported scheme.
    assertTrue(error(call("FileDownload", "download", new JSONObject().put("url", "ftp://example.com/c"))).contains("ftp:"));

    ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    assertEquals(2, downloads.getRequestCount());
    ShadowDownloadManager.ShadowRequest named = shadowOf(downloads.getRequest(0));
    assertEquals("https://example.com/a", named.getUri().toString());
    assertEquals("a.pdf", named.getTitle());
    // The filename option becomes both the title and the file name under the public Download
    // directory.
    assertTrue(named.getDestination().getPath().endsWith("/Download/a.pdf"));
    // Without a filename, the request title falls back to quamera-file.
    assertEquals("quamera-file", shadowOf(downloads.getRequest(1)).getTitle());
  }

  private Intent share(String uri) {
    Uri stream = Uri.parse(uri);
    // another app's provider serves the file
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(stream, new ByteArrayInputStream(FILE));
    return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_STREAM, stream);
  }

  private JSONObject shared() throws Exception {
    return call("ShareReceiver", "getShared", new JSONObject()).getJSONObject("data");
  }

  @Test
  public void shareIsGivenOnceAsDataUrl() throws Exception {
    // The host is another app's authority, so the plugin reads the stream and inlines its bytes.
    launch(share("content://com.other.app.files/a.png"));
    JSONObject data = shared();
    assertTrue(data.getBoolean("hasShare"));
    assertEquals("image/png", data.getString("type"));
    assertEquals("look", data.getString("text"));
    // The expected url is the shared MIME type plus the unwrapped Base64 of the exact bytes the
    // provider served.
    assertEquals("data:image/png;base64," + Base64.encodeToString(FILE, Base64.NO_WRAP), data.getString("url"));
    // A second read reports no share, because the first getShared consumed the pending one.
    assertFalse(shared().getBoolean("hasShare"));

    // A share that reaches the running activity through a new intent replaces the consumed one and
    // yields a url again.
    controller.newIntent(share("content://com.other.app.files/b.png"));
    assertTrue(shared().has("url"));
  }

  @Test
  public void shareOfFileOrOwnProviderGivesTextOnly() throws Exception {
    // A file path and a URI under the app's own FileProvider authority are both refused as
    // sources, so only the text comes through.
    for (String uri : new String[] {"file:///sdcard/a.png", "content://com.quamera.app.fileprovider/cache/a.png"}) {
      launch(share(uri));
      JSONObject data = shared();
      assertEquals("look", data.getString("text"));
      assertFalse(uri, data.has("url"));
    }
  }

  @Test
  public void addEventOpensTheNewEventScreen() throws Exception {
    launch(null);
    assertEquals("Название пусто", error(call("CalendarIntent", "addEvent", new JSONObject().put("title", ""))));
    // The rejected call must not start any activity.
    assertNull(shadowOf(activity).getNextStartedActivity());

    // start and end are epoch milliseconds one hour apart, 3600000 ms; getLongExtra with a default
    // of 0 checks that they arrive as long extras.
    assertNull(error(call("CalendarIntent", "addEvent", new JSONObject().put("title", "Meet").put("description", "Plans")
        .put("location", "Office").put("start", 1767261600000L).put("end", 1767265200000L))));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, opened.getAction());
    assertEquals(Events.CONTENT_URI, opened.getData());
    assertEquals("Meet", opened.getStringExtra(Events.TITLE));
    assertEquals("Plans", opened.getStringExtra(Events.DESCRIPTION));
    assertEquals("Office", opened.getStringExtra(Events.EVENT_LOCATION));
    assertEquals(1767261600000L, opened.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    assertEquals(1767265200000L, opened.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
  }

  @Test
  public void installOpensTheDownloadedApk() throws Exception {
    // Binding port 0 and then closing the socket gives a loopback port with nothing listening, so
    // the first install fails at connect.
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // The Content-Length matches FILE, so the client reads exactly these bytes before the
      // exchange closes.
      exchange.sendResponseHeaders(200, FILE.length);
      exchange.getResponseBody().write(FILE);
      exchange.close();
    });
    server.start();
    launch(null);
    try {
      // A failed download rejects and starts nothing; only the second call, against the live
      // server, may open the installer.
      assertNotNull(error(call("ApkInstaller", "install", new JSONObject().put("url", "http://127.0.0.1:" + closedPort + "/a.apk"))));
      assertNull(shadowOf(activity).getNextStartedActivity());
      assertNull(error(call("ApkInstaller", "install", new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/a.apk"))));
    } finally {
      // The server stops before the checks below, which read the cached copy through the provider
      // rather than the server.
      server.stop(0);
    }
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("application/vnd.android.package-archive", opened.getType());
    assertTrue(opened.getDataString().startsWith("content://com.quamera.app.fileprovider/"));
    assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading the URI back through the content resolver shows that the provider serves the
    // downloaded file byte for byte.
    try (InputStream in = activity.getContentResolver().openInputStream(opened.getData())) {
      assertArrayEquals(FILE, in.readAllBytes());
    }
  }
}
