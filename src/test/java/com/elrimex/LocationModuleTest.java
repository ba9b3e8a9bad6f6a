/*
 * Tests LocationModule the way JavaScript reaches it: each call gets a Host.Settled promise, and
 * the test checks what that promise settled with. Phone state is set before each call. Permissions
 * come through the shadow application, fixes through Host.fix, switches and providers through the
 * location manager shadow, and addresses through ShadowPhoneGeocoder. The getCurrentPosition tests
 * also drive the main looper, both to deliver live fixes and to reach the timeout.
 */
package com.elrimex;

import static com.elrimex.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.elrimex.stubs.ShadowPhoneGeocoder;
import com.facebook.react.bridge.ReadableMap;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationModuleTest {

  private Application app;
  private LocationModule location;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // A new module for each test, looked up by name in the app's package list as React Native
    // would.
    location = Host.module("LocationModule");
  }

  /** getCurrentPosition, with the main looper run up to its live request. */
  private Host.Settled position() {
    Host.Settled settled = settle(location::getCurrentPosition);
    shadowOf(Looper.getMainLooper()).idle();
    return settled;
  }

  private void grantFine() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private Object address(double latitude, double longitude) throws InterruptedException {
    // await lets a lookup that settles off the calling thread finish before value is read.
    return settle(p -> location.getAddressFromCoordinates(latitude, longitude, p)).await().value;
  }

  /**
   * Builds an address with no address line, so any text must come from these four parts; a null
   * argument leaves that part unset.
   */
  private static Address parts(String subLocality, String locality, String subAdminArea, String adminArea) {
    Address address = new Address(Locale.US);
    address.setSubLocality(subLocality);
    address.setLocality(locality);
    address.setSubAdminArea(subAdminArea);
    address.setAdminArea(adminArea);
    return address;
  }

  @Test
  public void getCurrentPositionResolvesTheFirstLiveFix() {
    grantFine();
    Host.Settled settled = position();
    // With fine permission and no known fix, the promise stays pending until a live fix arrives.
    assertFalse(settled.settled);
    // Host.fix sets accuracy 5 and idles the looper, which delivers the fix; the expected
    // timestamp is the fix's own time, compared as a double.
    long time = Host.fix(45.5, 7.25, 0).getTime();
    ReadableMap fix = settled.map();
    assertEquals(45.5, fix.getDouble("latitude"), 0.0);
    assertEquals(7.25, fix.getDouble("longitude"), 0.0);
    assertEquals(5.0, fix.getDouble("accuracy"), 0.0);
    assertEquals(time, fix.getDouble("timestamp"), 0.0);
  }

  @Test
  public void getCurrentPositionRejectsWithoutPermissionOrProvider() {
    assertEquals("PERMISSION_DENIED", position().code);
    // Coarse permission alone passes the permission check here, so the rejection that follows
    // comes from both GPS and network being off.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf(Host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(Host.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    assertEquals("PROVIDER_DISABLED", position().code);
  }

  @Test
  public void getCurrentPositionUsesACachedFixUnder30Seconds() {
    grantFine();
    // A fix 12 s old is inside the 30 s limit, so the promise resolves at once without running the
    // looper.
    Host.fix(1.0, 2.0, 12_000);
    assertEquals(1.0, settle(location::getCurrentPosition).map().getDouble("latitude"), 0.0);
  }

  @Test
  public void getCurrentPositionTimesOutToTheStaleFixOrRejects() {
    grantFine();
    // With no fix at all, the promise rejects with TIMEOUT after 10 s of looper time.
    Host.Settled none = position();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals("TIMEOUT", none.code);

    // A 45 s old fix is too old to return at once but serves as the fallback: 9 999 ms leaves the
    // promise pending, and one more millisecond resolves it with this fix.
    Host.fix(3.0, 4.0, 45_000);
    Host.Settled stale = position();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_999));
    assertFalse(stale.settled);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(3.0, stale.map().getDouble("latitude"), 0.0);
  }

  @Test
  public void isLocationEnabledFollowsTheSwitch() {
    // Robolectric's location manager starts with location on, so the first call resolves true.
    assertEquals(true, settle(location::isLocationEnabled).value);
    shadowOf(Host.locationManager()).setLocationEnabled(false);
    assertEquals(false, settle(location::isLocationEnabled).value);
  }

  @Test
  public void checkLocationPermissionWantsFineLocation() {
    assertEquals(false, settle(location::checkLocationPermission).value);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Grants accumulate, so fine permission below is added on top of coarse; only then does the
    // result turn true.
    assertEquals(false, settle(location::checkLocationPermission).value);
    grantFine();
    assertEquals(true, settle(location::checkLocationPermission).value);
  }

  @Test
  public void openSettingsScreensStartTheirActivities() {
    // By default Robolectric records started activities without resolving them, so both screens
    // succeed and their intents are read back in call order.
    assertEquals(true, settle(location::openLocationSettings).value);
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    assertEquals(true, settle(location::openAppSettings).value);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    // The app-details intent carries a package URI built from the app's own package name.
    assertEquals("package:com.elrimex", intent.getDataString());
  }

  @Test
  public void openSettingsFallsBackOrRejectsWhenAScreenIsMissing() {
    // With checkActivities(true), startActivity throws when no activity resolves the intent, so
    // both screens reject with SETTINGS_ERROR.
    shadowOf(app).checkActivities(true);
    assertEquals("SETTINGS_ERROR", settle(location::openAppSettings).code);
    assertEquals("SETTINGS_ERROR", settle(location::openLocationSettings).code);

    ResolveInfo settings = new ResolveInfo();
    settings.activityInfo = new ActivityInfo();
    settings.activityInfo.packageName = "com.android.settings";
    settings.activityInfo.name = "Settings";
    // Once only the general settings screen resolves, openLocationSettings falls back to it
    // instead of rejecting.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
    assertEquals(true, settle(location::openLocationSettings).value);
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void getAddressFromCoordinatesResolvesTheAddressLine() throws Exception {
    Address address = new Address(Locale.US);
    // Spaces around the address line are expected to be trimmed from the result.
    address.setAddressLine(0, " Via Roma 1, Torino ");
    ShadowPhoneGeocoder.register(45.07, 7.68, address);
    assertEquals("Via Roma 1, Torino", address(45.07, 7.68));
  }

  @Test
  public void getAddressFromCoordinatesBuildsFromPartsOrResolvesEmpty() throws Exception {
    // Each address is keyed by its exact coordinates; nothing is registered for 9,9.
    ShadowPhoneGeocoder.register(1, 1, parts("Centro", "Torino", "TO", "Piemonte"));
    ShadowPhoneGeocoder.register(2, 2, parts(null, null, "TO", "Piemonte"));
    ShadowPhoneGeocoder.register(3, 3, parts(null, "Torino", null, null));
    ShadowPhoneGeocoder.register(0, 0, parts(null, "Null Island", null, null));
    // In these cases the expected text joins the non-null parts with ", ". Sub-admin area appears
    // only when locality is missing: a null locality gives "TO, Piemonte", while a present one
    // leaves "TO" out.
    assertEquals("Centro, Torino, Piemonte", address(1, 1));
    assertEquals("TO, Piemonte", address(2, 2));
    assertEquals("Torino", address(3, 3));
    // A registered address at 0,0 still resolves empty, as does 9,9 with no address at all.
    assertEquals("", address(0, 0));
    assertEquals("", address(9, 9));
  }
}
