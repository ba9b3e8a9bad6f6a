/*
 * Application entry point that owns one ReactNativeHost for the process. That host lists the
 * packages to load: React Native's core MainReactPackage, then ElrimexPackage with the app's own
 * modules. onCreate initializes SoLoader first, then hands the host's instance manager to the
 * Flipper hook.
 */
package com.elrimex;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // This build has no BuildConfig, so developer support stays off.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // MainReactPackage supplies React Native's built-in modules; ElrimexPackage adds
      // LocationModule and TravelTrackingModule.
      return Arrays.<ReactPackage>asList(new MainReactPackage(), new ElrimexPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, false);
    // Calling getReactInstanceManager here makes the host build its instance manager during
    // startup rather than on first use.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
