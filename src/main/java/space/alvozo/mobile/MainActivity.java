/*
 * Hosts the Capacitor web app. It registers the alarm plugin, turns off the web view's overscroll
 * effect, and hides the status bar at creation and again each time the window regains focus.
 */
package space.alvozo.mobile;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private void hideStatusBar() {
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.statusBars());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration must come before super.onCreate, which builds the bridge that loads the
    // registered plugins.
    registerPlugin(PaceAlarmPlugin.class);
    super.onCreate(savedInstanceState);
    getBridge().getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
    hideStatusBar();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) hideStatusBar();
  }
}
