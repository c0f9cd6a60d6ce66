/*
 * Launches MainActivity under Robolectric through TestSupport and prints the text of its first
 * screen to standard output, asserting nothing.
 */
package com.sellalor.wekuaichatnative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Not a test: starts the stand-in and MainActivity under Robolectric, and prints the first screen. */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends TestSupport {
    @Test
    public void showFirstScreen() {
        System.out.println("---- MainActivity, first screen ----\n" + screen(launch()));
    }
}
