// Stand-in for Capacitor's Android library (not buildable here): a JSON array.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
  public JSArray() {}

  JSArray(String json) throws JSONException { super(json); }
}
