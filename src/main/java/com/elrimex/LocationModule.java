/*
 * Exposes device location to React Native JavaScript through promise-based methods.
 * getCurrentPosition checks permissions and enabled providers, returns a last-known fix if it is
 * under 30 seconds old, and otherwise listens for a fresh fix on the main looper. That listen has
 * a 10-second deadline, after which it falls back to the older fix. The remaining methods report
 * whether location is switched on, check fine-location permission, open system settings screens,
 * and reverse-geocode coordinates on a background thread. Errors mostly end as rejections, false
 * or an empty string rather than exceptions reaching the caller.
 */
package com.elrimex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.Locale;

public class LocationModule extends ReactContextBaseJavaModule {

  private static final String TAG = "LocationModule";
  private static final String MODULE_NAME = "LocationModule";

  /**
   * Application-level context used for permission checks, the location system service, starting
   * settings activities and building the Geocoder.
   */
  private final ReactApplicationContext reactContext;

  public LocationModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript looks the module up under this name, so changing it breaks every JS call site.
    return MODULE_NAME;
  }

  @ReactMethod
  public void getCurrentPosition(Promise promise) {
    try {
      // Either grant is enough to continue, but the GPS provider is only queried or requested when
      // fine permission is held.
      boolean hasFine = ContextCompat.checkSelfPermission(
        reactContext, Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED;
      boolean hasCoarse = ContextCompat.checkSelfPermission(
        reactContext, Manifest.permission.ACCESS_COARSE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED;

      if (!hasFine && !hasCoarse) {
        promise.reject("PERMISSION_DENIED", "Location permission not granted");
        return;
      }

      LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
      if (locationManager == null) {
        promise.reject("UNAVAILABLE", "LocationManager service not available");
        return;
      }

      boolean isGpsEnabled = false;
      boolean isNetworkEnabled = false;
      // A provider whose enabled-state query throws is treated as disabled instead of failing the
      // whole request.
      try { isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
      try { isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}

      if (!isGpsEnabled && !isNetworkEnabled) {
        promise.reject("PROVIDER_DISABLED", "Location services are disabled on this device");
        return;
      }

      Location lastLocation = null;

      if (isGpsEnabled && hasFine) {
        try {
          Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          if (gpsLocation != null) lastLocation = gpsLocation;
        } catch (SecurityException ignored) {}
      }

      if (isNetworkEnabled && (hasFine || hasCoarse)) {
        try {
          Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          // The network fix replaces the GPS fix only when it is strictly newer; e.g. GPS time
          // 1000 and network time 5000 picks network, while equal times keep GPS.
          if (networkLocation != null && (lastLocation == null || networkLocation.getTime() > lastLocation.getTime())) {
            lastLocation = networkLocation;
          }
        } catch (SecurityException ignored) {}
      }

      // Copied into a final local so the runnables below can capture it, and kept as the timeout
      // fallback even when too old to return now.
      final Location fallbackLocation = lastLocation;
      final long currentTime = System.currentTimeMillis();

      // Example: a fix taken 12,000 ms ago is returned immediately, while one 45,000 ms old falls
      // through to a live request.
      if (fallbackLocation != null && (currentTime - fallbackLocation.getTime()) < 30000) {
        WritableMap locationMap = Arguments.createMap();
        locationMap.putDouble("latitude", fallbackLocation.getLatitude());
        locationMap.putDouble("longitude", fallbackLocation.getLongitude());
        locationMap.putDouble("accuracy", fallbackLocation.getAccuracy());
        // Epoch milliseconds are sent as a double because JS numbers are doubles.
        locationMap.putDouble("timestamp", fallbackLocation.getTime());
        promise.resolve(locationMap);
        return;
      }

      final boolean finalIsGpsEnabled = isGpsEnabled;
      final boolean finalIsNetworkEnabled = isNetworkEnabled;

      // Registration, listener callbacks and the timeout all run on the main looper, so the
      // resolved flag is only ever touched on one thread and needs no locking.
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(new Runnable() {
        // Shared by the listener, the security-exception branch and the timeout so that only the
        // first of them settles the promise.
        private boolean resolved = false;

        @Override
        public void run() {
          final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
              if (!resolved) {
                resolved = true;
                // The same listener is registered for both providers, so removing it stops GPS and
                // network updates together.
                try { locationManager.removeUpdates(this); } catch (Exception ignored) {}

                WritableMap locationMap = Arguments.createMap();
                locationMap.putDouble("latitude", location.getLatitude());
                locationMap.putDouble("longitude", location.getLongitude());
                locationMap.putDouble("accuracy", location.getAccuracy());
                locationMap.putDouble("timestamp", location.getTime());
                promise.resolve(locationMap);
              }
            }
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
          };

          try {
            // Zero minimum time and distance ask for the first fix as soon as either provider can
            // give one; whichever arrives first wins.
            if (finalIsGpsEnabled && hasFine) {
              locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0L, 0f, locationListener, Looper.getMainLooper()
              );
            }
            if (finalIsNetworkEnabled && (hasFine || hasCoarse)) {
              locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener, Looper.getMainLooper()
              );
            }
          } catch (SecurityException e) {
            // Rejects only if nothing has settled the promise yet, and no timeout is scheduled on
            // this path.
            if (!resolved) {
              resolved = true;
              promise.reject("SECURITY_EXCEPTION", e.getMessage());
            }
            return;
          }

          // The deadline is armed only after registration succeeds and fires 10000 ms later.
          mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!resolved) {
                resolved = true;
                try { locationManager.removeUpdates(locationListener); } catch (Exception ignored) {}

                // At timeout even a stale last-known fix (older than 30 s) is preferred over
                // rejecting.
                if (fallbackLocation != null) {
                  WritableMap locationMap = Arguments.createMap();
                  locationMap.putDouble("latitude", fallbackLocation.getLatitude());
                  locationMap.putDouble("longitude", fallbackLocation.getLongitude());
                  locationMap.putDouble("accuracy", fallbackLocation.getAccuracy());
                  locationMap.putDouble("timestamp", fallbackLocation.getTime());
                  promise.resolve(locationMap);
                } else {
                  promise.reject("TIMEOUT", "Could not determine location within 10 seconds");
                }
              }
            }
          }, 10000);
        }
      });

    } catch (Exception e) {
      // Any unexpected failure before the main-thread work is posted ends as a LOCATION_ERROR
      // rejection.
      Log.e(TAG, "Error in getCurrentPosition: " + e.getMessage(), e);
      promise.reject("LOCATION_ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void isLocationEnabled(Promise promise) {
    try {
      LocationManager locationManager =
        (LocationManager) reactContext.getSystemService(
          Context.LOCATION_SERVICE
        );
      if (locationManager == null) { promise.resolve(false); return; }

      // From API 28 the system-wide location switch is read directly; on older versions location
      // counts as on if either GPS or network provider is enabled.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        promise.resolve(locationManager.isLocationEnabled());
      } else {
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try { gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
        try { networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
        promise.resolve(gpsEnabled || networkEnabled);
      }
    } catch (Exception e) {
      // Errors report false rather than rejecting, so callers always get a boolean.
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void checkLocationPermission(Promise promise) {
    try {
      // Only fine permission is checked, so a coarse-only grant reports false even though
      // getCurrentPosition would still work with it.
      int permission = ContextCompat.checkSelfPermission(
        reactContext, Manifest.permission.ACCESS_FINE_LOCATION
      );
      promise.resolve(permission == PackageManager.PERMISSION_GRANTED);
    } catch (Exception e) { promise.resolve(false); }
  }

  @ReactMethod
  public void openLocationSettings(Promise promise) {
    try {
      Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      // Starting an activity from a non-Activity context requires a new task flag.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      reactContext.startActivity(intent);
      promise.resolve(true);
    } catch (Exception e) {
      // If the location settings screen cannot be started, the general settings screen is tried
      // before rejecting.
      try {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
        promise.resolve(true);
      } catch (Exception e2) {
        Log.e(TAG, "Error opening location settings: " + e2.getMessage(), e2);
        promise.reject("SETTINGS_ERROR", e2.getMessage());
      }
    }
  }

  @ReactMethod
  public void openAppSettings(Promise promise) {
    try {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      // The package: URI selects this app's own details page.
      intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      reactContext.startActivity(intent);
      promise.resolve(true);
    } catch (Exception e) {
      Log.e(TAG, "Error opening app details settings: " + e.getMessage(), e);
      promise.reject("SETTINGS_ERROR", e.getMessage());
    }
  }

  /**
   * Native reverse geocoding using Android's Geocoder, run on a background thread.
   * Resolves with the address text, or an empty string if none is found.
   */
  @ReactMethod
  public void getAddressFromCoordinates(double latitude, double longitude, Promise promise) {
    // Geocoder lookups can block, so each call runs on its own new thread and resolves the promise
    // from there.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // (0,0) is treated as no location
        if (latitude == 0 && longitude == 0) {
          promise.resolve("");
          return;
        }

        try {
          Geocoder geocoder = new Geocoder(reactContext, Locale.getDefault());
          // At most one result is requested, and only that first address is used.
          List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

          if (addresses != null && !addresses.isEmpty()) {
            Address addr = addresses.get(0);

            // Try to get full address line first (most detailed)
            String addressLine = addr.getAddressLine(0);
            if (addressLine != null && !addressLine.trim().isEmpty()) {
              promise.resolve(addressLine.trim());
              return;
            }

            // Fallback: build from components
            StringBuilder sb = new StringBuilder();

            // Example: subLocality "A", no locality, subAdminArea "B", no adminArea gives "A, B,
            // ", which the trim and comma strip below turn into "A, B".
            if (addr.getSubLocality() != null) sb.append(addr.getSubLocality()).append(", ");
            if (addr.getLocality() != null) sb.append(addr.getLocality()).append(", ");
            else if (addr.getSubAdminArea() != null) sb.append(addr.getSubAdminArea()).append(", ");
            if (addr.getAdminArea() != null) sb.append(addr.getAdminArea());

            String result = sb.toString().trim();
            if (result.endsWith(",")) result = result.substring(0, result.length() - 1).trim();

            if (!result.isEmpty()) {
              promise.resolve(result);
              return;
            }
          }
        } catch (Exception e) {
          // Failures are only logged at warning level and fall through to resolving an empty
          // string, so this method never rejects.
          Log.w(TAG, "Native reverse geocoding error: " + e.getMessage());
        }

        // Return empty if geocoding fails
        promise.resolve("");
      }
    }).start();
  }
}
