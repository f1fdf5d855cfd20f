/*
 * Covers MainActivity's jobs as Android and the WebView trigger them. These are the navigation
 * guard, the credits dialog, the file picker, sign-in and its callback, back handling, pause and
 * resume, capabilities and clipboard copy. Each test launches through Host and then acts as the
 * framework would. It calls WebViewClient or WebChromeClient methods, delivers new intents or
 * activity results, and dispatches keys. It then checks started intents, dialogs and the scripts
 * the app ran. Bridge calls are followed by one main-looper pass, so work they post has run before
 * the checks.
 */
package com.belnorio.ferro;

import static com.belnorio.ferro.Host.HOME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2 to 9, each started from MainActivity as Android and the WebView start it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class MainActivityTest {
  /**
   * The single quote in the code parameter checks that the delivered script carries the URL as a
   * JSON-quoted string.
   */
  private static final String CALLBACK = "com.belnorio.ferro://auth/callback?code=a'b";

  private static final class Picked implements ValueCallback<Uri[]> {
    /**
     * Every answer is kept, so tests can tell a single answer from a repeated one and read a null
     * answer.
     */
    final List<Uri[]> values = new ArrayList<>();
    @Override public void onReceiveValue(Uri[] value) { values.add(value); }
  }

  /**
   * Builds open-mode chooser parameters offering only the given MIME types; with no arguments the
   * accept list is empty.
   */
  private static WebChromeClient.FileChooserParams accepting(final String... types) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  /**
   * True means the app took over or refused the navigation; false means the WebView loads the URL
   * itself.
   */
  private static boolean navigate(Host host, String url) {
    return host.client().shouldOverrideUrlLoading(host.web, Host.request(url));
  }

  private static int authEvents(Host host) {
    int count = 0;
    // Counts every script naming the auth event, so a second delivery of the callback raises the
    // count to 2.
    for (String script : host.scripts()) if (script.contains("'rivet-auth-callback'")) count++;
    return count;
  }

  @Test
  public void navigationGuardOpensPortalInBrowserAndBlocksTheRest() {
    Host host = Host.launch();
    // An https portal link is taken from the WebView and handed to a VIEW intent for the browser.
    assertTrue(navigate(host, "https://portal.example/news"));
    Intent browser = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://portal.example/news", browser.getDataString());
    assertFalse(navigate(host, HOME));
    // HOME with a query is refused, so only the exact HOME address stays in the WebView.
    assertTrue(navigate(host, HOME + "?next=1"));
    assertTrue(navigate(host, "http://portal.example/"));
    assertTrue(navigate(host, "https://elsewhere.example/"));
    // The refused links started no browser, so the portal link's intent was the only one.
    assertNull(shadowOf(host.activity).getNextStartedActivity());
  }

  @Test
  public void creditsLinkShowsTheBundledText() throws Exception {
    Host host = Host.launch();
    assertTrue(navigate(host, "https://appassets.androidplatform.net/assets/AUDIO-CREDITS.txt"));
    ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    // The navigation is answered with a dialog; its title string is compared as it stands.
    assertEquals("Авторы звуков", dialog.getTitle().toString());
    // The dialog text must equal the bundled asset read as UTF-8, byte for byte.
    String text = new String(host.activity.getAssets().open("AUDIO-CREDITS.txt").readAllBytes(), "UTF-8");
    assertEquals(text, dialog.getMessage().toString());
  }

  @Test
  public void filePickerAnswersThePageOnHomeOnly() {
    Host host = Host.launch();
    Picked first = new Picked();
    assertTrue(shadowOf(host.web).getWebChromeClient().onShowFileChooser(host.web, first, accepting("image/*")));
    ShadowActivity.IntentForResult chooser = shadowOf(host.activity).getNextStartedActivityForResult();
    // The test expects 902 as the request code of the picker the app starts.
    assertEquals(902, chooser.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.getAction());
    assertEquals("image/*", chooser.intent.getType());
    Uri photo = Uri.parse("content://documents/photo.png");
    // Returning the picked document through onActivityResult must answer the first callback with a
    // one-element array.
    shadowOf(host.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, first.values.get(0));

    // A second request answers a pending one with null; a cancelled picker answers null too.
    Picked pending = new Picked();
    Picked replacing = new Picked();
    // Opening a second chooser before the first returns answers the pending callback at once with
    // null.
    shadowOf(host.web).getWebChromeClient().onShowFileChooser(host.web, pending, accepting(""));
    shadowOf(host.web).getWebChromeClient().onShowFileChooser(host.web, replacing, accepting("image/png", "image/jpeg"));
    assertEquals(1, pending.values.size());
    assertNull(pending.values.get(0));
    // Drops the intent started for the pending chooser so the next read gets the replacing one.
    shadowOf(host.activity).getNextStartedActivityForResult();
    chooser = shadowOf(host.activity).getNextStartedActivityForResult();
    // With two accepted types the intent asks for any type rather than a single one.
    assertEquals("*/*", chooser.intent.getType());
    shadowOf(host.activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
    assertEquals(1, replacing.values.size());
    // A cancelled result answers the replacing callback exactly once, with null.
    assertNull(replacing.values.get(0));

    // Once the WebView is on another page, the app declines the chooser by returning false.
    host.web.loadUrl("https://elsewhere.example/");
    assertFalse(shadowOf(host.web).getWebChromeClient().onShowFileChooser(host.web, new Picked(), accepting()));
  }

  @Test
  public void signInOpensBrowserAndDeliversTheCallbackOnceAfterHomeLoads() throws Exception {
    Host host = Host.launch();
    host.bridge.openAuth("https://abc-1.supabase.co/auth/v1/authorize?provider=google");
    // One idle pass runs what openAuth posted to the main thread, so the browser intent has been
    // started.
    Host.await(() -> true);
    Intent browser = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://abc-1.supabase.co/auth/v1/authorize?provider=google", browser.getDataString());

    // The callback arrives as a new intent before the page has reloaded, so nothing is delivered
    // yet.
    host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK)));
    assertEquals(0, authEvents(host));
    host.pageLoaded(HOME);
    // Finishing HOME's load delivers the stored callback exactly once, as a JSON-quoted argument
    // of the event.
    assertEquals(1, authEvents(host));
    assertTrue(host.scripts().contains("window.dispatchEvent(new CustomEvent('rivet-auth-callback',{detail:"
        + JSONObject.quote(CALLBACK) + "}))"));
    // A later load of HOME finds nothing stored and sends nothing more.
    host.pageLoaded(HOME);
    assertEquals(1, authEvents(host));
  }

  @Test
  public void authCallbackWaitsForHomeAndOpenAuthRefusesOtherLinks() throws Exception {
    Host host = new Host(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK)));
    // The page has started but not finished, so the callback from the launch intent is still held
    // back.
    host.client().onPageStarted(host.web, HOME, null);
    // A link on the app's scheme with another path adds no second auth event.
    host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.belnorio.ferro://auth/other")));
    assertEquals(0, authEvents(host));
    host.client().onPageFinished(host.web, HOME);
    assertEquals(1, authEvents(host));

    // Each link is refused: plain http, a lookalike host suffix, an extra subdomain level, a path
    // other than authorize, and null.
    for (String link : new String[] {
      "http://abc.supabase.co/auth/v1/authorize",
      "https://abc.supabase.co.evil.example/auth/v1/authorize",
      "https://a.b.supabase.co/auth/v1/authorize",
      "https://abc.supabase.co/auth/v1/token",
      null,
    }) host.bridge.openAuth(link);
    Host.await(() -> true);
    // None of the refused links started a browser.
    assertNull(shadowOf(host.activity).getNextStartedActivity());
  }

  @Test
  public void backAsksThePageAndExitsAfterConfirmation() throws Exception {
    Host host = Host.launch();
    // Both halves of the key press are sent, as the system does for back.
    host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals("window.ferroAndroidBack ? window.ferroAndroidBack() : 'exit'",
        shadowOf(host.web).getLastEvaluatedJavascript());
    // Script results arrive JSON-encoded, so the quoted word stay means the page handled back and
    // no dialog opens.
    shadowOf(host.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"stay\"");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    shadowOf(host.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Выйти из RIVET?", shadowOf(confirm).getTitle().toString());
    assertFalse(host.activity.isFinishing());
    // The positive button ends the activity; await is used because finishing may only happen after
    // posted work runs.
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.await(host.activity::isFinishing);
  }

  @Test
  public void pauseTellsThePageAndLetsTheScreenSleep() {
    Host host = Host.launch();
    host.controller.pause();
    // Pausing first sends the page its pause event, as the last script run.
    assertEquals("window.dispatchEvent(new Event('ferro-native-pause'))", host.scripts().get(host.scripts().size() - 1));
    assertTrue(shadowOf(host.web).wasOnPauseCalled());
    // While paused the screen is allowed to sleep; resuming sets the keep-on flag again.
    assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    host.controller.resume();
    assertTrue(shadowOf(host.web).wasOnResumeCalled());
    assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // Clearing the shared list means the count below holds only what losing focus sent.
    host.scripts().clear();
    host.activity.onWindowFocusChanged(false);
    assertEquals(1, host.scripts().size());
    assertTrue(host.scripts().get(0).contains("ferro-native-pause"));
  }

  @Test
  public void capabilitiesReportTheManifestVersionAndAds() throws Exception {
    // Capabilities come back as a JSON string, so each field is read from the parsed object.
    JSONObject capabilities = new JSONObject(Host.launch().bridge.capabilities());
    assertEquals("android", capabilities.getString("platform"));
    assertEquals(1, capabilities.getInt("versionCode"));
    assertEquals("1.0.0", capabilities.getString("versionName"));
    assertTrue(capabilities.getBoolean("updates"));
    assertTrue(capabilities.getBoolean("rewardedAds"));
    // No rewardedReason key is expected while rewarded ads are on.
    assertFalse(capabilities.has("rewardedReason"));
    assertEquals(2, capabilities.getInt("adsPerCoin"));
  }

  @Test
  public void copyTextFillsTheClipboardWithinItsLimit() throws Exception {
    Host host = Host.launch();
    ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    host.bridge.copyText("room 42");
    Host.await(() -> true);
    assertEquals("room 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    // A null text, a 2049-character text, and text sent from another page are all expected to
    // leave the clipboard as it was.
    host.bridge.copyText(null);
    host.bridge.copyText("x".repeat(2049));
    host.web.loadUrl("https://elsewhere.example/");
    host.bridge.copyText("from elsewhere");
    Host.await(() -> true);
    // The clipboard still holds the first text, so none of the three later calls wrote to it.
    assertEquals("room 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }
}
