// Stand-in for Capacitor's Android library (not buildable here): the activity that hosts the web
// layer, with only the members this app calls. It builds the bridge from the plugins registered
// before onCreate and shows a plain WebView.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
  private Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> plugin) { plugins.add(plugin); }

  public Bridge getBridge() { return bridge; }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This WebView loads no page, whereas Capacitor's loads the bundled web app.
    bridge = new Bridge(this, new WebView(this), plugins);
    setContentView(bridge.getWebView());
  }
}
