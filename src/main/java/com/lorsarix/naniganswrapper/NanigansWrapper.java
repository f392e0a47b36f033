/*
 * A thin static facade over the Nanigans SDK's event-manager singleton. Init hands it the context
 * and numeric app id, DeInit forwards onDestroy, SetUserId and SetDebug configure it, and each
 * Track method sends one named event. User events attach the user id under user_id. Purchase
 * events also attach value, unique and currency.
 */
package com.lorsarix.naniganswrapper;

import android.content.Context;

import com.nanigans.android.sdk.NanigansEventManager;
import com.nanigans.android.sdk.NanigansEventParameter;

public class NanigansWrapper
{

	/**
	 * Parameter names shared by the tracking methods below.
	 */
	private static String userKey = "user_id";
	private static String valueKey = "value";
	private static String uniqueKey = "unique";
	private static String currencyKey = "currency";

	public static void Init(Context context, int app)
	{
		NanigansEventManager.getInstance().onActivityCreate(context, app);
	}

	public static void DeInit()
	{
		NanigansEventManager.getInstance().onDestroy();
	}

	public static void SetUserId(String user)
	{
		NanigansEventManager.getInstance().setUserId(user);
	}

	public static void SetDebug(boolean debug)
	{
		NanigansEventManager.getInstance().setDebug(debug);
	}

	public static void TrackAppLaunch(String url)
	{
		NanigansEventManager.getInstance().trackAppLaunch(url);
	}

	public static void TrackAccountCreated(String user)
	{
		// Sent as a USER-type event named account_created, with the user id as its only parameter.
		NanigansEventManager.getInstance().trackNanigansEvent(NanigansEventManager.TYPE.USER, "account_created", 
			  new NanigansEventParameter(userKey, user));
	}

	public static void TrackFreeTrial(String user)
	{
		NanigansEventManager.getInstance().trackNanigansEvent(NanigansEventManager.TYPE.USER, "free_trial", 
			  new NanigansEventParameter(userKey, user));
	}

	public static void TrackPlannedClick()
	{
		// The only event sent without parameters.
		NanigansEventManager.getInstance().trackNanigansEvent(NanigansEventManager.TYPE.USER, "planned_click");
	}

	public static void TrackStarScored(String user)
	{
		NanigansEventManager.getInstance().trackNanigansEvent(NanigansEventManager.TYPE.USER, "star_scored", 
			  new NanigansEventParameter(userKey, user));
	}

	public static void TrackAnnualSub(String user, String value, String unique, String currency)
	{
		// Sent as a PURCHASE-type event. The value is passed on as the string given, so any
		// formatting of the amount is up to the caller.
		NanigansEventManager.getInstance().trackNanigansEvent(NanigansEventManager.TYPE.PURCHASE, "annual_sub", 
			  new NanigansEventParameter(userKey, user), 
			  new NanigansEventParameter(valueKey, value), 
			  new NanigansEventParameter(uniqueKey, unique), 
			  new NanigansEventParameter(currencyKey, currency));
	}

	/**
	 * Same four parameters as TrackAnnualSub, under the event name monthly_sub.
	 */
	public static void TrackMonthlySub(String user, String value, String unique, String currency)
	{
		NanigansEventManager.getInstance().trackNanigansEvent(NanigansEventManager.TYPE.PURCHASE, "monthly_sub", 
			  new NanigansEventParameter(userKey, user), 
			  new NanigansEventParameter(valueKey, value), 
			  new NanigansEventParameter(uniqueKey, unique), 
			  new NanigansEventParameter(currencyKey, currency));
	}
}
