/*
 * Checks the bridge's work against the game's site. That work is the update check, the update
 * guide and install, the install receiver's answers, saving a chat file, and a closed bridge.
 * Before each test a RivetSiteStandIn is started over a temporary folder. Tests publish
 * release.json, the archive and chat files by writing into that folder. The package manager's
 * shadow is given the downloaded and installed package details the signature check reads. Tests
 * then wait on update or chat-file events, or on dialogs with a given title, and answer dialogs
 * and activity results as a user would. After each test the site is closed.
 */
package com.belnorio.ferro;

import static com.belnorio.ferro.Host.HOME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 11, 12 and 14: the bridge's work with the game's site, run against its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class SiteJobsTest {
  /**
   * Sent with every chat file request through saveChatFile.
   */
  private static final String TOKEN = "token-0123456789abcdefXYZ";
  /**
   * The bytes always written as the archive; publish decides whether release.json names their hash
   * or another one.
   */
  private static final byte[] APK = "RIVET 1.2.3 archive".getBytes(StandardCharsets.UTF_8);
  /**
   * The signer of the installed app; an archive with the same signer passes the check.
   */
  private static final Signature SIGNER = new Signature(new byte[] {1, 2, 3, 4});

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private RivetSiteStandIn site;
  private Path root;

  @Before
  public void startSite() throws Exception {
    // The resolved real path is what the site object and the file writes below both use.
    root = folder.getRoot().toPath().toRealPath();
    site = new RivetSiteStandIn(root);
  }

  @After
  public void stopSite() {
    site.close();
  }

  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters; one test
    // upper-cases this to check that the comparison keeps case.
    for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", item & 0xff));
    return hex.toString();
  }

  private void release(String packageName, int code, String name, String apk, String hash) throws Exception {
    JSONObject release = new JSONObject().put("package", packageName).put("versionCode", code)
        .put("versionName", name).put("apk", apk).put("sha256", hash);
    // Overwrites release.json, so each call replaces the release the next check sees.
    Files.write(root.resolve("release.json"), release.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Publishes version 1.2.3 (code 2) whose release.json names the hash of the given bytes. */
  private void publish(byte[] hashed) throws Exception {
    Files.createDirectories(root.resolve("downloads"));
    Files.write(root.resolve("downloads/RIVET-1.2.3.apk"), APK);
    // Passing other bytes makes the published hash differ from the archive on disk, which the
    // download check must reject.
    release("com.belnorio.ferro", 2, "1.2.3", "https://rivet.example/downloads/RIVET-1.2.3.apk", sha256(hashed));
  }

  /** The device's answers to the signature check: the archive and the app, each with one signer. */
  private static void signers(Host host, Signature archive) {
    ShadowPackageManager packages = shadowOf(host.activity.getPackageManager());
    PackageInfo downloaded = new PackageInfo();
    downloaded.packageName = "com.belnorio.ferro";
    downloaded.versionCode = 2;
    downloaded.signatures = new Signature[] {archive};
    // Registered at the cache path the app downloads to, so the archive check reads this package,
    // version code 2, with the given signer.
    packages.setPackageArchiveInfo(new File(host.activity.getCacheDir(), "rivet-update.apk").getAbsolutePath(), downloaded);
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.belnorio.ferro";
    installed.versionCode = 1;
    installed.signatures = new Signature[] {SIGNER};
    // The installed copy is version code 1 with SIGNER, which the downloaded archive is checked
    // against.
    packages.installPackage(installed);
  }

  /** Runs one update check past the rate limit and gives the status it ends with. */
  private static String check(Host host) throws Exception {
    // Moves the main looper clock on by 11 seconds so this check is not refused by the rate limit.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    // Counts earlier update events so only a status sent by this check ends the wait.
    int before = host.events("update").size();
    host.bridge.checkForUpdate();
    Host.await(() -> {
      try {
        List<String> seen = host.statuses("update");
        // Waits for a new update event whose latest status is past checking.
        return seen.size() > before && !seen.get(seen.size() - 1).equals("checking");
      } catch (Exception error) {
        // The BooleanSupplier cannot throw checked exceptions, so a parse failure is rethrown
        // unchecked.
        throw new AssertionError(error);
      }
    });
    List<String> seen = host.statuses("update");
    return seen.get(seen.size() - 1);
  }

  private static AlertDialog dialog() {
    // May return an earlier dialog that is already closed; awaitDialog also checks that the dialog
    // is showing and has the right title.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String title(AlertDialog dialog) {
    return shadowOf(dialog).getTitle().toString();
  }

  private static void press(AlertDialog dialog, int button) throws Exception {
    dialog.getButton(button).performClick();
    // One idle pass runs what the click posted.
    Host.await(() -> true);
  }

  private static void awaitDialog(String title) throws Exception {
    Host.await(() -> dialog() != null && dialog().isShowing() && title(dialog()).equals(title));
  }

  @Test
  public void homeLoadFindsANewerReleaseAndOpensTheGuide() throws Exception {
    // Published before launch, so the first HOME load finds the release.
    publish(APK);
    Host host = Host.launch();
    host.pageLoaded(HOME);
    awaitDialog("Before updating · 1/3");
    // The home load itself started the check, which first reported checking and then available.
    assertEquals(Arrays.asList("checking", "available"), host.statuses("update"));
    JSONObject available = host.events("update").get(1);
    assertEquals(2, available.getInt("versionCode"));
    assertEquals("1.2.3", available.getString("versionName"));
  }

  @Test
  public void updateCheckRejectsOldInvalidAndUnreachableReleasesAndIsRateLimited() throws Exception {
    Host host = Host.launch();
    String apk = "https://rivet.example/downloads/RIVET-1.2.3.apk";
    String hash = sha256(APK);
    release("com.belnorio.ferro", 1, "1.0.0", "https://rivet.example/downloads/RIVET-1.0.0.apk", hash);
    // A release with the installed version code is reported as current.
    assertEquals("current", check(host));
    // A second check without the clock moving on is refused as rate-limited and opens no dialog.
    host.bridge.checkForUpdate();
    Host.await(() -> true);
    assertEquals("rate-limited", host.statuses("update").get(host.statuses("update").size() - 1));
    assertNull(dialog());

    // Each release below breaks one rule: another package, a short version name, an archive on
    // another host, an upper-case hash, and finally an unreachable site.
    release("com.example.other", 2, "1.2.3", apk, hash);
    assertEquals("unavailable", check(host));
    release("com.belnorio.ferro", 2, "1.2", "https://rivet.example/downloads/RIVET-1.2.apk", hash);
    assertEquals("unavailable", check(host));
    release("com.belnorio.ferro", 2, "1.2.3", "https://mirror.example/downloads/RIVET-1.2.3.apk", hash);
    assertEquals("unavailable", check(host));
    release("com.belnorio.ferro", 2, "1.2.3", apk, hash.toUpperCase());
    assertEquals("unavailable", check(host));
    site.close();
    release("com.belnorio.ferro", 2, "1.2.3", apk, hash);
    assertEquals("unavailable", check(host));
    // None of the refused releases opened the guide.
    assertNull(dialog());
  }

  @Test
  public void guideDownloadsVerifiesAndCommitsAnInstallSession() throws Exception {
    publish(APK);
    Host host = Host.launch();
    // The archive's signer matches the installed app, so verification can pass.
    signers(host, SIGNER);
    final List<Boolean> finished = new ArrayList<>();
    PackageInstaller installer = host.activity.getPackageManager().getPackageInstaller();
    installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
      @Override public void onCreated(int id) {}
      @Override public void onBadgingChanged(int id) {}
      @Override public void onActiveChanged(int id, boolean active) {}
      @Override public void onProgressChanged(int id, float progress) {}
      // Records whether the install session finished successfully.
      @Override public void onFinished(int id, boolean success) { finished.add(success); }
    });
    host.pageLoaded(HOME);
    awaitDialog("Before updating · 1/3");
    // Each positive press moves the guide on to its next step; the third starts the download.
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    awaitDialog("Android permission · 2/3");
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    awaitDialog("Play Protect check · 3/3");
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    boolean progress = false;
    // The progress dialog may already be closed, so all shown dialogs are searched for one titled
    // with the new version.
    for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
      progress |= shown instanceof ProgressDialog && "RIVET 1.2.3".equals(shadowOf(shown).getTitle().toString());
    }
    assertTrue(progress);

    awaitDialog("Обновление RIVET / RIVET update");
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    // Without install permission the app opens the unknown-sources settings for its own package,
    // with request code 901.
    ShadowActivity.IntentForResult settings = shadowOf(host.activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    assertEquals("package:com.belnorio.ferro", settings.intent.getDataString());
    assertEquals(901, settings.requestCode);
    // Permission is granted before the result returns, so the app sees it and goes on to commit
    // the session.
    shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(host.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    // The committed session reports to UpdateInstallReceiver.
    ComponentName receiver = new ComponentName(host.activity, UpdateInstallReceiver.class);
    // Waits until the session has finished and the app has broadcast to UpdateInstallReceiver by
    // component.
    Host.await(() -> !finished.isEmpty() && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
        .stream().anyMatch(sent -> receiver.equals(sent.getComponent())));
    // Exactly one session finished, and it succeeded.
    assertEquals(Arrays.asList(true), finished);
  }

  @Test
  public void failedVerificationOrRefusedPermissionEndsInADialog() throws Exception {
    publish("other bytes".getBytes(StandardCharsets.UTF_8));
    Host host = Host.launch();
    signers(host, SIGNER);
    File download = new File(host.activity.getCacheDir(), "rivet-update.apk");
    host.pageLoaded(HOME);
    awaitDialog("Before updating · 1/3");
    // The neutral button on the first step goes straight to the download, without the two later
    // guide dialogs.
    press(dialog(), DialogInterface.BUTTON_NEUTRAL);
    awaitDialog("RIVET");
    assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Не удалось скачать или проверить"));
    // A failed check leaves no downloaded file behind.
    assertFalse(download.exists());

    // The failure dialog's positive button opens the guide again; its negative button closes it.
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    awaitDialog("Before updating · 1/3");
    press(dialog(), DialogInterface.BUTTON_NEGATIVE);

    // The hash matches now, but the archive has another signer.
    publish(APK);
    signers(host, new Signature(new byte[] {9, 9}));
    // A new check opens the guide again with the matching hash.
    assertEquals("available", check(host));
    press(dialog(), DialogInterface.BUTTON_NEUTRAL);
    awaitDialog("RIVET");
    // A wrong signer is rejected the same way, and the file is deleted.
    assertFalse(download.exists());

    // With a good archive, leaving the settings screen without permission says so.
    signers(host, SIGNER);
    // Closes the failure dialog still showing from the signer test before checking again.
    press(dialog(), DialogInterface.BUTTON_NEGATIVE);
    assertEquals("available", check(host));
    press(dialog(), DialogInterface.BUTTON_NEUTRAL);
    awaitDialog("Обновление RIVET / RIVET update");
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult settings = shadowOf(host.activity).getNextStartedActivityForResult();
    shadowOf(host.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    // Cancelling the settings screen without permission ends in a dialog saying so.
    assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Установка не разрешена"));
  }

  @Test
  public void installReceiverAsksForConfirmationOrReportsFailure() {
    Host host = Host.launch();
    UpdateInstallReceiver receiver = new UpdateInstallReceiver();
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    receiver.onReceive(host.activity, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
    // The intent from the extras is started from the receiver's context, so it needs the new-task
    // flag.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    receiver.onReceive(host.activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    // Success shows no toast; an aborted install shows one.
    assertNull(ShadowToast.getTextOfLatestToast());
    receiver.onReceive(host.activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
    assertEquals("Обновление не установлено / Update was not installed", ShadowToast.getTextOfLatestToast());
  }

  private static ShadowActivity.IntentForResult saveChatFile(Host host, String message) throws Exception {
    // The saved path has a folder part, which the picker's suggested title must not keep.
    host.bridge.saveChatFile(message, TOKEN, "chat/photo.png");
    Host.await(() -> true);
    // Null when the app started no document picker.
    return shadowOf(host.activity).getNextStartedActivityForResult();
  }

  @Test
  public void chatFileIsFetchedWithTheTokenIntoThePickedDocument() throws Exception {
    // The file written under the name 42 is what the site gives for message 42.
    Files.write(root.resolve("42"), "chat file bytes".getBytes(StandardCharsets.UTF_8));
    Host host = Host.launch();
    ShadowActivity.IntentForResult picker = saveChatFile(host, "42");
    assertEquals(903, picker.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    // The slash in the path becomes an underscore in the suggested file name.
    assertEquals("chat_photo.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri document = Uri.parse("content://documents/document/7");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Anything the app writes to the picked document lands in this buffer.
    shadowOf(host.activity.getContentResolver()).registerOutputStream(document, written);
    shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
    Host.await(() -> host.scripts().toString().contains("chat-file"));
    assertEquals(Arrays.asList("saved"), host.statuses("chat-file"));
    // The saved bytes must equal the site's file exactly.
    assertArrayEquals("chat file bytes".getBytes(StandardCharsets.UTF_8), written.toByteArray());
  }

  @Test
  public void chatFileSavesOneAtATimeAndReportsSiteErrors() throws Exception {
    Host host = Host.launch();
    // A message id that is not a number starts no picker.
    assertNull(saveChatFile(host, "4x2"));
    ShadowActivity.IntentForResult picker = saveChatFile(host, "43");
    assertNull("a second save waits for the first", saveChatFile(host, "44"));
    // Cancelling the first picker ends that save, so the next request may open a picker.
    shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    // No file named 43 was written, so the site's answer makes the save report failed.
    picker = saveChatFile(host, "43");
    Uri document = Uri.parse("content://documents/document/8");
    shadowOf(host.activity.getContentResolver()).registerOutputStream(document, new ByteArrayOutputStream());
    shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
    Host.await(() -> host.scripts().toString().contains("chat-file"));
    assertEquals(Arrays.asList("failed"), host.statuses("chat-file"));
  }

  @Test
  public void closedBridgeSendsNothingMore() throws Exception {
    Host host = Host.launch();
    // Destroying the activity closes the bridge, so later calls must evaluate no script.
    host.controller.pause().stop().destroy();
    int before = host.scripts().size();
    host.bridge.checkForUpdate();
    host.bridge.showRewarded();
    Host.await(() -> true);
    assertEquals(before, host.scripts().size());
    // The launch itself ran scripts, so the equality above compares against a non-empty count.
    assertNotEquals(0, before);
  }
}
