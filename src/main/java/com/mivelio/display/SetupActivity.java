/*
 * Builds its form in code inside a ScrollView, pre-filled from the same "screen" SharedPreferences
 * that ScreenActivity reads. Nothing is written until Save. save() normalises the address, stores
 * all four values in a single apply() and finishes, so ScreenActivity.onResume picks up the new
 * rotation and URL. The Device buttons launch system settings screens through open(), which falls
 * back to the main Settings screen. The heading, label, hint and button helpers append views to
 * the vertical box in call order, and that order is the on-screen order.
 */
package com.mivelio.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Local setup — only what the device needs locally (where to fetch, how to
 * rotate, a manager PIN, whether to hide the gear) plus shortcuts into
 * Android's settings. What shows on the screen is set on the website.
 */
public class SetupActivity extends Activity {

  private SharedPreferences prefs;
  /**
   * Kept as fields because save() reads them after onCreate has returned.
   */
  private EditText site, pin;
  private RadioGroup orient;
  private CheckBox hideGear;

  @SuppressLint("SetTextI18n")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Same file name as ScreenActivity uses; changes are only written by save().
    prefs = getSharedPreferences("screen", MODE_PRIVATE);

    ScrollView sv = new ScrollView(this);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(24);
    box.setPadding(pad, pad, pad, dp(60));
    sv.addView(box);

    heading(box, getString(R.string.app_name));
    hint(box, "What shows on this screen — items, specials, prices, language, on/off — is set on the "
        + "website: control panel → Displays.");

    label(box, "Restaurant website");
    site = new EditText(this);
    site.setSingleLine(true);
    site.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    // Shows the saved address, or a default when none has been saved.
    site.setText(prefs.getString("site", "https://restaurant.example"));
    site.setTextSize(18);
    box.addView(site);
    hint(box, "This screen opens " + BuildConfig.SCREEN_PATH + " on that site.");

    label(box, "Screen rotation");
    orient = new RadioGroup(this);
    String cur = prefs.getString("orientation", "auto");
    // Each pair holds the stored value and its label: the label is shown, and the value is kept as
    // the button's tag for save().
    String[][] opts = {{"auto", "Automatic"}, {"landscape", "Landscape (TV on its side, normal)"},
        {"portrait", "Portrait (TV mounted tall)"}};
    for (String[] o : opts) {
      RadioButton rb = new RadioButton(this);
      rb.setText(o[1]);
      rb.setTag(o[0]);
      // RadioGroup tracks the checked button by id, so each button needs its own id for
      // getCheckedRadioButtonId to tell them apart.
      rb.setId(View.generateViewId());
      rb.setTextSize(18);
      orient.addView(rb);
      // If the stored value matches none of the options, no button is checked and save() stores
      // "auto".
      if (o[0].equals(cur)) rb.setChecked(true);
    }
    box.addView(orient);

    label(box, "Manager PIN for the settings menu (blank = none)");
    pin = new EditText(this);
    pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    pin.setText(prefs.getString("pin", ""));
    pin.setTextSize(18);
    box.addView(pin);

    hideGear = new CheckBox(this);
    hideGear.setText("Hide the gear completely (tap the corner or press a remote key to bring it back)");
    hideGear.setTextSize(17);
    hideGear.setChecked(prefs.getBoolean("hideGear", false));
    box.addView(hideGear);

    button(box, "Save", v -> save());

    heading(box, "Device");
    button(box, "Android Settings", v -> open(Settings.ACTION_SETTINGS));
    button(box, "Wi-Fi", v -> open(Settings.ACTION_WIFI_SETTINGS));
    button(box, "Choose Home app (screen mode on/off)", v -> open(Settings.ACTION_HOME_SETTINGS));
    hint(box, "Make this app the Home app and the device boots straight into the screen after a power "
        + "cut. On TV boxes that can't change Home, the app starts itself after power-on instead. "
        + "Turn off the device's screensaver/sleep in Android Settings → Display.");

    hint(box, "Version " + BuildConfig.VERSION_NAME);
    setContentView(sv);
  }

  private void save() {
    String url = site.getText().toString().trim();
    if (url.isEmpty()) url = "https://restaurant.example";
    if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
    // With nothing checked the id is -1, findViewById returns null, and orientation is saved as
    // "auto".
    View picked = orient.findViewById(orient.getCheckedRadioButtonId());
    prefs.edit()
        .putString("site", url)
        .putString("orientation", picked == null ? "auto" : (String) picked.getTag())
        .putString("pin", pin.getText().toString().trim())
        .putBoolean("hideGear", hideGear.isChecked())
        .apply();
    Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
    finish(); // back to the screen via onResume
  }

  private void open(String action) {
    // If the requested screen cannot be started, the main Settings screen is opened instead.
    try { startActivity(new Intent(action)); }
    catch (Exception e) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
  }

  private int dp(int v) {
    // Same dp-to-pixel conversion as in ScreenActivity; for example, at density 1.5, dp(24) is 36
    // px.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private void heading(LinearLayout box, String text) {
    TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextSize(24);
    tv.setTypeface(Typeface.DEFAULT_BOLD);
    // Headings get extra top padding to separate the sections.
    tv.setPadding(0, dp(18), 0, dp(6));
    box.addView(tv);
  }

  private void label(LinearLayout box, String text) {
    TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextSize(17);
    tv.setTypeface(Typeface.DEFAULT_BOLD);
    tv.setPadding(0, dp(14), 0, 0);
    box.addView(tv);
  }

  private void hint(LinearLayout box, String text) {
    TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextSize(15);
    // Hints are drawn faded so they read as secondary text under the labels.
    tv.setAlpha(0.7f);
    tv.setPadding(0, dp(4), 0, dp(4));
    box.addView(tv);
  }

  private void button(LinearLayout box, String text, View.OnClickListener click) {
    Button b = new Button(this);
    b.setText(text);
    // Keeps the button labels in their written case instead of the default all-caps styling.
    b.setAllCaps(false);
    b.setTextSize(18);
    b.setOnClickListener(click);
    box.addView(b);
  }
}
