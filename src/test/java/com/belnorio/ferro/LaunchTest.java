/*
 * Opens MainActivity as the launcher does and checks that it loads HOME on a kept-on, full-screen
 * window. It also checks how the WebViewClient answers requests. HOME is served from the bundled
 * assets. Malformed or outside-asset addresses get a 404. Requests for the game's API return null,
 * so the WebView fetches them itself.
 */
package com.belnorio.ferro;

import static com.belnorio.ferro.Host.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1, and the start that the README names: the launcher opens MainActivity on HOME. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class LaunchTest {
  @Test
  public void launcherShowsHomeFullScreen() throws Exception {
    Host host = Host.launch();
    System.out.println("MainActivity loaded " + host.web.getUrl());
    System.out.println("RivetNative.capabilities() = " + host.bridge.capabilities());

    // The WebView must have been pointed at HOME exactly, with no query or redirect.
    assertEquals(HOME, shadowOf(host.web).getLastLoadedUrl());
    // The screen-on flag and the full-screen UI flag are both expected to be set by launch alone,
    // without any later call.
    assertTrue((host.activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue((host.activity.getWindow().getDecorView().getSystemUiVisibility()
        & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

    // Intercepting HOME is how the app serves its own page; the response must be a full 200 HTML
    // answer marked no-cache.
    WebResourceResponse page = host.client().shouldInterceptRequest(host.web, Host.request(HOME));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = page.getData()) { in.transferTo(body); }
    // The served page is checked for a call to the bridge's capabilities method, which ties the
    // asset to the interface registered above.
    assertTrue(body.toString(StandardCharsets.UTF_8.name()).contains("RivetNative.capabilities()"));
  }

  @Test
  public void readLocalAnswers404OutsideTheAssets() {
    Host host = Host.launch();
    // Each address breaks one rule: a dot segment, a backslash, an empty segment, a missing file,
    // a bare directory, a path outside the assets folder, plain http, a foreign host, or an
    // unlisted path on the API host.
    String[] refused = {
      "https://appassets.androidplatform.net/assets/../AndroidManifest.xml",
      "https://appassets.androidplatform.net/assets/a\\index.html",
      "https://appassets.androidplatform.net/assets//index.html",
      "https://appassets.androidplatform.net/assets/missing.html",
      "https://appassets.androidplatform.net/assets/",
      "https://appassets.androidplatform.net/index.html",
      "http://appassets.androidplatform.net/assets/index.html",
      "https://other.example/assets/index.html",
      "https://game-api.example/api/other",
    };
    for (String url : refused) {
      // The URL is the assertion message, so a failure names the address that got through; a null
      // response would throw here rather than fail the assertion.
      assertEquals(url, 404, host.client().shouldInterceptRequest(host.web, Host.request(url)).getStatusCode());
    }
  }

  @Test
  public void gameApiRequestsGoToTheNetwork() {
    Host host = Host.launch();
    for (String path : new String[] {"/api/rooms/7", "/api/account/me", "/release.json"}) {
      // Null tells the WebView to load the request itself, so these paths go to the network
      // untouched.
      assertNull(path, host.client().shouldInterceptRequest(host.web, Host.request("https://game-api.example" + path)));
    }
  }
}
