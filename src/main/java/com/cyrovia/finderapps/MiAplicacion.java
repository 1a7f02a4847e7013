/*
 * Application subclass that keeps the app's analytics trackers in a map keyed by TrackerName.
 */
package com.cyrovia.finderapps;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MiAplicacion extends Application {
	
	// Enum used to identify the tracker that needs to be used for tracking.
	public enum TrackerName {
	    APP_TRACKER,
	    GLOBAL_TRACKER,
	    ECOMMERCE_TRACKER,
	}
	
	 HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
   
	 /**
	  * Builds a new tracker from the global_tracker config on every call and replaces the
	  * APP_TRACKER entry; the other keys are never filled.
	  */
	 synchronized Tracker getTracker() {
		   Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		   mTrackers.put(TrackerName.APP_TRACKER, t);
		   
		   return mTrackers.get(TrackerName.APP_TRACKER);
		 }
}
