/*
 * Records GPS fixes for one travel at a time in a foreground service, keeping the points, running
 * distance and travel id in static state that TravelTrackingModule reads. An intent with the start
 * action puts the service in the foreground, clears that state and registers for GPS updates. Each
 * fix then goes through recordFix, which appends a point, adds the distance from the previous
 * point and rewrites the travel's JSON file in the app's files directory. The stop action
 * unregisters the listener, clears the state and stops the service. The static accessors and
 * recordFix share the class lock.
 */
package com.elrimex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that records the GPS fixes of one travel.
 * Started by TravelTrackingModule; its statics answer the module from the bridge thread.
 */
public class TravelTrackingService extends Service {

  private static final String TAG = "TravelTrackingService";
  private static final String ACTION_START_TRACKING = "com.elrimex.ACTION_START_TRACKING";
  private static final String ACTION_STOP_TRACKING = "com.elrimex.ACTION_STOP_TRACKING";
  private static final String EXTRA_TRAVEL_ID = "extra_travel_id";
  private static final String CHANNEL_ID = "travel_tracking";
  /**
   * Passed to startForeground, which requires a nonzero id.
   */
  private static final int NOTIFICATION_ID = 1001;

  /** One recorded GPS fix; sequence counts from 1 within a travel. */
  public static class RecordedPoint {
    public final int sequence;
    public final double latitude;
    public final double longitude;
    public final long timestamp;
    public final double accuracy;

    RecordedPoint(int sequence, double latitude, double longitude, long timestamp, double accuracy) {
      this.sequence = sequence;
      this.latitude = latitude;
      this.longitude = longitude;
      this.timestamp = timestamp;
      this.accuracy = accuracy;
    }
  }

  // Guarded by the class lock: written on the main thread, read by the module on another one.
  private static boolean tracking = false;
  private static String activeTravelId = null;
  /**
   * Running sum of the straight-line leg between each pair of consecutive fixes; for example, two
   * fixes 0.001° of latitude apart add about 0.111 km.
   */
  private static double totalKm = 0.0;
  /**
   * Fixes in arrival order; each point's sequence equals its index plus one.
   */
  private static final List<RecordedPoint> points = new ArrayList<>();

  /**
   * Set in startTracking and null until then, which is why stopTracking checks it before removing
   * updates.
   */
  private LocationManager locationManager;

  /**
   * Fixes arrive on the looper of the thread that registered the listener, here the main thread
   * that runs onStartCommand.
   */
  private final LocationListener locationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      recordFix(location);
    }
  };

  public static synchronized boolean isTracking() {
    return tracking;
  }

  public static synchronized String getActiveTravelId() {
    return activeTravelId;
  }

  /** Total distance of the active travel in km. */
  public static synchronized double getTotalDistance() {
    return totalKm;
  }

  public static synchronized int getRecordedPointCount() {
    return points.size();
  }

  /**
   * Returns a copy so callers can iterate while recordFix keeps appending; the RecordedPoint
   * objects inside are immutable and shared.
   */
  public static synchronized List<RecordedPoint> getRecordedPoints() {
    return new ArrayList<>(points);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent has a null action, so it matches neither branch and does nothing.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_START_TRACKING.equals(action)) {
      // A start while already tracking resets the points and distance, dropping the previous
      // travel's in-memory state; its file is left on disk.
      startTracking(intent.getStringExtra(EXTRA_TRAVEL_ID));
    } else if (ACTION_STOP_TRACKING.equals(action)) {
      stopTracking();
    }
    // If the process is killed, the system does not recreate the service, so an interrupted travel
    // is not resumed.
    return START_NOT_STICKY;
  }

  private void startTracking(String travelId) {
    startForeground(NOTIFICATION_ID, buildNotification());
    // The reset comes before updates are requested, so the first fix lands in an empty list, gets
    // sequence 1 and adds no distance.
    resetState(true, travelId);
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    try {
      // A minimum time of 0 ms and a minimum distance of 0 m mean every GPS fix is recorded,
      // however close it is to the previous one.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener);
    } catch (SecurityException e) {
      Log.e(TAG, "Location permission missing: " + e.getMessage(), e);
      // Without permission the travel is abandoned at once: the state is cleared and the service
      // stops, so isTracking reads false.
      stopTracking();
    }
  }

  private void stopTracking() {
    // Unregistering before the reset keeps later fixes out; recordFix also returns early once
    // tracking is false.
    if (locationManager != null) locationManager.removeUpdates(locationListener);
    resetState(false, null);
    stopSelf();
  }

  /** A travel starts, or ends, with no points and no distance. */
  private static synchronized void resetState(boolean isTracking, String travelId) {
    tracking = isTracking;
    activeTravelId = travelId;
    totalKm = 0.0;
    points.clear();
  }

  /**
   * Appends under the class lock but writes the file outside it, from an id and a JSON snapshot
   * taken inside, so static readers don't wait on disk I/O.
   */
  private void recordFix(Location location) {
    String travelId;
    JSONObject travel;
    synchronized (TravelTrackingService.class) {
      // A fix still in flight after stop is dropped here.
      if (!tracking) return;
      if (!points.isEmpty()) {
        RecordedPoint last = points.get(points.size() - 1);
        float[] meters = new float[1];
        Location.distanceBetween(last.latitude, last.longitude, location.getLatitude(), location.getLongitude(), meters);
        // distanceBetween returns metres in meters[0]; for example, 45.0,7.0 to 45.001,7.0 gives
        // about 111 m, which adds 0.111 to totalKm.
        totalKm += meters[0] / 1000.0;
      }
      // The sequence is taken from the list size before the add, so numbering starts at 1 and has
      // no gaps within a travel.
      points.add(new RecordedPoint(points.size() + 1, location.getLatitude(), location.getLongitude(),
        location.getTime(), location.getAccuracy()));
      travelId = activeTravelId;
      travel = toJson();
    }
    // Same file and form that TravelTrackingModule.getRecordedPoints reads.
    File file = new File(getFilesDir(), "travel_points_" + travelId + ".json");
    // FileOutputStream truncates an existing file, so the old snapshot is replaced rather than
    // appended to.
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(travel.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      Log.e(TAG, "Failed to save travel points: " + e.getMessage(), e);
    }
  }

  /**
   * Callers must hold the class lock, as recordFix does, because this reads the shared list and
   * totals.
   */
  private static JSONObject toJson() {
    JSONObject travel = new JSONObject();
    try {
      JSONArray array = new JSONArray();
      for (RecordedPoint p : points) {
        array.put(new JSONObject()
          .put("sequence", p.sequence)
          .put("latitude", p.latitude)
          .put("longitude", p.longitude)
          .put("timestamp", p.timestamp)
          .put("accuracy", p.accuracy));
      }
      // JSONObject.put drops the travel_id key when activeTravelId is null, instead of storing
      // null.
      travel.put("travel_id", activeTravelId).put("total_km", totalKm).put("points", array);
    } catch (Exception e) {
      Log.e(TAG, "Failed to build travel JSON: " + e.getMessage(), e);
    }
    return travel;
  }

  private Notification buildNotification() {
    // Notification channels exist only from Android O; creating an existing channel again does not
    // duplicate it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Travel tracking", NotificationManager.IMPORTANCE_LOW);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("Travel tracking")
      .setContentText("Recording your travel route")
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setOngoing(true)
      .build();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound; returning null refuses any bind.
    return null;
  }
}
