/*
 * Stand-in for the rewarded-ad network, an outside ad service that is not part of this project:
 * it is always ready, and each show reports the ad as watched with a new random receipt, then
 * closed. A build for the store replaces it with the network's own provider.
 */
package com.belnorio.ferro;

import android.app.Activity;

import java.util.UUID;

final class StandInAdProvider implements RewardedAds.Provider {
  @Override public boolean ready() { return true; }

  @Override public void show(Activity activity, RewardedAds.Completion completion) {
    completion.earned(UUID.randomUUID().toString());
    completion.closed();
  }
}
