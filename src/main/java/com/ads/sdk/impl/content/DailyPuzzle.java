/*
 * Lazily created singleton, built under double-checked locking, that returns the daily puzzle text
 * from the common client. That client's class is written fully qualified because this class shares
 * its simple name.
 */
package com.ads.sdk.impl.content;

public class DailyPuzzle
{
    private DailyPuzzle() {}

    private static volatile DailyPuzzle dailyPuzzleObj = null;

    public static DailyPuzzle getInstance()
    {
        if (dailyPuzzleObj == null)
        {
            synchronized (DailyPuzzle.class)
            {
                if (dailyPuzzleObj == null)
                {
                    dailyPuzzleObj = new DailyPuzzle();
                }
            }
        }
        return dailyPuzzleObj;
    }

    /**
     * useUTC is passed on unchanged.
     */
    public String getDailyPuzzleData(boolean useUTC)
    {
        return com.mirevik.common.client.content.dailyPuzzle.DailyPuzzle.INSTANCE.getDailyPuzzle(useUTC);
    }
}
