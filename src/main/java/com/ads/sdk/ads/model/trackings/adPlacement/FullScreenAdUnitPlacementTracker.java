/*
 * Plain holder of two public view counters that start at zero; it has no methods that change them.
 */
package com.ads.sdk.ads.model.trackings.adPlacement;

public class FullScreenAdUnitPlacementTracker
{
	public int itPlacementViewCount;
	public int rvPlacementViewCount;


	public FullScreenAdUnitPlacementTracker()
	{
		itPlacementViewCount = 0;
		rvPlacementViewCount = 0;
	}
}
