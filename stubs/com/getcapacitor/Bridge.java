// Stand-in for Capacitor's Android library (not buildable here): the bridge between the web layer
// and the registered plugins. call() is how the web layer reaches a plugin method.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class Bridge {
  private final WebView webView;
  private final Map<String, Plugin> plugins = new HashMap<>();

  Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> classes) {
    this.webView = webView;
    for (Class<? extends Plugin> type : classes) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.activity = activity;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("Cannot create plugin " + type.getName(), error);
      }
    }
  }

  public WebView getWebView() { return webView; }

  /** Hands a web-layer call (plugin name, method name, JSON options) to the registered plugin. */
  public PluginCall call(String pluginName, String methodName, String options) throws JSONException {
    PluginCall call = new PluginCall(new JSObject(options));
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    try { if (plugin != null) method = plugin.getClass().getMethod(methodName, PluginCall.class); }
    catch (NoSuchMethodException ignored) {}
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      call.reject(pluginName + "." + methodName + " is not implemented on android");
      return call;
    }
    // Runs the plugin method on the calling thread at once, so the call is settled on return;
    // Capacitor queues plugin calls on its own background thread.
    try { method.invoke(plugin, call); }
    catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    return call;
  }
}
