/*
 * Shows rewarded ads through a pluggable provider and turns earned rewards into coins, keeping
 * progress, total coins and the last receipt in private shared preferences. show refuses while an
 * ad is already up or the provider is not ready. Every outcome reaches the listener as a stats
 * snapshot, and two earned ads make one coin.
 */
package com.belnorio.ferro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class RewardedAds {
  interface Completion { void earned(String receipt); void closed(); void failed(); }
  interface Provider { boolean ready(); void show(Activity activity, Completion completion); }
  interface Listener { void changed(JSONObject state); }

  private final Activity activity;
  private final Provider provider;
  private final Listener listener;
  private final SharedPreferences ledger;
  /**
   * Set by show and cleared only by closed or failed, so an earned reward alone does not allow a
   * second ad.
   */
  private boolean showing;

  RewardedAds(Activity activity, Provider provider, Listener listener) {
    this.activity = activity;
    this.provider = provider;
    this.listener = listener;
    ledger = activity.getSharedPreferences("rivet_rewarded", Context.MODE_PRIVATE);
  }

  boolean configured() { return provider != null; }

  /**
   * adsPerCoin is the fixed 2 that earned uses as its threshold; a failed put leaves the object
   * partly filled.
   */
  JSONObject stats(String status) {
    JSONObject out = new JSONObject();
    try {
      out.put("status", status).put("adsPerCoin", 2).put("progress", ledger.getInt("progress", 0))
        .put("totalCoins", ledger.getInt("totalCoins", 0));
    } catch (Exception ignored) {}
    return out;
  }

  void show() {
    if (provider == null) { listener.changed(stats("not-configured")); return; }
    if (showing || !provider.ready()) { listener.changed(stats("not-ready")); return; }
    showing = true;
    provider.show(activity, new Completion() {
      // Per-show flag, so one ad credits at most once even if earned is called repeatedly.
      private boolean credited;
      @Override public void earned(String receipt) {
        // Receipts outside 8 to 200 characters are ignored without using up the credit.
        if (credited || receipt == null || receipt.length() < 8 || receipt.length() > 200) return;
        credited = true;
        // A receipt equal to the stored last one is treated as a replay and earns nothing.
        if (receipt.equals(ledger.getString("lastReceipt", ""))) return;
        int progress = ledger.getInt("progress", 0) + 1;
        int coins = ledger.getInt("totalCoins", 0);
        // E.g. progress 1 plus this ad makes 2, so coins goes up by one and progress resets to 0.
        if (progress == 2) { coins++; progress = 0; }
        // commit writes synchronously, and the listener hears earned only if the write succeeded.
        if (ledger.edit().putString("lastReceipt", receipt).putInt("progress", progress)
          .putInt("totalCoins", coins).commit()) listener.changed(stats("earned"));
      }
      @Override public void closed() { showing = false; listener.changed(stats("closed")); }
      @Override public void failed() { showing = false; listener.changed(stats("failed")); }
    });
  }
}
