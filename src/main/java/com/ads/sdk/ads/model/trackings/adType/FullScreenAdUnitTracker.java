/*
 * Holds five public counters for requests, loads, load failures, views and destroys, all starting
 * at zero, with no bounds or overflow checks.
 */
package com.ads.sdk.ads.model.trackings.adType;

public class FullScreenAdUnitTracker
{
	public int requestCount;
	public int loadCount;
	public int loadFailCount;
	public int viewCount;
	public int destroyCount;


	public FullScreenAdUnitTracker()
	{
		requestCount = 0;
		loadCount = 0;
		loadFailCount = 0;
		viewCount = 0;
		destroyCount = 0;
	}
}
