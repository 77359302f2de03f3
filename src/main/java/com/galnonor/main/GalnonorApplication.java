/*
 * Hands out Google Analytics trackers, creating each one lazily on first request and caching it
 * per TrackerName for as long as the application object lives.
 */
package com.galnonor.main;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GalnonorApplication extends Application {

	/* The app's Google Analytics property */
	private static final String PROPERTY_ID = "UA-00000000-1";

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so two threads asking at once share one tracker instead of both creating and
	 * storing one.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(
					PROPERTY_ID);
			mTrackers.put(trackerId, tracker);
		}
		return mTrackers.get(trackerId);
	}
}
