/*
 * Bridges a WebView page to Android features: JavaScript calls enter through the
 * JavascriptInterface methods, move onto the UI thread and act only while trusted() holds, meaning
 * the bridge is open, the activity is not finishing and the WebView shows exactly HOME. Network,
 * file and installer work runs on one single-thread worker, and results come back on the UI thread
 * to the page as 'rivet-native' CustomEvents sent by emit. The update path runs checkForUpdate,
 * fetchRelease, openUpdate, the three-step showUpdateGuide, downloadUpdate and installDownloaded,
 * sharing the candidate fields between steps. Two flows leave the app and need the activity to
 * report back: saveChatFile opens a document picker with request code 903 whose Uri goes to
 * chatFileResult, and the install-permission screen returns through installPermissionResult. close
 * ends the bridge by making trusted() false and stopping the worker.
 */
package com.belnorio.ferro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * One instance serves one activity and one WebView, and its UI-side state assumes both live as
 * long as it does.
 */
public final class RivetNative {
    /**
     * Base for the release manifest, APK downloads and the chat file API; fetchRelease accepts
     * only an APK URL built exactly from this base.
     */
    private static final String SITE = "https://rivet.example";
    /**
     * trusted() and openAuth compare web.getUrl() to this whole string, so a query string or
     * fragment on the page URL makes them fail.
     */
    private static final String HOME = "https://appassets.androidplatform.net/assets/index.html";
    /**
     * Checked against the manifest's package field and the downloaded archive, and used for the
     * installer session and the settings screen Uri.
     */
    private static final String PACKAGE = "com.belnorio.ferro";
    /**
     * Request code for the install-sources settings screen; the activity's result handling is
     * expected to call installPermissionResult.
     */
    static final int INSTALL_PERMISSION_REQUEST = 901;

    final Activity activity;
    private final WebView web;
    /**
     * A single thread runs release checks, downloads, installs and chat saves one at a time in
     * submission order, so a check queued behind a download waits for it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final int installedCode;
    private final String installedName;
    /**
     * Volatile because the download loop on the worker thread reads it while close sets it from
     * another thread.
     */
    private volatile boolean closed;
    /**
     * checking blocks overlapping checks; lastCheck is the elapsedRealtime of the last started
     * check, with 0 meaning none yet.
     */
    private boolean checking;
    private long lastCheck;
    /**
     * The candidate fields describe a release newer than the installed one; they are cleared when
     * a check starts and set only when fetchRelease finishes.
     */
    private Uri candidate;
    private String candidateName;
    String candidateHash;
    int candidateCode;
    /**
     * Message id and token of a save waiting on the document picker; a non-null chatToken rejects
     * further saves until chatFileResult or a failed launch clears it.
     */
    private String chatMessage;
    private String chatToken;
    boolean downloading;
    /**
     * Verified APK kept while the user is sent to grant install permission, so
     * installPermissionResult can resume with it.
     */
    private File pendingApk;
    /**
     * Guide dialog now on screen, used by openUpdate to avoid stacking a second one.
     */
    private AlertDialog updateOffer;
    private final RewardedAds rewarded;

    /**
     * Reads the installed versionCode and versionName once; getPackageInfo throws if the package
     * cannot be found, which fails construction.
     */
    public RivetNative(Activity activity, WebView web) throws Exception {
        this.activity = activity;
        this.web = web;

        PackageInfo info = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(),
                0);
        installedCode = info.versionCode;
        installedName = info.versionName;
        // Rewarded state changes are forwarded to the page as "rewarded" events, which emit drops
        // unless trusted() holds.
        rewarded = new RewardedAds(activity, new StandInAdProvider(), new RewardedAds.Listener() {
            @Override
            public void changed(JSONObject state) {
                emit("rewarded", state);
            }
        });
    }

    @JavascriptInterface
    public String capabilities() {
        try {
            JSONObject out = new JSONObject()
                    .put("platform", "android")
                    .put("versionCode", installedCode)
                    .put("versionName", installedName)
                    .put("updates", true)
                    .put("rewardedAds", rewarded.configured());
            if (!rewarded.configured()) out.put("rewardedReason", "not-configured");
            return out.put("adsPerCoin", 2).toString();
        } catch (Exception error) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void copyText(String value) {
        // The null and 2048-character checks run on the bridge thread; trusted() runs later on the
        // UI thread, where WebView calls such as getUrl belong.
        if (value == null || value.length() > 2048) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!trusted()) return;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("RIVET", value));
            }
        });
    }

    @JavascriptInterface
    public void openAuth(String value) {
        try {
            Uri uri = Uri.parse(value);
            if (!"https".equals(uri.getScheme())
                    || uri.getHost() == null
                    || !uri.getHost().matches("[a-z0-9-]+\\.supabase\\.co")
                    || !"/auth/v1/authorize".equals(uri.getPath())) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the HOME URL check is applied here before handing the Uri to an
                    // external app with ACTION_VIEW.
                    if (!HOME.equals(web.getUrl())) return;
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void saveChatFile(final String message, final String token, final String filename) {
        // The message id must be 1 to 16 digits because it is later appended to a query string
        // unencoded; the token must be 20 to 8192 characters from letters, digits, underscore, dot
        // and hyphen.
        if (message == null || !message.matches("[0-9]{1,16}")
                || token == null || !token.matches("[A-Za-z0-9_.-]{20,8192}")) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-null chatToken means a picker is already open, so a second request is
                // dropped without any event.
                if (!trusted() || chatToken != null) return;
                chatMessage = message;
                chatToken = token;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/octet-stream");
                // Slashes and backslashes become underscores in the suggested name, and a null
                // name falls back to a fixed default title.
                intent.putExtra(Intent.EXTRA_TITLE,
                        filename == null ? "RIVET-file" : filename.replace('/', '_').replace('\\', '_'));
                try {
                    activity.startActivityForResult(intent, 903);
                } catch (ActivityNotFoundException ignored) {
                    // Without a document picker the pending state is cleared so later saves are
                    // allowed, and the page hears "failed".
                    chatToken = null;
                    chatMessage = null;
                    emit("chat-file", json("status", "failed"));
                }
            }
        });
    }

    /**
     * Clears the pending request before any check, so a cancelled picker with a null target frees
     * the slot but sends no event to the page.
     */
    public void chatFileResult(final Uri target) {
        final String message = chatMessage;
        final String token = chatToken;
        chatMessage = null;
        chatToken = null;
        if (target == null || token == null || !trusted()) return;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection conn = null;
                String status;
                try {
                    URL url = new URL(SITE + "/api/account/social/file?message=" + message);
                    conn = (HttpsURLConnection) url.openConnection();
                    // A redirect is not followed, so the bearer token goes only to the first host
                    // and a 3xx status fails the 200 check below.
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(10_000);
                    conn.setReadTimeout(30_000);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    if (conn.getResponseCode() != 200) throw new Exception("unavailable");
                    try (java.io.InputStream in = conn.getInputStream();
                         java.io.OutputStream out = activity.getContentResolver().openOutputStream(target, "wt")) {
                        if (out == null) throw new Exception("destination");
                        byte[] buffer = new byte[32_768];
                        int total = 0;
                        for (int read; (read = in.read(buffer)) != -1;) {
                            total += read;
                            // The 25 MiB limit, 26,214,400 bytes, is tested before writing, so the
                            // chunk that crosses it is not written, though earlier chunks remain
                            // in the destination.
                            if (total > 25 * 1024 * 1024) throw new Exception("too_large");
                            out.write(buffer, 0, read);
                        }
                    }
                    status = "saved";
                } catch (Exception error) {
                    status = "failed";
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final String result = status;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emit("chat-file", json("status", result));
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void checkForUpdate() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!trusted() || checking) return;
                long now = SystemClock.elapsedRealtime();
                if (lastCheck != 0 && now - lastCheck < 10_000) {
                    emit("update", json("status", "rate-limited"));
                    return;
                }
                checking = true;
                lastCheck = now;
                // Clearing the candidate stops openUpdate from offering the previous result while
                // this check runs.
                candidate = null;
                emit("update", json("status", "checking"));
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        fetchRelease();
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker; every validation failure, HTTP error or JSON error becomes one
     * "unavailable" status, and the candidate fields are only written back on the UI thread.
     */
    private void fetchRelease() {
        HttpsURLConnection conn = null;
        Uri found = null;
        String foundName = null;
        String foundHash = null;
        int foundCode = 0;
        int remoteCode = 0;
        String remoteName = null;
        JSONObject payload;

        try {
            URL url = new URL(SITE + "/release.json");
            conn = (HttpsURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(6_000);
            conn.setReadTimeout(6_000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Accept", "application/json");

            if (conn.getResponseCode() != 200) throw new Exception("http");
            // getContentLengthLong gives -1 when the length is unknown, so this rejects only a
            // declared oversize; the read loop enforces the 32,768-byte cap on the bytes actually
            // received.
            if (conn.getContentLengthLong() > 32_768) throw new Exception("size");

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (java.io.InputStream in = conn.getInputStream()) {
                byte[] data = new byte[2048];
                int count;
                while ((count = in.read(data)) != -1) {
                    // With 32,000 bytes buffered, a 2,048-byte read makes 34,048, over the cap, so
                    // the response is rejected before that chunk is kept.
                    if (buffer.size() + count > 32_768) throw new Exception("size");
                    buffer.write(data, 0, count);
                }
            }

            JSONObject release = new JSONObject(new String(
                    buffer.toByteArray(),
                    StandardCharsets.UTF_8));
            // getString and getInt throw on a missing or mistyped field, which lands in the
            // "unavailable" branch.
            if (!PACKAGE.equals(release.getString("package"))) throw new Exception("package");

            remoteCode = release.getInt("versionCode");
            remoteName = release.getString("versionName");
            // versionName must be three dot-separated groups of one to three digits, such as
            // "1.4.12", which limits the characters that can reach the APK URL built from it.
            if (!remoteName.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) {
                throw new Exception("version");
            }
            Uri remoteApk = Uri.parse(release.getString("apk"));
            // The APK location must be the site base, the downloads path and a file name built
            // from versionName, compared as whole strings, so any other host, path or extra query
            // is refused.
            if (!(SITE + "/downloads/RIVET-" + remoteName + ".apk").equals(remoteApk.toString())) {
                throw new Exception("apk");
            }
            String remoteHash = release.getString("sha256");
            // Exactly 64 lowercase hex digits, the same form downloadUpdate produces, because the
            // later comparison is a case-sensitive string equality.
            if (!remoteHash.matches("[0-9a-f]{64}")) throw new Exception("hash");

            // Only a strictly higher versionCode is offered: with 40 installed, a remote 40
            // reports "current" together with the remote version fields.
            if (remoteCode > installedCode) {
                found = remoteApk;
                foundName = remoteName;
                foundHash = remoteHash;
                foundCode = remoteCode;
            }

            payload = json("status", found == null ? "current" : "available")
                    .put("versionCode", remoteCode)
                    .put("versionName", remoteName);
        } catch (Exception error) {
            payload = json("status", "unavailable");
        } finally {
            if (conn != null) conn.disconnect();
        }

        final Uri accepted = found;
        final String acceptedName = foundName;
        final String acceptedHash = foundHash;
        final int acceptedCode = foundCode;
        final JSONObject finished = payload;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reset before the trusted() check so a check finishing while the page is
                // elsewhere does not block all later checks.
                checking = false;
                if (!trusted()) return;
                candidate = accepted;
                candidateName = acceptedName;
                candidateHash = acceptedHash;
                candidateCode = acceptedCode;
                emit("update", finished);
                // An available release opens the guide at once without waiting for the page to
                // call openUpdate.
                if (accepted != null) openUpdate();
            }
        });
    }

    @JavascriptInterface
    public void openUpdate() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!trusted() || candidate == null || downloading) return;
                if (updateOffer != null && updateOffer.isShowing()) return;
                showUpdateGuide(0, candidate, candidateHash, candidateCode, candidateName);
            }
        });
    }

    /**
     * Shows one of three steps, 0 to 2: Next moves one step forward, while Download on the last
     * step or Skip help on earlier ones starts downloadUpdate. The first configured locale picks
     * Russian texts when its language is "ru", English otherwise. The release values travel as
     * parameters, so a new check during the guide does not change what gets downloaded.
     */
    private void showUpdateGuide(
            final int step,
            final Uri url,
            final String hash,
            final int code,
            final String name
    ) {
        if (!trusted() || downloading) return;
        boolean russian = "ru".equals(activity.getResources()
                .getConfiguration()
                .getLocales()
                .get(0)
                .getLanguage());
        String[] titles = russian
                ? new String[]{
                "Перед обновлением",
                "Разрешение Android",
                "Проверка Play Защиты"
        }
                : new String[]{
                "Before updating",
                "Android permission",
                "Play Protect check"
        };
        String[] messages = russian
                ? new String[]{
                "Скачаем APK с сайта RIVET и обновим игру. Прогресс сохранится.\n\n"
                        + "Устанавливай поверх текущей версии — удалять игру не нужно.",
                "Android может попросить разрешить установку из этого источника. "
                        + "Это нужно для APK вне магазина.\n\n"
                        + "Если доверяешь RIVET, разреши установку для RIVET и вернись в игру. "
                        + "При скачивании через браузер разрешение запрашивается для браузера.",
                "Google Play Защита может сообщить, что приложение неизвестно, "
                        + "и предложить проверку. Дай ей проверить файл.\n\n"
                        + "Если файл признан вредоносным, отмени установку. "
                        + "Отключать защиту не нужно."
        }
                : new String[]{
                "We will download the APK from the RIVET site and update the game. "
                        + "Your progress is kept.\n\n"
                        + "Install over the current version; do not uninstall the game.",
                "Android may ask to allow installs from this source. APKs outside "
                        + "a store need this permission.\n\n"
                        + "If you trust RIVET, allow installs for RIVET and return to "
                        + "the game. A browser download asks for browser permission instead.",
                "Google Play Protect may say the app is unknown and offer a scan. "
                        + "Let it check the file.\n\n"
                        + "If it identifies the file as harmful, cancel installation. "
                        + "You do not need to disable protection."
        };

        // For step 1 the title reads as the second title, then " · 2/3"; the message starts with
        // the release name.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(titles[step] + " · " + (step + 1) + "/3")
                .setMessage("RIVET " + name + "\n\n" + messages[step])
                .setNegativeButton(russian ? "Позже" : "Later", null)
                .setPositiveButton(step == 2
                                ? (russian ? "Скачать" : "Download")
                                : (russian ? "Далее" : "Next"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (step < 2) {
                                    showUpdateGuide(step + 1, url, hash, code, name);
                                } else {
                                    downloadUpdate(url, hash, code);
                                }
                            }
                        });
        // The shortcut button appears only on steps 0 and 1, since step 2 already downloads.
        if (step < 2) {
            builder.setNeutralButton(russian ? "Сразу скачать" : "Skip help",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadUpdate(url, hash, code);
                        }
                    });
        }
        updateOffer = builder.create();
        // A button click builds and assigns the next step before the old dialog's dismiss fires,
        // so the identity check keeps the new dialog in updateOffer.
        updateOffer.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (updateOffer == dialog) updateOffer = null;
            }
        });
        updateOffer.show();
    }

    /**
     * Downloads to a fixed cache file, overwriting any earlier one, and hashes the bytes as they
     * are written. It then checks the hash and compares the archive's package, version and signer
     * with the installed app. Any failure deletes the file and shows updateError; success hands
     * the file to installDownloaded.
     */
    private void downloadUpdate(final Uri url, final String hash, final int code) {
        if (downloading || !trusted()) return;
        downloading = true;

        // The progress dialog cannot be cancelled by the user; only the worker's result dismisses
        // it.
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("RIVET " + candidateName);
        progress.setMessage("Загрузка обновления / Downloading update");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();

        worker.execute(new Runnable() {
            @Override
            public void run() {
                File output = new File(activity.getCacheDir(), "rivet-update.apk");
                HttpsURLConnection conn = null;
                Exception error = null;
                try {
                    URL source = new URL(url.toString());
                    conn = (HttpsURLConnection) source.openConnection();
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(10_000);
                    conn.setReadTimeout(20_000);
                    if (conn.getResponseCode() != 200) throw new Exception("download");
                    long length = conn.getContentLengthLong();
                    // An unknown length of -1 passes here; the loop enforces the 64 MiB cap,
                    // 67,108,864 bytes, on the received data.
                    if (length > 64 * 1024 * 1024) throw new Exception("size");

                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long total = 0;
                    int lastPercent = -1;
                    try (java.io.InputStream in = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(output)) {
                        byte[] buffer = new byte[16_384];
                        for (int read; (read = in.read(buffer)) != -1;) {
                            // close sets closed and shutdownNow interrupts this thread, and both
                            // are checked between reads so a closed bridge stops the transfer.
                            if (closed || Thread.currentThread().isInterrupted()) {
                                throw new Exception("cancelled");
                            }
                            total += read;
                            if (total > 64 * 1024 * 1024) throw new Exception("size");
                            out.write(buffer, 0, read);
                            digest.update(buffer, 0, read);
                            // Capped at 99 so 100 is never shown before verification: 5,000,000 of
                            // 20,000,000 bytes gives 25, and an unknown length stays at 0.
                            final int percent = length > 0
                                    ? (int) Math.min(99, total * 100 / length)
                                    : 0;
                            // A UI update is posted only when the whole percentage changes, so
                            // about 100 posts at most.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!closed) progress.setProgress(percent);
                                    }
                                });
                            }
                        }
                        // Forces the file to storage before the package manager parses it as an
                        // archive.
                        out.getFD().sync();
                    }

                    StringBuilder actual = new StringBuilder();
                    for (byte item : digest.digest()) {
                        // Masking with 0xff keeps negative bytes from sign-extending, giving two
                        // lowercase hex digits per byte to match the manifest's form.
                        actual.append(String.format(Locale.US, "%02x", item & 0xff));
                    }
                    if (!actual.toString().equals(hash)) throw new Exception("checksum");

                    PackageManager packages = activity.getPackageManager();
                    PackageInfo downloaded = packages.getPackageArchiveInfo(
                            output.getAbsolutePath(),
                            PackageManager.GET_SIGNATURES);
                    PackageInfo installed = packages.getPackageInfo(
                            PACKAGE,
                            PackageManager.GET_SIGNATURES);
                    // Needs a parsed archive of the same package, a versionCode equal to the
                    // manifest's and above the installed one, and exactly one signer on each side
                    // with identical certificate bytes; several signers are refused too.
                    if (downloaded == null
                            || !PACKAGE.equals(downloaded.packageName)
                            || downloaded.versionCode != code
                            || code <= installedCode
                            || downloaded.signatures == null
                            || installed.signatures == null
                            || downloaded.signatures.length != 1
                            || installed.signatures.length != 1
                            || !Arrays.equals(
                            downloaded.signatures[0].toByteArray(),
                            installed.signatures[0].toByteArray())) {
                        throw new Exception("signature");
                    }
                } catch (Exception downloadError) {
                    error = downloadError;
                    output.delete();
                } finally {
                    if (conn != null) conn.disconnect();
                }

                final Exception result = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // downloading is cleared before the trusted() check so a later attempt can
                        // start even if this result is dropped.
                        downloading = false;
                        if (!activity.isFinishing()) progress.dismiss();
                        if (!trusted()) return;
                        if (result != null) {
                            updateError();
                            return;
                        }
                        // The file is stored before installing so that, when permission is
                        // missing, installPermissionResult can pick it up after the settings
                        // screen.
                        pendingApk = output;
                        installDownloaded();
                    }
                });
            }
        });
    }

    /**
     * Without install permission it only shows a prompt leading to the settings screen and keeps
     * pendingApk. With permission it takes the file, clears pendingApk so it is not committed
     * twice, streams it into a full-install session as "base.apk" and commits, reporting the
     * outcome to UpdateInstallReceiver.
     */
    private void installDownloaded() {
        if (pendingApk == null || !pendingApk.isFile() || !trusted()) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Обновление RIVET / RIVET update")
                    .setMessage("Разреши RIVET устанавливать обновления в следующем окне Android. "
                            + "Затем вернись в игру. / Allow RIVET to install updates in the next "
                            + "Android screen, then return to the game.")
                    .setNegativeButton("Позже / Later", null)
                    .setPositiveButton("Разрешить / Allow", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                activity.startActivityForResult(
                                        new Intent(
                                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:" + PACKAGE)),
                                        INSTALL_PERMISSION_REQUEST);
                            } catch (ActivityNotFoundException error) {
                                updateError();
                            }
                        }
                    })
                    .show();
            return;
        }

        final File apk = pendingApk;
        pendingApk = null;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                PackageInstaller installer =
                        activity.getPackageManager().getPackageInstaller();
                // -1 marks that no session exists yet, so the failure path abandons only a session
                // that was really created.
                int session = -1;
                try {
                    PackageInstaller.SessionParams params =
                            new PackageInstaller.SessionParams(
                                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    params.setAppPackageName(PACKAGE);
                    // The declared size and the write length both equal the file length, so the
                    // session expects exactly these bytes.
                    params.setSize(apk.length());
                    session = installer.createSession(params);
                    try (PackageInstaller.Session active = installer.openSession(session)) {
                        try (java.io.InputStream in = new FileInputStream(apk);
                             java.io.OutputStream out = active.openWrite(
                                     "base.apk", 0, apk.length())) {
                            byte[] buffer = new byte[16_384];
                            for (int read; (read = in.read(buffer)) != -1;) {
                                out.write(buffer, 0, read);
                            }
                            // fsync makes the written bytes durable before the stream closes and
                            // the session is committed.
                            active.fsync(out);
                        }
                        Intent result = new Intent(activity, UpdateInstallReceiver.class);
                        // From API 31 a PendingIntent must state its mutability; a mutable one
                        // lets the installer add its status extras to the broadcast.
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= 31
                                ? PendingIntent.FLAG_MUTABLE
                                : 0);
                        // Using the session id as request code gives each session its own
                        // PendingIntent instead of reusing an earlier one.
                        active.commit(PendingIntent.getBroadcast(
                                activity,
                                session,
                                result,
                                flags).getIntentSender());
                    }
                } catch (Exception error) {
                    if (session >= 0) {
                        try {
                            installer.abandonSession(session);
                        } catch (Exception ignored) {
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (trusted()) updateError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Called after the settings screen returns: granted permission resumes installDownloaded,
     * which returns if no file is waiting; otherwise a not-granted notice is shown if trusted()
     * holds.
     */
    public void installPermissionResult() {
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            installDownloaded();
        } else if (trusted()) {
            new AlertDialog.Builder(activity)
                    .setTitle("RIVET")
                    .setMessage("Установка не разрешена. Обновление не установлено. / "
                            + "Installation permission was not granted. "
                            + "The update was not installed.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Retry goes through openUpdate, restarting the guide at step 0 with the candidate kept from
     * the last check; with no candidate it does nothing.
     */
    final void updateError() {
        new AlertDialog.Builder(activity)
                .setTitle("RIVET")
                .setMessage("Не удалось скачать или проверить обновление. Проверь интернет "
                        + "и попробуй снова. / Could not download or verify the update. "
                        + "Check your connection and try again.")
                .setNegativeButton("Позже / Later", null)
                .setPositiveButton("Повторить / Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUpdate();
                    }
                })
                .show();
    }

    @JavascriptInterface
    public void showRewarded() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rewarded.show();
            }
        });
    }

    /**
     * All three must hold; getUrl is a WebView call and belongs on the UI thread.
     */
    final boolean trusted() {
        return !closed
                && !activity.isFinishing()
                && HOME.equals(web.getUrl());
    }

    /**
     * A failing put, for example a non-finite number, is swallowed and yields an empty object
     * instead of an exception.
     */
    private static JSONObject json(String key, Object value) {
        JSONObject item = new JSONObject();
        try {
            item.put(key, value);
        } catch (Exception ignored) {
        }
        return item;
    }

    /**
     * The payload is serialized, quoted into a JavaScript string literal and parsed again in the
     * page, so emit("update", {"status":"checking"}) dispatches an event whose detail is
     * {type:"update",data:{status:"checking"}}; nothing is sent unless trusted() holds.
     */
    private void emit(String type, JSONObject data) {
        if (!trusted()) return;
        try {
            String payload = new JSONObject()
                    .put("type", type)
                    .put("data", data)
                    .toString();
            web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('rivet-native',"
                            + "{detail:JSON.parse(" + JSONObject.quote(payload) + ")}))",
                    null);
        } catch (Exception ignored) {
        }
    }

    /**
     * After this trusted() is false for good, the running worker task is interrupted and queued
     * tasks are dropped, so callbacks still posted to the UI thread return without acting.
     */
    public void close() {
        closed = true;
        worker.shutdownNow();
    }
}
