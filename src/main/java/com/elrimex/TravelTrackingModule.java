/*
 * Bridges JavaScript to TravelTrackingService. startTracking and stopTracking send action intents
 * to the service, while the status calls read its static accessors directly. stopTracking reads
 * the travel id, distance, count and points before sending the stop intent, so its result reflects
 * the session at that moment. getRecordedPoints and clearRecordedPoints work on a per-travel file
 * travel_points_<id>.json in the app files directory, whether or not the service is running.
 */
package com.elrimex;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * React Native module for travel tracking.
 * Exposes native methods to JavaScript
 */
public class TravelTrackingModule extends ReactContextBaseJavaModule {

  private static final String TAG = "TravelTrackingModule";

  /**
   * Used to build service intents and to locate the app files directory for stored points.
   */
  private final ReactApplicationContext reactContext;

  public TravelTrackingModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }

  @Override
  public String getName() {
    return "TravelTrackingModule";
  }

  /**
   * Start the native GPS tracking service.
   * Called from JavaScript: TravelTrackingModule.startTracking(travelId)
   */
  @ReactMethod
  public void startTracking(String travelId, Promise promise) {
    try {
      // Null, empty or whitespace-only ids are rejected before any intent is sent.
      if (travelId == null || travelId.trim().isEmpty()) {
        promise.reject("INVALID_ID", "Travel ID cannot be empty");
        return;
      }

      Intent serviceIntent = new Intent(reactContext, TravelTrackingService.class);
      serviceIntent.setAction("com.elrimex.ACTION_START_TRACKING");
      serviceIntent.putExtra("extra_travel_id", travelId);

      // Start as foreground service on Android 8+
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // On API 26+ the service is started as a foreground service, which Android then requires
        // to call startForeground within a few seconds.
        reactContext.startForegroundService(serviceIntent);
      } else {
        reactContext.startService(serviceIntent);
      }

      WritableMap result = Arguments.createMap();
      result.putString("travel_id", travelId);
      result.putBoolean("started", true);
      // Resolves once the start intent is sent, without waiting for the service to begin
      // recording.
      promise.resolve(result);

    } catch (Exception e) {
      Log.e(TAG, "Failed to start tracking service: " + e.getMessage(), e);
      promise.reject("START_ERROR", e.getMessage());
    }
  }

  /**
   * Stop the native GPS tracking service.
   * Called from JavaScript: TravelTrackingModule.stopTracking()
   */
  @ReactMethod
  public void stopTracking(Promise promise) {
    try {
      // Get stats before stopping
      String travelId = TravelTrackingService.getActiveTravelId();
      double totalKm = TravelTrackingService.getTotalDistance();
      int pointsCount = TravelTrackingService.getRecordedPointCount();

      // Get all points before stopping
      List<TravelTrackingService.RecordedPoint> points = TravelTrackingService.getRecordedPoints();

      Intent serviceIntent = new Intent(reactContext, TravelTrackingService.class);
      serviceIntent.setAction("com.elrimex.ACTION_STOP_TRACKING");
      // The stop action goes through plain startService, and the result below is built without
      // waiting for the service to act on it.
      reactContext.startService(serviceIntent);

      // Build points array
      WritableArray pointsArray = Arguments.createArray();
      for (TravelTrackingService.RecordedPoint p : points) {
        WritableMap point = Arguments.createMap();
        point.putInt("sequence", p.sequence);
        point.putDouble("latitude", p.latitude);
        point.putDouble("longitude", p.longitude);
        // Timestamps and accuracy are sent as doubles, matching JS number handling.
        point.putDouble("timestamp", p.timestamp);
        point.putDouble("accuracy", p.accuracy);
        pointsArray.pushMap(point);
      }

      WritableMap result = Arguments.createMap();
      result.putString("travel_id", travelId);
      result.putDouble("total_km", totalKm);
      result.putInt("points_count", pointsCount);
      result.putArray("points", pointsArray);

      promise.resolve(result);

    } catch (Exception e) {
      Log.e(TAG, "Failed to stop tracking service: " + e.getMessage(), e);
      promise.reject("STOP_ERROR", e.getMessage());
    }
  }

  /**
   * Get the current tracking status.
   * Called from JavaScript: TravelTrackingModule.getActiveTracking()
   */
  @ReactMethod
  public void getActiveTracking(Promise promise) {
    try {
      boolean isActive = TravelTrackingService.isTracking();
      String travelId = TravelTrackingService.getActiveTravelId();
      int pointsCount = TravelTrackingService.getRecordedPointCount();
      double totalKm = TravelTrackingService.getTotalDistance();

      WritableMap result = Arguments.createMap();
      result.putBoolean("is_active", isActive);
      // A missing travel id becomes an empty string here, whereas stopTracking passes it through
      // unchanged.
      result.putString("travel_id", travelId != null ? travelId : "");
      result.putInt("points_count", pointsCount);
      result.putDouble("total_km", totalKm);

      promise.resolve(result);

    } catch (Exception e) {
      promise.reject("STATUS_ERROR", e.getMessage());
    }
  }

  /**
   * Check if tracking is running (simple boolean check)
   */
  @ReactMethod
  public void isTrackingActive(Promise promise) {
    promise.resolve(TravelTrackingService.isTracking());
  }

  /**
   * Get all recorded points from storage
   */
  @ReactMethod
  public void getRecordedPoints(String travelId, Promise promise) {
    try {
      // Read from persistent storage
      File file = new File(reactContext.getFilesDir(), "travel_points_" + travelId + ".json");
      if (!file.exists()) {
        WritableMap result = Arguments.createMap();
        result.putString("travel_id", travelId);
        result.putDouble("total_km", 0.0);
        result.putArray("points", Arguments.createArray());
        promise.resolve(result);
        return;
      }

      FileInputStream fis = new FileInputStream(file);
      // The whole file is read into a buffer sized from its length before parsing.
      byte[] bytes = new byte[(int) file.length()];
      fis.read(bytes);
      fis.close();

      String json = new String(bytes, StandardCharsets.UTF_8);
      JSONObject obj = new JSONObject(json);
      JSONArray pointsArray = obj.optJSONArray("points");

      WritableArray writablePoints = Arguments.createArray();
      if (pointsArray != null) {
        for (int i = 0; i < pointsArray.length(); i++) {
          JSONObject pt = pointsArray.getJSONObject(i);
          WritableMap point = Arguments.createMap();
          // Missing fields get defaults: sequence falls back to the 1-based index (the third entry
          // gets 3), accuracy to 10.0, timestamp to 0, and coordinates to NaN.
          point.putInt("sequence", pt.optInt("sequence", i + 1));
          point.putDouble("latitude", pt.optDouble("latitude"));
          point.putDouble("longitude", pt.optDouble("longitude"));
          point.putDouble("timestamp", pt.optLong("timestamp"));
          point.putDouble("accuracy", pt.optDouble("accuracy", 10.0));
          writablePoints.pushMap(point);
        }
      }

      WritableMap result = Arguments.createMap();
      result.putString("travel_id", travelId);
      // Distance comes from the file's own total_km rather than being recomputed from the points.
      result.putDouble("total_km", obj.optDouble("total_km", 0.0));
      result.putArray("points", writablePoints);

      promise.resolve(result);

    } catch (Exception e) {
      // I/O errors and malformed JSON both end as a READ_ERROR rejection.
      promise.reject("READ_ERROR", e.getMessage());
    }
  }

  /**
   * Clear recorded points from storage
   */
  @ReactMethod
  public void clearRecordedPoints(String travelId, Promise promise) {
    try {
      File file = new File(reactContext.getFilesDir(), "travel_points_" + travelId + ".json");
      if (file.exists()) {
        // The result of delete is ignored, so the promise resolves true whether the file existed,
        // was removed or remained.
        file.delete();
      }
      promise.resolve(true);
    } catch (Exception e) {
      // Failures are reported as false rather than as a rejection.
      promise.resolve(false);
    }
  }
}
