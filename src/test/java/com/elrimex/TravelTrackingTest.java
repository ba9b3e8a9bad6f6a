/*
 * Tests TravelTrackingModule and TravelTrackingService together, with Host standing in for the
 * bridge and the phone. Starting a travel takes two steps: the module call, then
 * Host.startNextService to run the service from the queued intent. Stopping likewise delivers the
 * stop intent to that same service. Fixes go in through Host.fix. Results are checked through the
 * module's promises, the service's static getters and the travel JSON files in the app's files
 * directory.
 */
package com.elrimex;

import static com.elrimex.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import com.facebook.react.bridge.ReadableMap;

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
  /**
   * Set by start and reused by stop, so a test must call start before stop.
   */
  private ServiceController<TravelTrackingService> service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    tracking = Host.module("TravelTrackingModule");
  }

  @After
  public void tearDown() {
    // The service's statics outlive a test: a travel left running is stopped.
    if (TravelTrackingService.isTracking()) stop();
  }

  private ReadableMap start(String travelId) {
    // The module's reply is read before the service exists; the service runs only once
    // startNextService builds it.
    ReadableMap started = settle(p -> tracking.startTracking(travelId, p)).map();
    service = Host.startNextService();
    return started;
  }

  private ReadableMap stop() {
    ReadableMap stopped = settle(tracking::stopTracking).map();
    // The stop intent goes to the same controller, so the running instance unregisters and stops
    // itself.
    Host.deliverNextIntent(service);
    return stopped;
  }

  private ReadableMap recorded(String travelId) {
    return settle(p -> tracking.getRecordedPoints(travelId, p)).map();
  }

  @Test
  public void mainApplicationRegistersBothModules() {
    assertTrue(app instanceof MainApplication);
    // Host.module walks MainApplication's package list, so finding the module shows it is
    // registered there.
    assertTrue(Host.module("LocationModule") instanceof LocationModule);
  }

  @Test
  public void startTrackingStartsTheForegroundServiceThatRecordsFixes() {
    ReadableMap started = start("T1");
    assertEquals("T1", started.getString("travel_id"));
    assertTrue(started.getBoolean("started"));
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    Host.fix(45.0, 7.0, 0);
    // Reads the service's static count directly, bypassing the module.
    assertEquals(1, TravelTrackingService.getRecordedPointCount());
  }

  @Test
  public void blankTravelIdIsRejectedAndStartsNothing() {
    assertEquals("INVALID_ID", settle(p -> tracking.startTracking("  ", p)).code);
    // A blank id is rejected before any service intent is queued.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void stopTrackingResolvesTheTravelAndStopsTheService() {
    start("T2");
    Host.fix(45.0, 7.0, 0);
    Host.fix(45.001, 7.0, 0);
    ReadableMap stopped = stop();
    assertEquals("T2", stopped.getString("travel_id"));
    assertEquals(2, stopped.getInt("points_count"));
    // 0.001° of latitude is about 111 m, so the total is checked as 0.111 km to within 1 m.
    assertEquals(0.111, stopped.getDouble("total_km"), 0.001);
    assertEquals(45.001, stopped.getArray("points").getMap(1).getDouble("latitude"), 0.0);
    // The second fix sits at index 1 with sequence 2.
    assertEquals(2, stopped.getArray("points").getMap(1).getInt("sequence"));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertFalse(TravelTrackingService.isTracking());
  }

  @Test
  public void getActiveTrackingAndIsTrackingActiveFollowTheTravel() {
    assertEquals(false, settle(tracking::isTrackingActive).value);
    start("T3");
    Host.fix(45.0, 7.0, 0);
    ReadableMap active = settle(tracking::getActiveTracking).map();
    assertTrue(active.getBoolean("is_active"));
    assertEquals("T3", active.getString("travel_id"));
    assertEquals(1, active.getInt("points_count"));
    assertEquals(true, settle(tracking::isTrackingActive).value);
    stop();
    // With no travel active, the id reads back as an empty string rather than null.
    assertEquals("", settle(tracking::getActiveTracking).map().getString("travel_id"));
  }

  @Test
  public void kilometresAreSummedBetweenConsecutiveFixes() {
    start("T4");
    Host.fix(45.0, 7.0, 0);
    Host.fix(45.01, 7.0, 0);
    // Going out and back adds both legs, so the total is twice one leg: distance is summed per
    // consecutive pair, not measured from the start.
    Host.fix(45.0, 7.0, 0);
    float[] leg = new float[1];
    Location.distanceBetween(45.0, 7.0, 45.01, 7.0, leg);
    assertEquals(2 * leg[0] / 1000.0, TravelTrackingService.getTotalDistance(), 1e-6);
  }

  @Test
  public void getRecordedPointsReadsWhatStopTrackingReturned() {
    start("T5");
    Host.fix(45.0, 7.0, 0);
    Host.fix(45.002, 7.001, 0);
    ReadableMap stopped = stop();
    ReadableMap read = recorded("T5");
    // Both values must match exactly between the stop reply and the later read of the travel file.
    assertEquals(stopped.getDouble("total_km"), read.getDouble("total_km"), 0.0);
    assertEquals(stopped.getArray("points").toArrayList(), read.getArray("points").toArrayList());
  }

  @Test
  public void clearRecordedPointsDeletesTheTravelFile() {
    start("T6");
    Host.fix(45.0, 7.0, 0);
    stop();
    // The file already exists because recordFix wrote it when the fix arrived, before stop.
    assertTrue(new File(app.getFilesDir(), "travel_points_T6.json").exists());
    assertEquals(true, settle(p -> tracking.clearRecordedPoints("T6", p)).value);
    assertFalse(new File(app.getFilesDir(), "travel_points_T6.json").exists());
  }

  @Test
  public void missingFileOrFieldsReadAsDefaults() throws Exception {
    // With no file, the reply still carries the requested id and an empty points array.
    ReadableMap none = recorded("none");
    assertEquals("none", none.getString("travel_id"));
    assertEquals(0, none.getArray("points").size());

    try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "travel_points_old.json"))) {
      // A hand-written file with no travel_id or total_km, holding one empty point and one point
      // with only a sequence.
      out.write("{\"points\":[{},{\"sequence\":7}]}".getBytes(StandardCharsets.UTF_8));
    }
    ReadableMap old = recorded("old");
    assertEquals(0.0, old.getDouble("total_km"), 0.0);
    ReadableMap first = old.getArray("points").getMap(0);
    // Expected defaults for missing fields: sequence is the index plus one, latitude NaN,
    // timestamp 0, accuracy 10 and total_km 0; a sequence present in the file is kept.
    assertEquals(1, first.getInt("sequence"));
    assertTrue(Double.isNaN(first.getDouble("latitude")));
    assertEquals(0.0, first.getDouble("timestamp"), 0.0);
    assertEquals(10.0, first.getDouble("accuracy"), 0.0);
    assertEquals(7, old.getArray("points").getMap(1).getInt("sequence"));
  }
}
