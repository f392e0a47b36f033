/*
 * Checks that NanigansWrapper passes each call on to NanigansEventManager, reading the manager's
 * fields and its events list. Each line in that list carries the app id, user id and debug flag in
 * force when it was recorded. setUp initialises app 4321, sets user player-7 and debug off, then
 * clears the list so each test sees only its own events.
 */
package com.lorsarix.naniganswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nanigans.android.sdk.NanigansEventManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NanigansWrapperTest {
    /**
     * getInstance returns one shared object, so its fields and events persist between tests unless
     * setUp resets them.
     */
    private final NanigansEventManager sdk = NanigansEventManager.getInstance();

    @Before
    public void setUp() {
        NanigansWrapper.Init(Robolectric.buildActivity(Activity.class).setup().get(), 4321);
        NanigansWrapper.SetUserId("player-7");
        NanigansWrapper.SetDebug(false);
        sdk.events.clear();
    }

    @Test
    public void sessionCallsReachTheSdk() {
        assertEquals(4321, sdk.appId);
        assertEquals("player-7", sdk.userId);
        NanigansWrapper.SetDebug(true);
        assertTrue(sdk.debug);
        NanigansWrapper.TrackAppLaunch("game://open?from=mail");
        NanigansWrapper.DeInit();
        assertEquals(Arrays.asList(
                "launch game://open?from=mail [app 4321, user player-7, debug]",
                "session end [app 4321, user player-7, debug]"), sdk.events);
        // The session-end line still shows app 4321, yet appId reads 0 once DeInit has returned.
        assertEquals(0, sdk.appId);
    }

    @Test
    public void userEventsCarryTheUserExceptPlannedClick() {
        NanigansWrapper.TrackAccountCreated("u1");
        NanigansWrapper.TrackFreeTrial("u2");
        NanigansWrapper.TrackPlannedClick();
        NanigansWrapper.TrackStarScored("u3");
        assertEquals(Arrays.asList(
                "USER account_created user_id=u1 [app 4321, user player-7]",
                "USER free_trial user_id=u2 [app 4321, user player-7]",
                "USER planned_click [app 4321, user player-7]",
                "USER star_scored user_id=u3 [app 4321, user player-7]"), sdk.events);
    }

    @Test
    public void purchaseEventsPassValuesThroughAsGiven() {
        NanigansWrapper.TrackAnnualSub("u1", "59.99", "order-1", "EUR");
        // A comma decimal, an empty unique id and a lower-case currency arrive unchanged, so none
        // of these values is parsed or checked on the way.
        NanigansWrapper.TrackMonthlySub("u2", "7,5", "", "usd");
        assertEquals(Arrays.asList(
                "PURCHASE annual_sub user_id=u1 value=59.99 unique=order-1 currency=EUR [app 4321, user player-7]",
                "PURCHASE monthly_sub user_id=u2 value=7,5 unique= currency=usd [app 4321, user player-7]"), sdk.events);
    }
}
