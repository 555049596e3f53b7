/*
 * These tests check the launch path and the main activity's tabs. start() lands on MainActivity
 * with home content visible, and each tab index gives its fragment type and moves the ViewPager to
 * it. A welcome screen built after the first run goes straight to MainActivity. checkLoginAndLevel
 * sends an anonymous user to login and passes once a user is logged in.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityLoginV2;
import com.dramerix.manywine.ui.ActivityWelcome;
import com.dramerix.manywine.ui.FragmentCartGroup;
import com.dramerix.manywine.ui.FragmentCategory;
import com.dramerix.manywine.ui.FragmentHome;
import com.dramerix.manywine.ui.FragmentMe;
import com.dramerix.manywine.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherGoesThroughGuideToMainActivityAndEachTabOpensItsFragment() {
        MainActivity main = start();
        assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains("进口红酒"));
        assertTrue(tab(main, 1) instanceof FragmentCategory);
        // Selecting a tab also moves the pager to the same index.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(tab(main, 2) instanceof FragmentCartGroup);
        assertTrue(tab(main, 3) instanceof FragmentMe);
        assertTrue(tab(main, 0) instanceof FragmentHome);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void guideIsShownOnlyOnTheFirstRun() {
        start();
        // The welcome screen is built after start(), so it should lead straight to MainActivity.
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        assertSame(MainActivity.class, AppDriver.follow(welcome, MainActivity.class).getClass());
    }

    @Test
    public void checkLoginAndLevelSendsAnAnonymousUserToLogin() {
        MainActivity main = start();
        // Returns false and starts the login screen when nobody is logged in.
        assertFalse(main.checkLoginAndLevel(true));
        Intent next = AppDriver.nextIntent(main);
        assertEquals(ActivityLoginV2.class.getName(), next.getComponent().getClassName());
        login(BUYER);
        // The same call passes after the BUYER login.
        assertTrue(main.checkLoginAndLevel(true));
    }
}
