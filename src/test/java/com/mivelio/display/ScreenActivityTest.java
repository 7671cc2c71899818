/*
 * Drives the display activity under Robolectric and asserts what it shows and how it reacts. Most
 * tests call start() to build the activity and pick out the WebView and the gear view. They steer
 * it by editing the "screen" preferences, which the activity reads again when it reloads, resumes
 * or retries. They then advance the main looper's clock to fire timed work such as the gear fade,
 * the offline retry and the daily reload. Helpers fake WebView requests and load errors, press
 * keys, and make chosen system settings screens resolvable.
 */
package com.mivelio.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest {
  static final String HOME = "https://restaurant.example/display/specials";
  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = app.getSharedPreferences("screen", 0);
  ActivityController<ScreenActivity> controller;
  ScreenActivity screen;
  WebView web;
  View gear;

  /**
   * This relies on the layout order: the content frame holds the WebView as child 0 and the gear
   * as child 1.
   */
  void start() {
    controller = Robolectric.buildActivity(ScreenActivity.class).setup();
    screen = controller.get();
    ViewGroup frame = SetupActivityTest.content(screen);
    web = (WebView) frame.getChildAt(0);
    gear = frame.getChildAt(1);
  }

  String loaded() { return shadowOf(web).getLastLoadedUrl(); }

  /**
   * Moves the main looper's clock forward and runs every task posted or delayed up to then;
   * idle(0) runs only what is already due.
   */
  static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  boolean key(int code) {
    // Sends only the key-down event and returns whether the activity consumed it.
    return screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
  }

  /**
   * Builds a minimal request in which only the address and the main-frame flag vary, enough to
   * drive the WebViewClient callbacks.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Reports a host-lookup failure for the home page straight to the activity's WebViewClient; the
   * description is what the offline page should quote.
   */
  void fail(String description, boolean mainFrame) {
    shadowOf(web).getWebViewClient().onReceivedError(web, request(HOME, mainFrame),
        new WebResourceError() {
          public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
          public CharSequence getDescription() { return description; }
        });
  }

  /**
   * Returns the newest dialog, which is the PIN prompt rather than the menu when a PIN is saved.
   */
  AlertDialog openMenu() {
    gear.performClick();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Makes the package manager resolve these system screens, and only these. */
  static void systemScreens(Application app, String... actions) {
    // With activity checking on, starting an intent that nothing resolves fails the way it would
    // on a device, so only the actions registered below can be launched.
    shadowOf(app).checkActivities(true);
    for (String action : actions) {
      ResolveInfo info = new ResolveInfo();
      info.activityInfo = new ActivityInfo();
      info.activityInfo.packageName = "com.android.settings";
      info.activityInfo.name = action;
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }
  }

  @Test public void loadsTheSavedSiteFullScreenOrTheDefault() {
    start();
    assertEquals(HOME, loaded());
    assertNull(screen.getActionBar());
    assertTrue((screen.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    prefs.edit().putString("site", " http://cafe.test ").commit();
    start();
    assertEquals("http://cafe.test/display/specials", loaded());
  }

  @Test public void trailingSlashesAreStrippedFromTheSite() {
    prefs.edit().putString("site", "https://cafe.test//").commit();
    start();
    assertEquals("https://cafe.test/display/specials", loaded());
  }

  @Test public void linksToOtherHostsAreRefused() {
    start();
    WebViewClient client = shadowOf(web).getWebViewClient();
    // False lets the WebView load the link itself; the host match ignores case.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://RESTAURANT.example/menu", true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.test/", true)));
    // Non-web schemes are refused even when the address mentions the home host.
    assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:owner@restaurant.example", true)));
  }

  @Test public void mainFrameErrorShowsOfflinePageAndRetriesOnce() {
    start();
    // A failed sub-resource load must leave the page as it is, so no data page is loaded.
    fail("<b>DNS & down</b>", false);
    assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

    fail("<b>DNS & down</b>", true);
    // The error description is HTML-escaped before it is placed in the offline page.
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
        .contains("(&lt;b&gt;DNS &amp; down&lt;/b&gt;)"));
    // No reload is seen 15 s after the first failure, but by 20 s one appears, and it uses the
    // site saved in between. So the retry reads the preference when it fires, and the second
    // failure at 5 s does not bring it earlier.
    idle(5000);
    fail("again", true);
    prefs.edit().putString("site", "https://cafe.test").commit();
    idle(10000);
    assertEquals(HOME, loaded());
    idle(5000);
    assertEquals("https://cafe.test/display/specials", loaded());
  }

  @Test public void resumeDoesNotReplaceTheOfflinePage() {
    start();
    fail("down", true);
    prefs.edit().putString("site", "https://cafe.test").commit();
    // Resuming while the offline page is up keeps it; elsewhere, resume loads the newly saved
    // site.
    controller.pause().resume();
    assertEquals(HOME, loaded());
  }

  @Test public void gearDimsHidesWakesAndFades() {
    start();
    // The gear starts dim at 0.12. A touch brightens it to 0.9; it is still bright 7000 ms later
    // but dim again after 8000 ms, so the fade falls between those two marks.
    assertEquals(0.12f, gear.getAlpha(), 0.001f);
    screen.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
        MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertEquals(0.9f, gear.getAlpha(), 0.001f);
    idle(7000);
    assertEquals(0.9f, gear.getAlpha(), 0.001f);
    idle(1000);
    assertEquals(0.12f, gear.getAlpha(), 0.001f);

    prefs.edit().putBoolean("hideGear", true).commit();
    start();
    assertEquals(0f, gear.getAlpha(), 0.001f);
  }

  void press(int code) {
    key(code);
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    idle(0);
  }

  /**
   * The first centre press only focuses and brightens the gear; the second one opens the menu.
   * Back is consumed rather than finishing the activity.
   */
  @Test public void firstDpadPressOnlyRevealsTheGearAndBackIsSwallowed() {
    start();
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(gear.isFocused());
    assertEquals(0.9f, gear.getAlpha(), 0.001f);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    press(KeyEvent.KEYCODE_BACK);
    assertFalse(screen.isFinishing());
  }

  @Test public void menuOpensFromGearMenuKeyAndSettingsKey() {
    start();
    assertTrue(openMenu().isShowing());
    assertTrue(key(KeyEvent.KEYCODE_MENU));
    assertTrue(key(KeyEvent.KEYCODE_SETTINGS));
    // Each of the three triggers shows its own menu dialog, and every menu lists six items.
    assertEquals(3, ShadowDialog.getShownDialogs().size());
    assertEquals(6, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
  }

  @Test public void pinGuardsTheMenu() {
    prefs.edit().putString("pin", "4321").commit();
    start();
    // A wrong PIN and an empty entry both leave the prompt as the newest dialog and show a toast;
    // only the saved PIN opens the menu.
    for (String entry : new String[] {"1234", "", "4321"}) {
      AlertDialog ask = openMenu();
      ((EditText) shadowOf(ask).getView()).setText(entry);
      ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle(0);
      boolean opened = ShadowAlertDialog.getLatestAlertDialog() != ask;
      assertEquals(entry, entry.equals("4321"), opened);
      if (!opened) assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test public void menuItemsOpenSetupReloadAndSystemScreens() {
    start();
    // Items 0 and 1 open setup and reload from the current site with the cache cleared. Items 2 to
    // 4 start the system screens in the actions array below, in that order, each in a new task.
    shadowOf(openMenu()).clickOnItem(0);
    assertEquals(SetupActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    prefs.edit().putString("site", "https://cafe.test").commit();
    shadowOf(openMenu()).clickOnItem(1);
    assertEquals("https://cafe.test/display/specials", loaded());
    assertTrue(shadowOf(web).wasClearCacheCalled());

    String[] actions = {Settings.ACTION_SETTINGS, Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_HOME_SETTINGS};
    for (int item = 2; item <= 4; item++) {
      shadowOf(openMenu()).clickOnItem(item);
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals(actions[item - 2], started.getAction());
      assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // Once the gear has been revealed, both item 5 and cancelling the menu return it to its dim
    // level.
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    shadowOf(openMenu()).clickOnItem(5);
    assertEquals(0.12f, gear.getAlpha(), 0.001f);
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    openMenu().cancel();
    idle(0);
    assertEquals(0.12f, gear.getAlpha(), 0.001f);
  }

  @Test public void missingSystemScreenFallsBackToMainSettings() {
    start();
    // With nothing resolvable, the Wi-Fi item starts nothing and shows a toast. Once main Settings
    // resolves, the same item falls back to it.
    systemScreens(app);
    shadowOf(openMenu()).clickOnItem(3);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals("This device has no Settings screen for that", ShadowToast.getTextOfLatestToast());

    systemScreens(app, Settings.ACTION_SETTINGS);
    shadowOf(openMenu()).clickOnItem(3);
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
  }

  /**
   * Each 24-hour tick reloads using the site saved at that moment; once the activity is destroyed,
   * the tick no longer loads anything.
   */
  @Test public void dailyReloadRepeatsEvery24Hours() {
    start();
    prefs.edit().putString("site", "https://a.test").commit();
    idle(24L * 60 * 60 * 1000);
    assertEquals("https://a.test/display/specials", loaded());
    prefs.edit().putString("site", "https://b.test").commit();
    idle(24L * 60 * 60 * 1000);
    assertEquals("https://b.test/display/specials", loaded());
    controller.pause().stop().destroy();
    prefs.edit().putString("site", "https://c.test").commit();
    idle(24L * 60 * 60 * 1000);
    assertEquals("https://b.test/display/specials", loaded());
  }

  @Test public void unknownOrientationLeavesRotationToSystem() {
    // "landscape" maps to sensor landscape. An unrecognised value, applied on resume, gives
    // unspecified, which leaves rotation to the system.
    prefs.edit().putString("orientation", "landscape").commit();
    start();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());
    prefs.edit().putString("orientation", "sideways").commit();
    controller.pause().resume();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
  }
}
