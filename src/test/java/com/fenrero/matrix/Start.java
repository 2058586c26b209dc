/*
 * The app's start here, where Robolectric is the Android host: plays the device, launches
 * MainActivity, lets its first requests answer and prints what the screen shows.
 * Run with: mvn test -Dtest=Start
 */
package com.fenrero.matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Start {
  @Test public void start() throws Exception {
    Device.start();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Device.settle(activity);
    System.out.println("\n--- Screen ---\n" + Device.screen(activity.getWindow().getDecorView()));
    if (Device.dialog() != null) System.out.println("--- Dialog ---\n" + Device.screen(Device.dialog().getWindow().getDecorView()));
  }
}
