/*
 * Checks that the boot broadcast launches the screen activity in a new task, and that a refused
 * launch does not crash the receiver. The first test goes through real broadcast delivery; the
 * second calls the receiver directly.
 */
package com.mivelio.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
  final Application app = RuntimeEnvironment.getApplication();

  @Test public void bootStartsTheScreenInANewTask() {
    // Scoping the intent to this package sends it to the app's own receiver, and the idle below
    // runs the queued delivery before the started activity is read.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(ScreenActivity.class.getName(), started.getComponent().getClassName());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test public void aBlockedStartIsIgnored() {
    // There is no assertion here: the test passes only if onReceive catches the SecurityException
    // this wrapper's startActivity throws.
    new BootReceiver().onReceive(new ContextWrapper(app) {
      @Override public void startActivity(Intent intent) { throw new SecurityException("blocked"); }
    }, new Intent(Intent.ACTION_BOOT_COMPLETED));
  }
}
