// Stand-in for Capacitor's Android library (not buildable here): one call from the web layer, its
// options, and what the plugin resolved or the rejection it gave.
package com.getcapacitor;

import org.json.JSONException;

public class PluginCall {
  private final JSObject data;
  private JSObject result;
  private String errorMessage;
  private Exception error;

  PluginCall(JSObject data) { this.data = data; }

  public String getString(String name) { return data.optString(name, null); }

  public JSArray getArray(String name, JSArray defaultValue) {
    try { return new JSArray(data.getJSONArray(name).toString()); }
    catch (JSONException missing) { return defaultValue; }
  }

  public void resolve() { resolve(new JSObject()); }

  /**
   * Only records the value; Capacitor's resolve sends it back to the web layer.
   */
  public void resolve(JSObject value) { result = value; }

  public void reject(String message) { reject(message, null); }

  public void reject(String message, Exception error) { errorMessage = message; this.error = error; }

  /** What the call resolved, or null while it is unresolved or was rejected. */
  public JSObject getResult() { return result; }

  public String getErrorMessage() { return errorMessage; }

  public Exception getError() { return error; }
}
