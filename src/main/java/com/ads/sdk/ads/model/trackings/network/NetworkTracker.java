/*
 * Groups twelve public counters into three sets of four, prefixed bn, it and rv, each set counting
 * loads, views, view failures and destroys.
 */
package com.ads.sdk.ads.model.trackings.network;

public class NetworkTracker
{
	public int bnLoadCount;
	public int bnViewCount;
	public int bnViewFailCount;
	public int bnDestroyCount;


	public int itLoadCount;
	public int itViewCount;
	public int itViewFailCount;
	public int itDestroyCount;


	public int rvLoadCount;
	public int rvViewCount;
	public int rvViewFailCount;
	public int rvDestroyCount;


	/**
	 * Explicit zeroing restates Java's int defaults, so a new instance reads all zeros either way.
	 */
	public NetworkTracker()
	{
		bnLoadCount = 0;
		bnViewCount = 0;
		bnViewFailCount = 0;
		bnDestroyCount = 0;


		itLoadCount = 0;
		itViewCount = 0;
		itViewFailCount = 0;
		itDestroyCount = 0;


		rvLoadCount = 0;
		rvViewCount = 0;
		rvViewFailCount = 0;
		rvDestroyCount = 0;
	}
}
