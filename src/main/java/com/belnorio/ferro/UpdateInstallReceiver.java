/*
 * Reacts to package installer status broadcasts for an app update: it opens the confirmation
 * screen when the installer needs the user, and shows a toast for any outcome other than success.
 * A missing status is read as failure.
 */
package com.belnorio.ferro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class UpdateInstallReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // NEW_TASK is needed because a receiver context is not an activity; if the confirmation
      // screen cannot start, the user is told to open the downloaded APK by hand.
      if (confirm != null) try { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
      catch (Exception ignored) {
        Toast.makeText(context, "Открой скачанный APK с сайта RIVET / Open the APK from the RIVET site", Toast.LENGTH_LONG).show();
      }
    } else if (status != PackageInstaller.STATUS_SUCCESS) {
      Toast.makeText(context, "Обновление не установлено / Update was not installed", Toast.LENGTH_LONG).show();
    }
  }
}
