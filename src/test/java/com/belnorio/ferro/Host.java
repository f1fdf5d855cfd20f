/*
 * Launches MainActivity under Robolectric with a chosen intent and hands tests its activity, its
 * WebView and the object the page reaches as "RivetNative". Tests then act as the WebView would:
 * they fire load callbacks through the WebViewClient, build top-level requests, and read back
 * every script the app evaluated. The RecordingWebView shadow fills the script list that
 * scripts(), events() and statuses() read. A test class must install that shadow with @Config, or
 * scripts() fails its cast. await() lets tests wait for work the bridge posts from its own thread.
 */
package com.belnorio.ferro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and plays the WebView's part around it. */
final class Host {
  /**
   * The asset-host address of the app's home page; tests compare loaded and requested URLs to it
   * exactly.
   */
  static final String HOME = "https://appassets.androidplatform.net/assets/index.html";

  /** Keeps every script the app runs in the page, where Robolectric keeps only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Shared with callers through scripts(), so a test may clear it to count only what follows.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // Still calls the base shadow, so getLastEvaluatedJavascript and its callback keep working
      // for tests that use them.
      super.evaluateJavascript(script, callback);
    }
  }

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  final RivetNative bridge;

  Host(Intent intent) {
    // setup() takes the activity through create, start and resume, so the WebView and its clients
    // exist before the constructor reads them.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    // Expects the WebView to be the first child of the content view; any other layout makes this
    // cast fail.
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Takes the object the activity registered as the page's "RivetNative" interface, so tests
    // call the bridge methods directly.
    bridge = (RivetNative) shadowOf(web).getJavascriptInterface("RivetNative");
  }

  static Host launch() {
    return new Host(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  WebViewClient client() {
    return shadowOf(web).getWebViewClient();
  }

  /** The WebView's callbacks for a page load that has finished. */
  void pageLoaded(String url) {
    // Start and finish are reported in the order a real load gives them, with no favicon.
    client().onPageStarted(web, url, null);
    client().onPageFinished(web, url);
  }

  static WebResourceRequest request(final String url) {
    // Always a main-frame GET with a user gesture and no headers, so the app answers it as a
    // top-level navigation.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  List<String> scripts() {
    return ((RecordingWebView) Shadow.extract(web)).scripts;
  }

  /** The data of every "rivet-native" event of this type that reached the page, in order. */
  List<JSONObject> events(String type) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    for (String script : scripts()) {
      // Only scripts that name the 'rivet-native' event and hold a JSON.parse( call are decoded.
      int start = script.indexOf("JSON.parse(");
      if (!script.contains("'rivet-native'") || start < 0) continue;
      // 11 is the length of "JSON.parse(", so the slice is the JS string literal between that
      // call's parentheses and the closing ")}))" the code expects at the end.
      String literal = script.substring(start + 11, script.lastIndexOf(")}))"));
      // The literal is wrapped in brackets so JSONArray unquotes it; for example
      // ["{\"type\":\"update\"}"] yields the text {"type":"update"}, which is then parsed as the
      // event.
      JSONObject event = new JSONObject(new JSONArray("[" + literal + "]").getString(0));
      if (type.equals(event.getString("type"))) found.add(event.getJSONObject("data"));
    }
    return found;
  }

  List<String> statuses(String type) throws Exception {
    List<String> found = new ArrayList<>();
    for (JSONObject data : events(type)) found.add(data.getString("status"));
    return found;
  }

  /** Runs the main looper until the condition holds, while the bridge's worker thread runs. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 1000 passes with a 10 ms sleep each, so a condition that never holds fails after at
    // least ten seconds; a condition that is always true gives exactly one idle pass.
    for (int tries = 0; tries < 1000; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    fail("timed out");
  }
}
