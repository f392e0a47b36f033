/*
 * Drives UniStripe's static entry points against a local StripeStandInServer and checks the single
 * line UniStripe sends back, read from UnityPlayer.messages. setUp gives each test a fresh
 * Activity, an empty message list and a new server that the Stripe SDK is pointed at. It also sets
 * UniStripe's private static _stripe field to null, so nothing an earlier test left there carries
 * over.
 */
package com.dralanix.UniStripe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniStripeTest {
    /**
     * This number passes the server's Luhn check, so a token comes back that echoes exp_month 12
     * and exp_year 2030.
     */
    private static final String GOOD_CARD = "{\"number\":\"4242424242424242\",\"expMonth\":12,\"expYear\":2030,\"cvc\":\"123\"}";

    private StripeStandInServer server;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        server = new StripeStandInServer();
        com.stripe.Stripe.overrideApiBase(server.url());
        java.lang.reflect.Field stripe = UniStripe.class.getDeclaredField("_stripe");
        stripe.setAccessible(true);
        stripe.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Creates a token and drives the main looper until Unity gets the answer. */
    public static String createToken(String card, String uuid) throws InterruptedException {
        UniStripe._CreateToken(card, uuid);
        // Each round runs the queued main-looper tasks and then sleeps 10 ms; the loop stops at
        // the first message or after 500 rounds, about 5 s.
        for (int i = 0; i < 500 && UnityPlayer.messages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one message is required, so callers must clear UnityPlayer.messages first; a
        // timeout fails here with 0.
        assertEquals(1, UnityPlayer.messages.size());
        return UnityPlayer.messages.get(0);
    }

    @Test
    public void goodCardGivesTokenToUniStripeManager() throws Exception {
        UniStripe._StripeInit("pk_test_key");
        String message = createToken(GOOD_CARD, "abc-1");

        String prefix = "UniStripeManager.OnTokenCreated(token=";
        assertTrue(message, message.startsWith(prefix) && message.endsWith("&uuid=abc-1)"));
        JSONObject token = new JSONObject(message.substring(prefix.length(), message.length() - "&uuid=abc-1)".length()));
        assertTrue(token.getString("tokenId").startsWith("tok_"));
        // The server's "livemode": false arrives here as the string "0".
        assertEquals("0", token.getString("liveMode"));
        assertTrue(token.getString("created").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        JSONObject card = new JSONObject(token.getString("card"));
        assertEquals("12", card.getString("expMonth"));
        assertEquals("2030", card.getString("expYear"));
    }

    @Test
    public void errorsAreNumberedAndInvalidCardJsonSendsNothing() throws Exception {
        UniStripe._StripeInit("pk_test_key");
        // Luhn never doubles the last digit, so changing it from 2 to 1 lowers a sum that was a
        // multiple of 10 by one. The server then declines with 402 card_error, which UniStripe
        // reports as error=70.
        String declined = createToken(GOOD_CARD.replace("4242424242424242", "4242424242424241"), "u-70");
        assertTrue(declined, declined.startsWith("UniStripeManager.OnTokenCreated(error=70&error_msg="));
        assertTrue(declined, declined.endsWith("&uuid=u-70)"));

        UnityPlayer.messages.clear();
        server.stop();
        // With the server stopped the request cannot connect, and UniStripe reports this as
        // error=40.
        assertTrue(createToken(GOOD_CARD, "u-40").startsWith("UniStripeManager.OnTokenCreated(error=40&"));

        UnityPlayer.messages.clear();
        // Only one idle() runs here, with no wait: expMonth "May" is not a number, and no message
        // is sent.
        UniStripe._CreateToken("{\"number\":\"4242424242424242\",\"expMonth\":\"May\"}", "u-bad");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void emptyKeyIsAnAuthenticationError() throws Exception {
        UniStripe._StripeInit("");
        String message = createToken(GOOD_CARD, "u-key");
        assertTrue(message, message.startsWith("UniStripeManager.OnTokenCreated(error=-1210&"));
        assertTrue(message, message.endsWith("&uuid=u-key)"));
    }
}
