/*
 * Fills in and saves the setup form, then checks the normalised values stored in the "screen"
 * preferences and that a display activity applies them when it resumes. It also checks the buttons
 * that open system settings screens. Views are found by type and on-screen position, so the form's
 * layout order matters to these tests.
 */
package com.mivelio.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = app.getSharedPreferences("screen", 0);
  SetupActivity setup;

  /**
   * Returns the root view the activity set as its content; the display tests and the start command
   * use it too.
   */
  static ViewGroup content(Activity a) {
    return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The form's views of one type, in on-screen order. */
  <T extends View> List<T> views(Class<T> type) {
    // Only direct children of the form box are scanned, so views nested inside another group, such
    // as the radio buttons, are reached through their parent.
    ViewGroup box = (ViewGroup) content(setup).getChildAt(0);
    List<T> found = new ArrayList<>();
    for (int i = 0; i < box.getChildCount(); i++) {
      if (type.isInstance(box.getChildAt(i))) found.add(type.cast(box.getChildAt(i)));
    }
    return found;
  }

  void click(String button) {
    // Clicks every button whose label matches exactly, and silently does nothing when none
    // matches.
    for (Button b : views(Button.class)) if (b.getText().toString().equals(button)) b.performClick();
  }

  void open() { setup = Robolectric.buildActivity(SetupActivity.class).setup().get(); }

  /**
   * Fails with a NullPointerException if no activity was started.
   */
  String opened() { return shadowOf(app).getNextStartedActivity().getAction(); }

  @Test public void savesTheFormAndTheScreenAppliesIt() {
    ActivityController<ScreenActivity> screen = Robolectric.buildActivity(ScreenActivity.class).setup();
    open();
    views(EditText.class).get(0).setText("  cafe.test ");
    RadioGroup orient = views(RadioGroup.class).get(0);
    orient.check(orient.getChildAt(2).getId());
    views(EditText.class).get(1).setText(" 42 ");
    views(CheckBox.class).get(0).setChecked(true);
    click("Save");

    assertEquals("https://cafe.test", prefs.getString("site", null));
    assertEquals("portrait", prefs.getString("orientation", null));
    assertEquals("42", prefs.getString("pin", null));
    assertTrue(prefs.getBoolean("hideGear", false));
    assertTrue(setup.isFinishing());

    // The display activity was already running, so this checks that a resume alone picks up the
    // new orientation and site.
    screen.pause().resume();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, screen.get().getRequestedOrientation());
    WebView web = (WebView) content(screen.get()).getChildAt(0);
    assertEquals("https://cafe.test/display/specials", shadowOf(web).getLastLoadedUrl());
  }

  @Test public void emptySiteGivesDefaultAndUnknownOrientationSavesAuto() {
    prefs.edit().putString("site", "http://cafe.test").putString("orientation", "sideways").commit();
    open();
    // The form opens with the saved site, and an explicit http scheme survives saving. An
    // orientation it does not recognise is saved back as "auto".
    assertEquals("http://cafe.test", views(EditText.class).get(0).getText().toString());
    click("Save");
    assertEquals("http://cafe.test", prefs.getString("site", null));
    assertEquals("auto", prefs.getString("orientation", null));

    open();
    // A blank site saves the default address.
    views(EditText.class).get(0).setText(" ");
    click("Save");
    assertEquals("https://restaurant.example", prefs.getString("site", null));
  }

  @Test public void deviceButtonsOpenSystemScreensOrFallBack() {
    // Only main Settings and Wi-Fi resolve, so the Home app button falls back to main Settings.
    ScreenActivityTest.systemScreens(app, Settings.ACTION_SETTINGS, Settings.ACTION_WIFI_SETTINGS);
    open();
    click("Android Settings");
    assertEquals(Settings.ACTION_SETTINGS, opened());
    click("Wi-Fi");
    assertEquals(Settings.ACTION_WIFI_SETTINGS, opened());
    click("Choose Home app (screen mode on/off)");
    assertEquals(Settings.ACTION_SETTINGS, opened());
  }
}
