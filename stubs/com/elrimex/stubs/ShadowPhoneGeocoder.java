// Stand-in for the phone's geocoder, a server's work that can't be had here. This Robolectric
// shadow of Geocoder answers getFromLocation with the addresses that the caller registered for
// those coordinates, and none for others.
package com.elrimex.stubs;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class ShadowPhoneGeocoder {

  private static final Map<String, List<Address>> addresses = new ConcurrentHashMap<>();

  public static void register(double latitude, double longitude, Address address) {
    addresses.computeIfAbsent(latitude + "," + longitude, key -> new ArrayList<>()).add(address);
  }

  @Implementation
  protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
    List<Address> found = addresses.getOrDefault(latitude + "," + longitude, new ArrayList<>());
    return new ArrayList<>(found.subList(0, Math.min(maxResults, found.size())));
  }

  @Resetter
  public static void reset() {
    addresses.clear();
  }
}
