package com.elrimex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays React Native's and the phone's part for the tests and HostExample: modules come from
 * MainApplication's package list, services start from the intents the app sent.
 */
final class Host {

  private Host() {}

  /** The module that React Native would hand the app's JavaScript under this name. */
  @SuppressWarnings("unchecked")
  static <T extends NativeModule> T module(String name) {
    Application app = RuntimeEnvironment.getApplication();
    ReactApplicationContext context = new ReactApplicationContext(app);
    for (ReactPackage reactPackage : ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getPackages()) {
      // React Native asks TurboReactPackages for modules by name, not through createNativeModules.
      if (reactPackage instanceof TurboReactPackage) continue;
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        if (module.getName().equals(name)) return (T) module;
      }
    }
    throw new AssertionError("No native module " + name);
  }

  /** Calls a module's method with a new promise, as the bridge would. */
  static Settled settle(Consumer<Settled> call) {
    Settled settled = new Settled();
    call.accept(settled);
    return settled;
  }

  /** The phone starting the service from the next intent that the app sent. */
  static ServiceController<TravelTrackingService> startNextService() {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    return Robolectric.buildService(TravelTrackingService.class, intent).create().startCommand(0, 1);
  }

  /** The phone delivering the next intent that the app sent to a running service. */
  static void deliverNextIntent(ServiceController<TravelTrackingService> service) {
    service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
  }

  /** A GPS fix, taken ageMillis ago, from the phone's location manager. */
  static Location fix(double latitude, double longitude, long ageMillis) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(5f);
    location.setTime(System.currentTimeMillis() - ageMillis);
    shadowOf(locationManager()).simulateLocation(location);
    shadowOf(Looper.getMainLooper()).idle();
    return location;
  }

  static LocationManager locationManager() {
    return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
  }

  /** A promise that records what it was settled with, as the bridge would hand it to JavaScript. */
  static final class Settled extends PromiseImpl {
    volatile boolean settled;
    volatile Object value;
    volatile String code;
    volatile String message;

    Settled() {
      super(null, null);
    }

    @Override
    public void resolve(Object value) {
      this.value = value;
      settled = true;
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
      this.code = code;
      this.message = message;
      settled = true;
    }

    ReadableMap map() {
      return (ReadableMap) value;
    }

    /** Waits for a promise settled on another thread. */
    Settled await() throws InterruptedException {
      for (int i = 0; i < 500 && !settled; i++) Thread.sleep(10);
      return this;
    }

    @Override
    public String toString() {
      return code != null ? "rejected " + code + ": " + message : "resolved " + value;
    }
  }
}
