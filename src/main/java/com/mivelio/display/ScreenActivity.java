/*
 * onCreate builds the whole view tree in code: a full-size WebView with a gear button in the
 * corner above it. It then loads url(prefs), which joins the saved site to
 * BuildConfig.SCREEN_PATH. All settings come from the "screen" SharedPreferences that
 * SetupActivity writes, and onResume reapplies the rotation and reloads the page if the URL
 * changed. One main-thread Handler runs three timers: the daily reload, the gear fade and the
 * 15-second offline retry, all dropped in onDestroy. Touch and key dispatch wake the gear, while
 * gear clicks and the Menu/Settings keys go through withPin before showMenu opens.
 */
package com.mivelio.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * The whole app: a fullscreen WebView that loads the restaurant's public screen
 * URL, retries while the connection is down, blocks links to other hosts, and
 * shows a small manager gear that opens the setup/Android menu — optionally
 * PIN-protected, or hidden via Setup (the remote's Menu key still opens it).
 */
public class ScreenActivity extends Activity {

  /**
   * Used as the site whenever no "site" value has been saved yet.
   */
  static final String DEFAULT_SITE = "https://restaurant.example";

  /** Public screen URL from the saved site address + this flavor's path. */
  static String url(SharedPreferences p) {
    // Trailing slashes are stripped so the path is not doubled; for example "host//" becomes
    // "host", which gives "host/display/specials".
    String site = p.getString("site", DEFAULT_SITE).trim();
    while (site.endsWith("/")) site = site.substring(0, site.length() - 1);
    return site + BuildConfig.SCREEN_PATH;
  }

  private SharedPreferences prefs;
  private WebView web;
  private ImageButton gear;
  /**
   * True while the offline page is shown. It stops onResume from taking that page's URL for a
   * changed screen URL and reloading early, since the retry timer owns that case.
   */
  private boolean showingError;

  /**
   * Bound to the main looper so every posted runnable touches the WebView on the UI thread;
   * removeCallbacks only cancels when given these same Runnable field instances.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * With false, clearCache empties only the in-memory cache; then the page is reloaded from the
   * current prefs and the runnable reposts itself.
   */
  private final Runnable dailyReload = new Runnable() {
    @Override public void run() {
      web.clearCache(false);
      web.loadUrl(url(prefs));
      // 24 × 60 × 60 × 1000 = 86,400,000 ms; the L suffix keeps the multiplication in long
      // arithmetic.
      handler.postDelayed(this, 24L * 60 * 60 * 1000);
    }
  };
  private final Runnable fadeGear = this::dimGear;
  /**
   * Clears the flag before loading; if the load fails again, onReceivedError calls showOffline,
   * which sets the flag and schedules the next try.
   */
  private final Runnable retry = () -> { showingError = false; web.loadUrl(url(prefs)); };

  @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Same preference file name as SetupActivity, so values saved there are read here.
    prefs = getSharedPreferences("screen", MODE_PRIVATE);

    // Keep the screen lit and shown over the lock screen.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    applyOrientation();

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor("#15130F"));

    web = new WebView(this);
    // Not focusable, so the remote's d-pad can't get trapped inside the page.
    // Only the tiny gear takes focus.
    web.setFocusable(false);
    web.setBackgroundColor(Color.parseColor("#15130F"));
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Let the page autoplay media.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    // Append to the default user agent.
    s.setUserAgentString(s.getUserAgentString() + " CowboysScreen/" + BuildConfig.VERSION_NAME);
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() {
      // Returning true cancels the navigation. A URI with no host, such as a mailto: link, is
      // blocked as well.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // The allowed host is worked out from the current prefs on each navigation, so a changed
        // site takes effect without recreating the activity.
        Uri site = Uri.parse(url(prefs));
        // Stay on the screen's host; block navigation anywhere else.
        return u.getHost() == null || !u.getHost().equalsIgnoreCase(site.getHost());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
        // Legacy overload; releases before N call only this one, so it applies the same host rule.
        Uri u = Uri.parse(url);
        return u.getHost() == null || !u.getHost().equalsIgnoreCase(Uri.parse(url(prefs)).getHost());
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
        // Only a main-frame failure switches to the offline page; failed images or scripts leave
        // the page as it is.
        if (req.isForMainFrame()) showOffline(String.valueOf(e.getDescription()));
      }
      @Override public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
        // Legacy overload; the guard limits it to releases before M, where the request-based
        // overload above does not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) showOffline(desc);
      }
    });
    root.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // The gear is a near-invisible corner dot; it brightens on a touch or key
    // press and fades back after 8 idle seconds.
    gear = new ImageButton(this);
    gear.setImageResource(R.drawable.ic_gear);
    GradientDrawable bubble = new GradientDrawable();
    bubble.setShape(GradientDrawable.OVAL);
    bubble.setColor(Color.parseColor("#99000000"));
    bubble.setStroke(dp(2), Color.parseColor("#66FFFFFF"));
    gear.setBackground(bubble);
    gear.setContentDescription(getString(R.string.settings_title));
    gear.setFocusable(true); // focusable so the DPAD can always reach it
    // The click runs showMenu directly when no PIN is set, otherwise only after the PIN dialog
    // accepts.
    gear.setOnClickListener(v -> withPin(this::showMenu));
    // Enlarges the gear while the d-pad focus is on it, which is the only visible sign of focus.
    gear.setOnFocusChangeListener((v, has) -> v.setScaleX(has ? 1.25f : 1f));
    int size = dp(52);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.BOTTOM);
    lp.setMargins(0, 0, dp(16), dp(16));
    root.addView(gear, lp);
    // Sets the starting alpha (dim or hidden) before the first frame is drawn.
    dimGear();
    setContentView(root);
    immersive();

    // After a recreation such as a rotation, the saved WebView state is restored instead of
    // fetching the page again.
    if (savedInstanceState != null) web.restoreState(savedInstanceState);
    else web.loadUrl(url(prefs));

    // The first daily reload runs 24 hours after creation; from then on the runnable reschedules
    // itself until onDestroy.
    handler.postDelayed(dailyReload, 24L * 60 * 60 * 1000);
  }

  /** Fades the gear (fully invisible if "hide gear" is set) and drops its focus. */
  private void dimGear() {
    // Even at alpha 0 the gear still takes clicks and focus, and wakeGear raises it to 0.9
    // whatever the hideGear setting.
    gear.setAlpha(prefs.getBoolean("hideGear", false) ? 0f : 0.12f);
    // Without a touch screen Android hands focus straight back to the gear, its only focusable
    // view, so dispatchKeyEvent also treats a dimmed gear as not yet revealed.
    if (gear.isFocused()) gear.clearFocus();
  }

  private void wakeGear() {
    gear.setAlpha(0.9f);
    // Removing before posting restarts the 8-second countdown on each touch or key instead of
    // stacking fades.
    handler.removeCallbacks(fadeGear);
    handler.postDelayed(fadeGear, 8000);
  }

  @Override public boolean dispatchTouchEvent(MotionEvent e) {
    // Only the down event wakes the gear, and the event still goes to super, so the page gets the
    // touch.
    if (e.getAction() == MotionEvent.ACTION_DOWN) wakeGear();
    return super.dispatchTouchEvent(e);
  }

  @Override public boolean dispatchKeyEvent(KeyEvent e) {
    if (e.getAction() == KeyEvent.ACTION_DOWN) {
      final int code = e.getKeyCode();
      // Menu and Settings keys always open the menu (PIN-gated if set).
      if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_SETTINGS) {
        // Consumed here, so the key never reaches the page.
        withPin(this::showMenu);
        return true;
      }
      // Back never leaves the screen.
      if (code == KeyEvent.KEYCODE_BACK) return true;
      // Any D-pad/OK first quietly brings the gear into view instead of
      // sending focus walking into the page.
      if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
          || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
          || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
        // The first d-pad or OK press only reveals and focuses the gear and is consumed. A second
        // press finds the gear focused and bright and falls through to super, so OK then clicks it.
        if (!gear.isFocused() || gear.getAlpha() < 0.9f) { wakeGear(); gear.requestFocus(); return true; }
        wakeGear();
      }
    }
    return super.dispatchKeyEvent(e);
  }

  @Override protected void onResume() {
    super.onResume();
    immersive();
    applyOrientation(); // picks up a rotation change made in Setup
    String cur = web.getUrl();
    // cur is null before anything has loaded. Example: after Setup changes the site from A to B,
    // cur still starts with A, so B is loaded.
    if (cur != null && !showingError && !cur.startsWith(url(prefs))) {
      web.loadUrl(url(prefs)); // back to the screen URL if it changed
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent); // just fullscreen again
    immersive();
  }

  @Override protected void onDestroy() {
    // The handler posts to the main looper, which outlives this activity: drop the daily reload,
    // gear fade and retry so none keeps or reloads a destroyed screen.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Pairs with restoreState in onCreate.
    web.saveState(out);
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Runs after dialogs or system panels close, hiding any system bars they brought back.
    if (hasFocus) immersive();
  }

  private void immersive() {
    // API 30 and later use WindowInsetsController; older releases fall back to the system-UI
    // visibility flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      // Sticky-immersive fullscreen with a stable layout, hiding navigation and status bars.
      @SuppressWarnings("deprecation")
      int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
      getWindow().getDecorView().setSystemUiVisibility(flags);
    }
  }

  private void applyOrientation() {
    // "auto" and any unrecognised value both fall to the default, which leaves orientation to the
    // system.
    switch (prefs.getString("orientation", "auto")) {
      case "landscape": setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); break;
      case "portrait": setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); break;
      default: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

  /** Branded offline page; the screen is retried every 15 seconds. */
  private void showOffline(String why) {
    // Set before loading the page, so an onResume that comes in between will not replace the
    // offline page.
    showingError = true;
    // The error text is HTML-escaped because it is placed directly into the markup.
    String html = "<html><body style='margin:0;background:#15130F;color:#FBF8F1;font-family:sans-serif;"
        + "text-align:center;display:flex;flex-direction:column;justify-content:center;height:100vh'>"
        + "<h1 style='font-size:5vmin;margin:0'>Main Street Grill</h1>"
        + "<p style='font-size:3vmin;opacity:.75'>Connecting to the restaurant's screen… (" + escape(why) + ")</p>"
        + "<p style='font-size:2.4vmin;opacity:.55'>Check Wi-Fi. Trying again every 15 seconds. "
        + "Settings: gear in the corner, or the remote's Menu button.</p></body></html>";
    web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    // Removing first keeps a single pending retry, even when several errors arrive before it
    // fires.
    handler.removeCallbacks(retry);
    handler.postDelayed(retry, 15000);
  }

  private void withPin(Runnable ok) {
    // An empty stored PIN means no PIN; SetupActivity saves it trimmed.
    String pin = prefs.getString("pin", "");
    if (pin.isEmpty()) { ok.run(); return; }
    EditText in = new EditText(this);
    in.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    in.setHint("PIN");
    new AlertDialog.Builder(this)
        .setTitle("Manager PIN")
        .setView(in)
        .setPositiveButton("OK", (d, w) -> {
          // Needs an exact string match. A wrong PIN only shows a toast, and Cancel does nothing,
          // so ok never runs in either case.
          if (pin.equals(in.getText().toString())) ok.run();
          else Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show();
        })
        .setNegativeButton("Cancel", null)
        .show();
  }

  private void showMenu() {
    final String[] items = {
        "Screen settings (address, rotation, PIN)",
        "Reload the screen",
        "Android Settings",
        "Wi-Fi",
        "Choose Home app (leave screen mode)",
        "Close the menu",
    };
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.app_name) + "  ·  " + url(prefs))
        .setItems(items, (d, which) -> {
          switch (which) {
            case 0: startActivity(new Intent(this, SetupActivity.class)); break;
            // Resets showingError so onResume behaves normally again, then clears the in-memory
            // cache before reloading.
            case 1: showingError = false; web.clearCache(false); web.loadUrl(url(prefs)); break;
            case 2: openSettings(Settings.ACTION_SETTINGS); break;
            case 3: openSettings(Settings.ACTION_WIFI_SETTINGS); break;
            case 4: openSettings(Settings.ACTION_HOME_SETTINGS); break;
          }
          // Dims after any choice; the cancel listener covers Back and taps outside the dialog.
          dimGear();
        })
        .setOnCancelListener(d -> dimGear())
        .show();
  }

  private void openSettings(String action) {
    try {
      // Starts the system screen in its own task, apart from this activity's task.
      startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException e) {
      // Fall back to the main Settings screen, or say there is none.
      try { startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
      catch (ActivityNotFoundException ignored) {
        Toast.makeText(this, "This device has no Settings screen for that", Toast.LENGTH_LONG).show();
      }
    }
  }

  private int dp(int v) {
    // Converts dp to pixels; for example, at density 2.0, dp(52) is 104 px.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private static String escape(String s) {
    // & is replaced first so the entities added by the later replacements are not escaped a second
    // time; null gives an empty string.
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
