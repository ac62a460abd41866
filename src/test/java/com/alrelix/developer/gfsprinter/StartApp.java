package com.alrelix.developer.gfsprinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does and prints the screen that opens after the splash. Run it with
 * the README's start command; it is no test and `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println(Host.screen(Host.launch()));
    }
}
