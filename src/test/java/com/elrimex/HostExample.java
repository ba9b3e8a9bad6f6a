/*
 * Walks the app through one session and prints each native module call beside the promise it
 * settled with. The output reads as a log of what JavaScript would receive. It first exercises
 * LocationModule: permission before and after a grant, the location switch, position, reverse
 * geocoding and both settings screens. Then it runs one full travel: start, service launch from
 * the queued intent, three fixes, status queries and stop, followed by reading and clearing the
 * saved file.
 */
package com.elrimex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;

import com.elrimex.stubs.ShadowPhoneGeocoder;

import java.util.Locale;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app here: Robolectric creates MainApplication from the manifest, and this plays the
 * host's part, calling each module as the app's JavaScript does and printing what each promise
 * settles with. Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

  /**
   * await polls for up to about 5 s (500 × 10 ms); a promise still unsettled after that prints as
   * "resolved null".
   */
  private static void call(String name, Consumer<Host.Settled> job) throws InterruptedException {
    System.out.println(name + " -> " + Host.settle(job).await());
  }

  @Test
  public void run() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    LocationModule location = Host.module("LocationModule");
    TravelTrackingModule tracking = Host.module("TravelTrackingModule");

    call("checkLocationPermission", location::checkLocationPermission);
    // Granting after the first check makes the two printed permission results differ.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    call("checkLocationPermission (after the user grants location)", location::checkLocationPermission);
    call("isLocationEnabled", location::isLocationEnabled);
    // Feeds a fresh fix to the location manager first, so a recent fix is already known when
    // getCurrentPosition runs.
    Host.fix(45.0703, 7.6869, 0);
    call("getCurrentPosition", location::getCurrentPosition);
    Address address = new Address(Locale.ITALY);
    address.setAddressLine(0, "Piazza Castello, 10122 Torino TO, Italia");
    // Registered under the same coordinates as the lookup, because the geocoder shadow matches on
    // the exact latitude,longitude string.
    ShadowPhoneGeocoder.register(45.0703, 7.6869, address);
    call("getAddressFromCoordinates(45.0703, 7.6869)", p -> location.getAddressFromCoordinates(45.0703, 7.6869, p));
    call("openLocationSettings", location::openLocationSettings);
    // The settings calls only start an activity; the intent is read back from the shadow
    // application and printed as a URI.
    System.out.println("  screen asked for: " + shadowOf(app).getNextStartedActivity().toUri(0));
    call("openAppSettings", location::openAppSettings);
    System.out.println("  screen asked for: " + shadowOf(app).getNextStartedActivity().toUri(0));

    call("startTracking(\"travel-1\")", p -> tracking.startTracking("travel-1", p));
    // The service runs only once startNextService builds it from the intent that startTracking
    // left queued.
    ServiceController<TravelTrackingService> service = Host.startNextService();
    System.out.println("  the phone started TravelTrackingService, in the foreground: "
      + (shadowOf(service.get()).getLastForegroundNotification() != null));
    // Three fixes a few hundred metres apart give sequences 1 to 3 and a nonzero distance.
    Host.fix(45.0703, 7.6869, 0);
    Host.fix(45.0720, 7.6890, 0);
    Host.fix(45.0745, 7.6905, 0);
    call("getActiveTracking", tracking::getActiveTracking);
    call("isTrackingActive", tracking::isTrackingActive);
    call("stopTracking", tracking::stopTracking);
    // The stop intent must reach this same controller; otherwise the running service never sees
    // the stop action.
    Host.deliverNextIntent(service);
    System.out.println("  the phone delivered the stop; the service stopped itself: " + shadowOf(service.get()).isStoppedBySelf());
    // Read after stop, when the service's memory is already cleared, so the points come from the
    // file recordFix wrote.
    call("getRecordedPoints(\"travel-1\")", p -> tracking.getRecordedPoints("travel-1", p));
    call("clearRecordedPoints(\"travel-1\")", p -> tracking.clearRecordedPoints("travel-1", p));
    // Repeated after clearing to show what the module returns once the file is gone.
    call("getRecordedPoints(\"travel-1\") again", p -> tracking.getRecordedPoints("travel-1", p));
  }
}
