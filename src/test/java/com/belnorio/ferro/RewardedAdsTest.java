/*
 * Checks rewarded ads both through the bridge with the app's own provider and through RewardedAds
 * built around a hand-driven provider. With the bridge, two ads make one coin, and that coin is
 * still counted after the activity is destroyed and launched again. With the test provider, the
 * test calls the stored Completion itself to trace which receipts count, and which calls to show()
 * reach the provider while an ad is still open. The states field collects the status of each state
 * the listener receives.
 */
package com.belnorio.ferro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 13: rewarded ads shown from the page, and the rules of RewardedAds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class RewardedAdsTest {
  /** A provider that the test finishes by hand. */
  private static final class Provider implements RewardedAds.Provider {
    /**
     * Each show() only stores its Completion, so the test decides when and how that ad ends.
     */
    final List<RewardedAds.Completion> shows = new ArrayList<>();
    @Override public boolean ready() { return true; }
    @Override public void show(Activity activity, RewardedAds.Completion completion) { shows.add(completion); }
  }

  private final List<String> states = new ArrayList<>();

  private static String describe(JSONObject state) throws Exception {
    // Formats a state as status, progress and total coins, for example "earned 1/0".
    return state.getString("status") + " " + state.getInt("progress") + "/" + state.getInt("totalCoins");
  }

  @Test
  public void everySecondAdEarnsACoinThatOutlivesTheActivity() throws Exception {
    Host host = Host.launch();
    host.bridge.showRewarded();
    host.bridge.showRewarded();
    Host.await(() -> true);
    List<String> seen = new ArrayList<>();
    for (JSONObject state : host.events("rewarded")) seen.add(describe(state));
    // With two ads per coin, the first ad leaves progress 1 and no coins, and the second wraps
    // progress to 0 and makes one coin.
    assertEquals(Arrays.asList("earned 1/0", "closed 1/0", "earned 0/1", "closed 0/1"), seen);
    assertEquals(2, host.events("rewarded").get(0).getInt("adsPerCoin"));

    // The full shutdown and fresh launch show the coin count is kept outside the activity: the
    // next ad gives progress 1 with one coin.
    host.controller.pause().stop().destroy();
    Host again = Host.launch();
    again.bridge.showRewarded();
    Host.await(() -> true);
    assertEquals("earned 1/1", describe(again.events("rewarded").get(0)));
  }

  @Test
  public void onlyOneValidNewReceiptCountsPerShow() throws Exception {
    Provider provider = new Provider();
    RewardedAds ads = new RewardedAds(Host.launch().activity, provider, state -> states.add(state.optString("status")));
    ads.show();
    RewardedAds.Completion show = provider.shows.get(0);
    // A short receipt, a 201-character one and null do not count; the first valid receipt counts
    // and the second in the same show is ignored.
    show.earned("short");
    show.earned("x".repeat(201));
    show.earned(null);
    show.earned("receipt-0001");
    show.earned("receipt-0002");
    show.closed();
    // Only one earned state and one closed state reached the listener.
    assertEquals(Arrays.asList("earned", "closed"), states);

    ads.show();
    // A receipt already counted in an earlier show is ignored, so this show only reports closed.
    provider.shows.get(1).earned("receipt-0001");
    provider.shows.get(1).closed();
    assertEquals("progress stays 1 after a repeated receipt", 1, ads.stats("x").getInt("progress"));
    assertEquals(Arrays.asList("earned", "closed", "closed"), states);
  }

  @Test
  public void aSecondShowWaitsUntilTheFirstEnds() throws Exception {
    Provider provider = new Provider();
    RewardedAds ads = new RewardedAds(Host.launch().activity, provider, state -> states.add(state.optString("status")));
    ads.show();
    // While the first ad is still open, a second show() never reaches the provider and the
    // listener gets not-ready.
    ads.show();
    assertEquals(1, provider.shows.size());
    provider.shows.get(0).failed();
    // Once the first ad has failed, show() reaches the provider again and reports nothing until
    // that ad ends.
    ads.show();
    assertEquals(2, provider.shows.size());
    assertEquals(Arrays.asList("not-ready", "failed"), states);
  }
}
