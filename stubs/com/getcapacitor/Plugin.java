// Stand-in for Capacitor's Android library (not buildable here): the base of a native plugin. The
// bridge sets the activity it runs in.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
  Activity activity;

  public Context getContext() { return activity; }

  public Activity getActivity() { return activity; }
}
