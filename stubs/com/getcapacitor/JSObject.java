// Stand-in for Capacitor's Android library (not buildable here): a JSON object whose put needs no
// checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {}

  JSObject(String json) throws JSONException { super(json); }

  /**
   * Only the boolean put drops the checked exception here; Capacitor's JSObject does so for more
   * types.
   */
  @Override public JSObject put(String key, boolean value) {
    try { super.put(key, value); } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    return this;
  }
}
