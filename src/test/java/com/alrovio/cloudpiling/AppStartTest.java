package com.alrovio.cloudpiling;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

/** The start: the app launched as its host would, against the server replacement; prints the screen. */
public class AppStartTest extends AppTest {

    @Test
    public void showsTheLoginScreen() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        idle();
        String screen = texts(first.getWindow().getDecorView());
        System.out.println("---- " + CPApplication.API_BASE_URL + " ----\n" + screen + "--------");
        assertTrue(screen, screen.contains("登录"));
    }
}
