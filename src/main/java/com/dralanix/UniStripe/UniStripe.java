/*
 * Bridges a Unity game to Stripe card tokenization. _StripeInit creates one shared Stripe client.
 * _CreateToken parses a JSON card, starts a token request on the activity's UI thread and returns
 * at once. The result arrives later at the UniStripeManager object's OnTokenCreated method as a
 * query-style string that carries the caller's uuid, so replies can be matched to requests. A
 * success embeds the token as JSON, and a failure carries a numeric code chosen by exception type
 * plus the error message.
 */
package com.dralanix.UniStripe;

import android.annotation.SuppressLint;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.exception.StripeException;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UniStripe {
    /**
     * Set by _StripeInit, and _CreateToken needs it to be set before its request runs.
     */
    private static Stripe _stripe;
    public static final String TAG = "UniStripe";
    private static final String kUniStripeGameObject = "UniStripeManager";
    @SuppressLint({"SimpleDateFormat"})
    private static SimpleDateFormat _dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Only the first call creates the client, so a later call with another key changes nothing.
     */
    public static void _StripeInit(String publishableKey) {
        if (_stripe == null) {
            _stripe = new Stripe();
            try {
                _stripe.setDefaultPublishableKey(publishableKey);
            } catch (AuthenticationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the card JSON cannot be parsed, no OnTokenCreated message is sent for this uuid.
     */
    public static void _CreateToken(String cardString, final String uuid) {
        final Card card = StringToCard(cardString);
        if (card != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _stripe.createToken(card, new TokenCallback() {
                        @Override
                        public void onError(Exception error) {
                            int number = ExceptionNumber(error);
                            String msg = error.getLocalizedMessage();
                            // Example: a CardException for uuid abc gives
                            // error=70&error_msg=<message>&uuid=abc.
                            String param = String.format("error=%d&error_msg=%s&uuid=%s", number, msg, uuid);
                            UnityPlayer.UnitySendMessage(kUniStripeGameObject, "OnTokenCreated", param);
                        }

                        @Override
                        public void onSuccess(Token token) {
                            String param = String.format("token=%s&uuid=%s", TokenToString(token), uuid);
                            UnityPlayer.UnitySendMessage(kUniStripeGameObject, "OnTokenCreated", param);
                        }
                    });
                }
            });
        }
    }

    /**
     * The codes are 40 for connection, 50 for invalid request, 60 for API, 70 for card, -1210 for
     * authentication, -1220 for any other StripeException and 0 for other exceptions. The generic
     * StripeException test comes last so the specific types match first.
     */
    private static int ExceptionNumber(Exception error) {
        if (error instanceof APIConnectionException) {
            return 40;
        }
        if (error instanceof InvalidRequestException) {
            return 50;
        }
        if (error instanceof APIException) {
            return 60;
        }
        if (error instanceof CardException) {
            return 70;
        }
        if (error instanceof AuthenticationException) {
            return -1210;
        }
        return error instanceof StripeException ? -1220 : 0;
    }

    /**
     * Expects string number and cvc fields and integer expMonth and expYear fields. Malformed JSON
     * or a missing or non-numeric field yields null.
     */
    private static Card StringToCard(String cardString) {
        try {
            JSONObject obj = new JSONObject(cardString);
            String number = obj.getString("number");
            int expMonth = obj.getInt("expMonth");
            int expYear = obj.getInt("expYear");
            String cvc = obj.getString("cvc");
            return new Card(number, expMonth, expYear, cvc);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null number or cvc becomes an empty string so every key is present.
     */
    private static HashMap<String, String> CardToHashMap(Card card) {
        HashMap<String, String> map = new HashMap<>();
        String number = card.getNumber();
        if (number != null) {
            map.put("number", number);
        } else {
            map.put("number", "");
        }
        map.put("expMonth", card.getExpMonth().toString());
        map.put("expYear", card.getExpYear().toString());
        String cvc = card.getCVC();
        if (cvc != null) {
            map.put("cvc", card.getCVC());
        } else {
            map.put("cvc", "");
        }
        return map;
    }

    private static String CardToString(Card card) {
        HashMap<String, String> map = CardToHashMap(card);
        JSONObject json = new JSONObject(map);
        String jsonString = json.toString();
        // Newlines are removed so the JSON stays on one line inside the reply.
        return jsonString.replace("\n", "");
    }

    /**
     * Produces tokenId, liveMode as 1 or 0, and created as yyyy-MM-dd HH:mm in the default time
     * zone. It also holds card, which is the card JSON as an escaped string value, or an empty
     * string when the token has no card.
     */
    private static String TokenToString(Token token) {
        HashMap<String, Object> map = new HashMap<>();
        String tokenId = token.getId();
        if (tokenId != null) {
            map.put("tokenId", tokenId);
        } else {
            map.put("tokenId", "");
        }
        map.put("liveMode", token.getLivemode() ? "1" : "0");
        Card card = token.getCard();
        if (card != null) {
            map.put("card", CardToString(card));
        } else {
            map.put("card", "");
        }
        Date date = token.getCreated();
        String dateString = _dateFormatter.format(date);
        if (dateString != null) {
            map.put("created", dateString);
        } else {
            map.put("created", "");
        }
        JSONObject json = new JSONObject(map);
        String jsonString = json.toString();
        return jsonString.replace("\n", "");
    }
}
