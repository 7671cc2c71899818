package com.mivelio.display;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches the app as the launcher does, under Robolectric (the
 * host), and prints what the screen shows. It asserts nothing; the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> main =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity screen = Robolectric.buildActivity(main, launch).setup().get();
    ViewGroup frame = SetupActivityTest.content(screen);
    WebView web = (WebView) frame.getChildAt(0);
    View gear = frame.getChildAt(1);
    System.out.println("Started " + launch.getComponent().flattenToShortString()
        + " (" + screen.getTitle() + ")");
    System.out.println("Screen address: " + web.getUrl());
    System.out.println("Gear: " + gear.getContentDescription() + ", alpha " + gear.getAlpha());
    System.out.println("Requested orientation: " + screen.getRequestedOrientation());
  }
}
