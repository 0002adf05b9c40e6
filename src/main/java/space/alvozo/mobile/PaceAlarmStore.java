/*
 * Keeps a plan of alarms as one JSON object in private SharedPreferences, keyed by alarm id as
 * text, and arms each through AlarmManager.setAlarmClock with a broadcast to PaceAlarmReceiver.
 * sync replaces the alarms of one kind, fire hands an entry out once, restore re-arms unfired
 * future entries, snooze re-adds the active alarm five minutes later and clear cancels everything.
 * sync, fire, snooze and clear lock on the class around their read-modify-write of the plan.
 */
package space.alvozo.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PaceAlarmStore {
  static final String PREFS = "pace_native_alarms";
  static final String ACTIVE = "active";
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
  static AlarmManager manager(Context c) {
    return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
  }
  static boolean exact(Context c) {
    // Before Android 12 (S) exact alarms need no grant; from S on, canScheduleExactAlarms decides.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager(c).canScheduleExactAlarms();
  }
  static JSONObject read(Context c) {
    // A missing or unparsable plan reads as empty, so its entries are dropped rather than failing
    // the caller.
    try { return new JSONObject(prefs(c).getString("plan", "{}")); } catch (JSONException ignored) { return new JSONObject(); }
  }
  static void write(Context c, JSONObject plan) {
    // commit saves synchronously; on failure this throws, so sync never schedules an alarm whose
    // entry was not saved.
    if (!prefs(c).edit().putString("plan", plan.toString()).commit()) throw new IllegalStateException("Could not save alarm plan");
  }
  static PendingIntent trigger(Context c, int id) {
    Intent i = new Intent(c, PaceAlarmReceiver.class).setAction("pace.ALARM").putExtra("id", id);
    // The alarm id is the request code, so the same id yields the same PendingIntent and
    // scheduling replaces it while cancel removes it.
    return PendingIntent.getBroadcast(c, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void schedule(Context c, JSONObject a) {
    if (!exact(c)) throw new SecurityException("Exact alarm permission required");
    long at = a.optLong("at");
    // Past or missing times are skipped without error.
    if (at <= System.currentTimeMillis()) return;
    PendingIntent show = PendingIntent.getActivity(c, a.optInt("id"), new Intent(c, MainActivity.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    manager(c).setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), trigger(c, a.optInt("id")));
  }

  // Stores and schedules the future alarms of the given kind, and cancels stored
  // alarms of that kind that are no longer in the list.
  static synchronized void sync(Context c, String kind, JSONArray alarms) throws JSONException {
    if (alarms.length() > 0 && !exact(c)) throw new SecurityException("Exact alarm permission required");
    JSONObject plan = read(c);
    Set<String> keep = new HashSet<>();
    for (int i = 0; i < alarms.length(); i++) {
      JSONObject a = alarms.getJSONObject(i);
      int id = a.getInt("id");
      // Ids below 1 and past times are not kept, so an earlier stored entry of this kind under
      // that key is cancelled below.
      if (id < 1 || a.getLong("at") <= System.currentTimeMillis()) continue;
      a.put("kind", kind);
      String key = String.valueOf(id);
      keep.add(key);
      JSONObject old = plan.optJSONObject(key);
      // An entry that already fired at the same time is not re-armed, so resending the same list
      // does not ring twice; a changed time resets fired.
      if (old != null && old.optLong("at") == a.optLong("at") && old.optBoolean("fired")) continue;
      a.put("fired", false); plan.put(key, a); write(c, plan); schedule(c, a);
    }
    List<String> remove = new ArrayList<>();
    Iterator<String> keys = plan.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      JSONObject a = plan.optJSONObject(key);
      // Only entries of this kind are cancelled, so snoozed entries, whose kind is snooze, survive
      // a sync of their original kind.
      if (a == null || !kind.equals(a.optString("kind")) || keep.contains(key)) continue;
      manager(c).cancel(trigger(c, a.optInt("id"))); remove.add(key);
    }
    // Keys are collected first so the key iterator is not changed while in use.
    for (String key : remove) plan.remove(key);
    write(c, plan);
  }

  // Marks the alarm as fired and saves it, so the same alarm is returned only once.
  static JSONObject fire(Context c, int id) throws JSONException {
    JSONObject a;
    synchronized (PaceAlarmStore.class) {
      JSONObject plan = read(c);
      a = plan.optJSONObject(String.valueOf(id));
      // Unknown ids and repeated deliveries of a fired id give null.
      if (a == null || a.optBoolean("fired")) return null;
      a.put("fired", true); write(c, plan);
    }
    return a;
  }
  static void restore(Context c) {
    if (!exact(c)) return;
    JSONObject plan = read(c); Iterator<String> keys = plan.keys();
    while (keys.hasNext()) {
      JSONObject a = plan.optJSONObject(keys.next());
      if (a != null && !a.optBoolean("fired") && a.optLong("at") > System.currentTimeMillis()) schedule(c, a);
    }
  }
  static boolean snooze(Context c) {
    synchronized (PaceAlarmStore.class) {
      try {
      // With no active alarm stored, nothing is snoozed and false is returned.
      JSONObject a = new JSONObject(prefs(c).getString(ACTIVE, "{}"));
      if (!a.has("id")) return false;
      // 5 × 60 × 1000 = 300000 ms from now; a SecurityException from schedule is caught below and
      // gives false.
      a.put("at", System.currentTimeMillis() + 5L * 60 * 1000).put("kind", "snooze").put("fired", false);
      JSONObject plan = read(c); plan.put(String.valueOf(a.getInt("id")), a); write(c, plan); schedule(c, a);
      c.stopService(new Intent(c, PaceAlarmService.class)); return true;
      } catch (Exception error) { Log.e("PaceAlarm", "Snooze failed", error); return false; }
    }
  }
  static synchronized void clear(Context c) {
    JSONObject plan = read(c); Iterator<String> keys = plan.keys();
    // Every stored id is cancelled whatever its kind, then an empty plan is saved.
    while (keys.hasNext()) { JSONObject a = plan.optJSONObject(keys.next()); if (a != null) manager(c).cancel(trigger(c, a.optInt("id"))); }
    write(c, new JSONObject()); c.stopService(new Intent(c, PaceAlarmService.class));
  }
}
