package com.elrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.shell.MainReactPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TravelTrackingTest {

  private Application app;
  private TravelTrackingModule tracking;
  private ServiceController<TravelTrackingService> service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    tracking = Host.module("TravelTrackingModule");
  }

  @After
  public void tearDown() {
    // Statics outlive a test: a travel left running is stopped.
    if (TravelTrackingService.isTracking()) stop();
  }

  private Host.Settled start(String travelId) {
    Host.Settled started = new Host.Settled();
    tracking.startTracking(travelId, started);
    service = Host.startNextService();
    return started;
  }

  private ReadableMap stop() {
    Host.Settled stopped = new Host.Settled();
    tracking.stopTracking(stopped);
    Host.deliverNextIntent(service);
    return (ReadableMap) stopped.value;
  }

  private ReadableMap recorded(String travelId) {
    Host.Settled read = new Host.Settled();
    tracking.getRecordedPoints(travelId, read);
    return (ReadableMap) read.value;
  }

  @Test
  public void mainApplicationRegistersBothModules() {
    assertTrue(app instanceof MainApplication);
    assertTrue(Host.module("LocationModule") instanceof LocationModule);
    assertTrue(((MainApplication) app).getReactNativeHost().getReactInstanceManager().getPackages().stream()
      .anyMatch(p -> p instanceof MainReactPackage));
  }

  @Test
  public void startTrackingStartsTheForegroundServiceThatRecordsFixes() {
    Host.Settled started = start("T1");
    ReadableMap result = (ReadableMap) started.value;
    assertEquals("T1", result.getString("travel_id"));
    assertTrue(result.getBoolean("started"));
    assertFalse(shadowOf(service.get()).isForegroundStopped());
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

    Host.fix(45.0, 7.0, 0);
    assertEquals(1, TravelTrackingService.getRecordedPointCount());
    assertEquals("T1", TravelTrackingService.getActiveTravelId());
  }

  @Test
  public void blankTravelIdIsRejectedAndStartsNothing() {
    Host.Settled started = new Host.Settled();
    tracking.startTracking("  ", started);
    assertEquals("INVALID_ID", started.code);
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void stopTrackingResolvesTheTravelAndStopsTheService() {
    start("T2");
    Host.fix(45.0, 7.0, 0);
    Host.fix(45.001, 7.0, 0);
    ReadableMap result = stop();

    assertEquals("T2", result.getString("travel_id"));
    assertEquals(2, result.getInt("points_count"));
    assertEquals(0.111, result.getDouble("total_km"), 0.001);
    ReadableArray points = result.getArray("points");
    assertEquals(2, points.size());
    assertEquals(2, points.getMap(1).getInt("sequence"));
    assertEquals(45.001, points.getMap(1).getDouble("latitude"), 1e-9);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertFalse(TravelTrackingService.isTracking());
    assertNull(TravelTrackingService.getActiveTravelId());
  }

  @Test
  public void getActiveTrackingAndIsTrackingActiveFollowTheTravel() {
    Host.Settled active = new Host.Settled();
    tracking.isTrackingActive(active);
    assertEquals(false, active.value);

    start("T3");
    Host.fix(45.0, 7.0, 0);
    Host.Settled status = new Host.Settled();
    tracking.getActiveTracking(status);
    ReadableMap map = (ReadableMap) status.value;
    assertTrue(map.getBoolean("is_active"));
    assertEquals("T3", map.getString("travel_id"));
    assertEquals(1, map.getInt("points_count"));
    active = new Host.Settled();
    tracking.isTrackingActive(active);
    assertEquals(true, active.value);

    stop();
    status = new Host.Settled();
    tracking.getActiveTracking(status);
    assertFalse(((ReadableMap) status.value).getBoolean("is_active"));
    assertEquals("", ((ReadableMap) status.value).getString("travel_id"));
  }

  @Test
  public void kilometresAreSummedBetweenConsecutiveFixes() {
    start("T4");
    Host.fix(45.0, 7.0, 0);
    Host.fix(45.01, 7.0, 0);
    Host.fix(45.0, 7.0, 0);
    float[] leg = new float[1];
    Location.distanceBetween(45.0, 7.0, 45.01, 7.0, leg);
    assertEquals(2 * leg[0] / 1000.0, TravelTrackingService.getTotalDistance(), 1e-6);
  }

  @Test
  public void recordedFileHoldsWhatStopTrackingReturned() {
    start("T5");
    Host.fix(45.0, 7.0, 0);
    Host.fix(45.002, 7.001, 0);
    ReadableMap stopped = stop();
    ReadableMap read = recorded("T5");

    assertEquals(stopped.getDouble("total_km"), read.getDouble("total_km"), 1e-9);
    assertEquals(stopped.getArray("points").toArrayList(), read.getArray("points").toArrayList());
  }

  @Test
  public void clearRecordedPointsDeletesTheTravelFile() {
    start("T6");
    Host.fix(45.0, 7.0, 0);
    stop();
    File file = new File(app.getFilesDir(), "travel_points_T6.json");
    assertTrue(file.exists());

    Host.Settled cleared = new Host.Settled();
    tracking.clearRecordedPoints("T6", cleared);
    assertEquals(true, cleared.value);
    assertFalse(file.exists());
    assertEquals(0, recorded("T6").getArray("points").size());
  }

  @Test
  public void missingFileIsAnEmptyTravel() {
    ReadableMap read = recorded("none");
    assertEquals("none", read.getString("travel_id"));
    assertEquals(0.0, read.getDouble("total_km"), 0.0);
    assertEquals(0, read.getArray("points").size());
  }

  @Test
  public void missingFieldsGetTheirDefaults() throws Exception {
    try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "travel_points_old.json"))) {
      out.write("{\"points\":[{},{\"sequence\":7}]}".getBytes(StandardCharsets.UTF_8));
    }
    ReadableMap read = recorded("old");
    assertEquals(0.0, read.getDouble("total_km"), 0.0);
    ReadableMap first = read.getArray("points").getMap(0);
    assertEquals(1, first.getInt("sequence"));
    assertTrue(Double.isNaN(first.getDouble("latitude")));
    assertTrue(Double.isNaN(first.getDouble("longitude")));
    assertEquals(0.0, first.getDouble("timestamp"), 0.0);
    assertEquals(10.0, first.getDouble("accuracy"), 0.0);
    assertEquals(7, read.getArray("points").getMap(1).getInt("sequence"));
  }
}
