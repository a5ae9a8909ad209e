/*
 * Takes the activity through its whole life, from setup to destroy, with no assertions, printing
 * every log line to standard out.
 */
package com.jalneno.splishisplashi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The game's start: its life under Robolectric, printing the log. */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(SplishiSplashiActivity.class).setup().pause().stop().destroy();
    }
}
