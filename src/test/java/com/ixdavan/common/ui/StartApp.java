package com.ixdavan.common.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command (not part of the test suite: run with -Dtest=StartApp): starts the
 * stand-in backend and the launcher activity, settles, prints the texts of the visible screen and
 * writes its screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.start();
        System.out.println("Screen: " + app.topFragmentName());
        for (String text : app.texts()) {
            System.out.println("  " + text);
        }
        app.screenshot("target/start-screen.png");
        System.out.println("Screenshot: target/start-screen.png");
    }
}
