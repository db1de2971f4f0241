/*
 * Holds four public banner counters for loads, load failures, views and destroys, all starting at
 * zero.
 */
package com.ads.sdk.ads.model.trackings.adType;

public class BannerAdUnitTracker
{
	public int loadCount;
	public int loadFailCount;
	public int viewCount;
	public int destroyCount;


	public BannerAdUnitTracker()
	{
		loadCount = 0;
		loadFailCount = 0;
		viewCount = 0;
		destroyCount = 0;
	}
}
