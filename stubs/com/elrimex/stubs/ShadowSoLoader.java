// Stand-in for SoLoader, which loads React Native's native libraries: none can load on a JVM.
// This Robolectric shadow makes init and loadLibrary do nothing.
package com.elrimex.stubs;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

  @Implementation
  public static void init(Context context, boolean nativeExopackage) {
  }

  @Implementation
  public static boolean loadLibrary(String shortName) {
    return true;
  }
}
