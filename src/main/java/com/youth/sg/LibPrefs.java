/*
 * Static helpers over four SharedPreferences files ("apprater", "ad", "profile", "app"): opening
 * the store page, a random draw, gating a rate prompt and an interstitial, periodic refresh and
 * memory-clear checks, and remembering the selected tab. Times are stored in milliseconds, and
 * elapsed time uses integer division, so partial hours or days round down. disableRater and
 * canShowAppRater share the "apprater" file; canShowInterstitial reads the timestamp that
 * setLastInterstitial writes.
 */
package com.youth.sg;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.Random;

public class LibPrefs {
    public static void launchMarket(Context cx) {
        // If no installed app handles the market: URI, startActivity throws and a toast is shown
        // instead.
        Uri uri = Uri.parse("market://details?id=" + cx.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
        	cx.startActivity(goToMarket);   
        } catch (ActivityNotFoundException e) {
    		Toast.makeText(cx, "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }
    
	/**
	 * True with chance 1 in chance: 1 always gives true, 4 gives about 25%; Random.nextInt throws
	 * IllegalArgumentException for 0 or less.
	 */
	public static boolean getRandomBoolean(int chance) {
		Random rand = new Random();
		int myrand = rand.nextInt(chance);
		Log.i("Random Int: ", Integer.toString(myrand));
		return myrand == 0;
	}
    
    public static void disableRater(Context mContext) {
    	SharedPreferences.Editor editor =
    			mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();
    	// Once set, canShowAppRater returns false whatever the counts are.
    	editor.putBoolean("dontshowagain", true);
    	editor.commit();
    }
    
    public static boolean canShowInterstitial(Context mContext, int hoursUntil) {
    	boolean result = false;
    	SharedPreferences prefs =
    			mContext.getSharedPreferences("ad", Context.MODE_PRIVATE);
    	Long last_interstitial_show = prefs.getLong("last_interstitial_show", 0);
		boolean firstTime = false;
    	// With no stored time the method returns true but stores nothing; only setLastInterstitial
    	// records a show.
    	if (last_interstitial_show == 0) { // set the date
    		firstTime = true;
    		last_interstitial_show =  System.currentTimeMillis();
    	}
		Long hours_count =
    			(System.currentTimeMillis() - last_interstitial_show)
    			/ (60*60*1000);
    	// With hoursUntil 6, a show 5 h 59 m ago gives 5 and false; 6 h 10 m ago gives 6 and true.
    	if (hours_count >= hoursUntil || firstTime) result = true;
    	return result;
    }
    
    public static void setLastInterstitial(Context mContext) {
    	SharedPreferences prefs =
    			mContext.getSharedPreferences("ad", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("last_interstitial_show", System.currentTimeMillis());
    	editor.commit();
    }
    
    public static boolean canShowAppRater(Context mContext, int DaysUntil, int LaunchUntil) {
    	SharedPreferences prefs =
    			mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    	boolean dontshowagain = prefs.getBoolean("dontshowagain", false);
    	SharedPreferences.Editor editor = prefs.edit();
		
    	// launch count
    	Long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		
		 // date firstlaunch e.g. installation date
    	Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    	if (date_firstLaunch == 0) {
    		date_firstLaunch =  System.currentTimeMillis();
    		editor.putLong("date_firstlaunch", date_firstLaunch);
    	}
		Long days_count =
    			(System.currentTimeMillis() - date_firstLaunch) / (24*60*60*1000);
		
    	editor.commit();
    	// All comparisons are strict: with LaunchUntil 3 the fourth call passes the count, and
    	// with DaysUntil 3 the first launch must be 4 whole days ago.
    	return ((!dontshowagain) && (launch_count > LaunchUntil)) && (days_count > DaysUntil);
    }
    
    public static boolean needRefresh(Context mContext, int DaysUntil) {
    	boolean result = false;
    	SharedPreferences prefs =
    			mContext.getSharedPreferences("profile", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
		
    	Long date_last_refresh = prefs.getLong("date_last_refresh", 0);
    	// The first call starts the clock at now, so it returns false.
    	if (date_last_refresh == 0) {
    		date_last_refresh =  System.currentTimeMillis();
    		editor.putLong("date_last_refresh", date_last_refresh);
    		editor.commit();
    	}
		Long days_count =
    			(System.currentTimeMillis() - date_last_refresh) / (24*60*60*1000);
		// With DaysUntil 7, day 7 gives false and day 8 gives true; a true result resets the clock
		// to now.
		if (days_count > DaysUntil) {
			editor.putLong("date_last_refresh", System.currentTimeMillis());
    		editor.commit();
    		result = true;
		};
    	return result;
    }
    
    /**
     * Works like needRefresh but keeps its own date_last_cleared key, so the two timers run
     * independently.
     */
    public static boolean needClearMemory(Context mContext, int DaysUntil) {
    	boolean result = false;
    	SharedPreferences prefs =
    			mContext.getSharedPreferences("profile", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
		
    	Long date_last_cleared = prefs.getLong("date_last_cleared", 0);
    	if (date_last_cleared == 0) {
    		date_last_cleared =  System.currentTimeMillis();
    		editor.putLong("date_last_cleared", date_last_cleared);
    		editor.commit();
    	}
		Long days_count =
    			(System.currentTimeMillis() - date_last_cleared) / (24*60*60*1000);
		if (days_count > DaysUntil) {
			editor.putLong("date_last_cleared", System.currentTimeMillis());
    		editor.commit();
    		result = true;
		};
    	return result;
    }
    
    public static void setSelectedTab(Context mContext, int SelectedTab) {
    	SharedPreferences prefs = mContext.getSharedPreferences("app", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
		
    	editor.putInt("tab_selected", SelectedTab);
		editor.commit();
    }
    
    public static int getSelectedTab(Context mContext) {
    	SharedPreferences myprefs = mContext.getSharedPreferences("app", Context.MODE_PRIVATE);
		// Returns tab 0 when none has been stored yet.
		return myprefs.getInt("tab_selected", 0);
    }
}
