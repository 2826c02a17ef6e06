/*
 * Drives the DaldaBexBackground plugin through Host.call, as the web layer calls it, and checks
 * the Android side effects through Robolectric: WorkManager's unique work "daldabex-poll", which
 * services run, posted notifications, the power manager and started activities. Each test gets a
 * fresh MainActivity from the @Before method. Some tests also read PollPrefs or call Poller
 * directly to see the state behind a call.
 */
package org.daldabex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.util.List;
import org.daldabex.app.Host;
import org.daldabex.app.MainActivity;
import org.daldabex.stubs.PollServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
  private MainActivity activity;
  private Application app;

  @Before
  public void start() throws Exception {
    activity = Host.start();
    app = RuntimeEnvironment.getApplication();
  }

  private JSONObject call(String method, String options) throws Exception {
    return Host.call(activity, "DaldaBexBackground", method, options);
  }

  private List<Notification> notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  /**
   * Gives the state of the first job under the unique name "daldabex-poll", or null when none was
   * ever enqueued. configureChoosesOneMechanism calls isFinished on the result, so standard mode
   * must have enqueued the work by then.
   */
  private WorkInfo.State pollWork() throws Exception {
    List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("daldabex-poll").get();
    return work.isEmpty() ? null : work.get(0).getState();
  }

  @Test
  public void configureChoosesOneMechanism() throws Exception {
    call("configure", "{\"mode\":\"standard\"}");
    assertFalse(pollWork().isFinished());
    assertFalse(Host.running(PollService.class));
    call("configure", "{\"mode\":\"fast\",\"intervalMinutes\":2}");
    assertEquals(WorkInfo.State.CANCELLED, pollWork());
    assertTrue(Host.running(PollService.class));
    assertEquals(2, PollPrefs.INSTANCE.intervalMinutes(app));
    call("configure", "{\"mode\":\"off\"}");
    Host.runServices();
    assertFalse(Host.running(PollService.class));
  }

  @Test
  public void seededPollNotifiesOfNewActivityOnce() throws Exception {
    try (PollServer server = new PollServer("tok")) {
      server.add();
      call("seed", new JSONObject().put("baseUrl", server.baseUrl()).put("token", "tok").toString());
      call("configure", "{\"mode\":\"standard\"}");
      // WorkManager runs the first period's poll on its own threads.
      for (int i = 0; i < 500 && notifications().isEmpty(); i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
      }
      assertEquals("You have new activity", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
      assertEquals(1, PollPrefs.INSTANCE.cursor(app));
      // The cursor now equals the server's seq of 1, so a second poll gets changed false.
      assertFalse(Poller.INSTANCE.poll(app).getChanged());
      call("seed", new JSONObject().put("baseUrl", server.baseUrl()).put("token", "wrong").toString());
      // With the wrong token the server answers 401, and poll returns null.
      assertNull(Poller.INSTANCE.poll(app));
    }
  }

  @Test
  public void postAndClearNotifications() throws Exception {
    call("postNotification", "{\"title\":\"Trade\",\"body\":\"Offer accepted\",\"url\":\"/#/trades/7\"}");
    Notification posted = notifications().get(0);
    assertEquals("Trade", posted.extras.getString(Notification.EXTRA_TITLE));
    Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals("/#/trades/7", tap.getStringExtra("daldabex_route"));

    // The tapped notification's route reaches the web layer once.
    Host.controller.newIntent(tap);
    assertEquals("/#/trades/7", call("consumePendingUrl", "{}").getJSONObject("data").getString("url"));
    assertFalse(call("consumePendingUrl", "{}").getJSONObject("data").has("url"));

    call("clearNotifications", "{}");
    assertTrue(notifications().isEmpty());
  }

  @Test
  public void messagingPresenceFollowsTheWebView() throws Exception {
    call("setMessagingPresence", "{\"enabled\":true,\"configJson\":\"{}\"}");
    assertTrue(Host.running(MessagingPresenceService.class));
    assertEquals(activity.getBridge().getWebView(), MessagingPresenceService.Companion.getWebView());
    call("setMessagingPresence", "{\"enabled\":false}");
    assertFalse(Host.running(MessagingPresenceService.class));

    call("setMessagingPresence", "{\"enabled\":true}");
    Host.controller.pause().stop().destroy();
    Host.runServices();
    assertNull(MessagingPresenceService.Companion.getWebView());
    assertFalse(Host.running(MessagingPresenceService.class));
  }

  @Test
  public void batteryExemption() throws Exception {
    assertFalse(call("isBatteryExempted", "{}").getJSONObject("data").getBoolean("exempted"));
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    assertTrue(call("isBatteryExempted", "{}").getJSONObject("data").getBoolean("exempted"));
    call("requestBatteryExemption", "{}");
    Intent asked = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
    assertEquals("package:org.daldabex.app", asked.getDataString());
  }

  @Test
  public void seedRequiresServerAndToken() throws Exception {
    assertEquals("baseUrl required", call("seed", "{}").getJSONObject("error").getString("message"));
    assertEquals("token required", call("seed", "{\"baseUrl\":\"http://127.0.0.1:1\"}").getJSONObject("error").getString("message"));
  }
}
