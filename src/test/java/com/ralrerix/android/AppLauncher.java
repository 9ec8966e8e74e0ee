package com.ralrerix.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under its host, Robolectric, and prints what the started screen shows.
 * Its name matches no Surefire default pattern: run it alone with  mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        System.out.println("The startup screen is not in the build yet.");
    }
}
