/*
 * Flurry ad callback that records when an ad for a space has arrived and, unless told otherwise,
 * displays it at once in the given frame. When showOffer is false the ad is only marked fetched,
 * and displaying it is left to other code. The remaining callbacks only log, and shouldDisplayAd
 * permits every ad.
 */
package com.selvotro.warspear;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

import java.util.concurrent.atomic.AtomicBoolean;

	public class FlurryAdListener 
			implements com.flurry.android.FlurryAdListener 	
	{
		private final static String TAG = "FlurryAdListener";
		
		private Context mContext = null;
		private FrameLayout mFrame = null;
		/**
		 * Set in spaceDidReceiveAd and read by IsFetched. Nothing here resets it to false, so it
		 * stays true after the first ad arrives.
		 */
		private AtomicBoolean fetched = new AtomicBoolean(false);
		/**
		 * A plain boolean that defaults to true, so a received ad is displayed immediately.
		 */
		private boolean showOffer = true;
		
		public FlurryAdListener(Context context, FrameLayout frameLayout)
		{
			mContext = context;
			mFrame = frameLayout;	
		}
		
		public boolean IsFetched()
		{
			return fetched.get();
		}
		
		public void SetShowOfferAfterFetch(boolean value)
		{
			showOffer = value;
		}
		
		@Override
		public void spaceDidReceiveAd(String adSpace) {
			Log.d(TAG, "spaceDidReceiveAd: " + adSpace + " showOffer: " + showOffer);
			fetched.set(true);
			if(showOffer)
			{
				FlurryAds.displayAd(mContext, adSpace, mFrame);
			}
		}

		@Override
		public void onVideoCompleted(String adSpace) {
			Log.d(TAG, "onVideoCompleted: " + adSpace);
		}
		
		@Override
		public void onAdOpened(String adSpace) {
			Log.d(TAG, "onAdOpened: " + adSpace);
		}

		@Override
		public void onAdClicked(String adSpace) {
			Log.d(TAG, "onAdClicked: " + adSpace);
		}

		@Override
		public void spaceDidFailToReceiveAd(String adSpace) {
			Log.e(TAG, "spaceDidFailToReceiveAd: " + adSpace);
		}

		@Override
		public void onRenderFailed(String adSpace) {
			Log.e(TAG, "onRenderFailed: " + adSpace);
		}

		@Override
		public void onApplicationExit(String adSpace) {
			Log.d(TAG, "onApplicationExit: " + adSpace);
		}
		
		@Override
		public void onAdClosed(String adSpace) {
			Log.d(TAG, "onAdClosed: " + adSpace);
		}

		@Override
		public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
			Log.d(TAG, "shouldDisplayAd: " + adSpace + ", type: " + adType.name());
			return true;
		}

		@Override
		public void onRendered(String adSpace) {
			Log.d(TAG, "onRendered: " + adSpace);
		}
	}
