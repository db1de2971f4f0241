/*
 * Holds fixed string keys for tracking categories and their sub-events, grouped by feature:
 * tracking ids, attribution, feature use, puzzle master goals and rewards, leaderboard lifecycle,
 * experiments, ad caching, shared and admon.
 */
package com.ads.sdk.supplemental.track;

public class TrackConstants
{
    public final static String TrackId = "id_tracking";

    public final static String TrackAdjustAttribution = "adjust_attribution";

    public final static String TrackFeature = "feature";

    public final static String TrackPuzzleMaster = "puzzle_master";
    public final static String TrackPuzzleMasterRewardGrant = "reward_grant";
    public final static String TrackPuzzleMasterGoalsSet = "goals_set";
    public final static String TrackPuzzleMasterGoalComplete = "goal_complete";

    /**
     * Leaderboard sub-event values carry an lb_ prefix, unlike the puzzle master ones above.
     */
    public final static String TrackLeaderboard = "leaderboard";
    public final static String TrackLeaderboardStarted = "lb_started";
    public final static String TrackLeaderboardRefresh = "lb_refresh";
    public final static String TrackLeaderboardEnded = "lb_ended";
    public final static String TrackLeaderboardExpired = "lb_expired";
    public final static String TrackLeaderboardRewardGranted = "lb_reward_granted";

    public final static String TrackExperiment = "experiment";

    public final static String TrackAdCaching = "ad_caching";
    public final static String TrackAdCachingStatus = "ad_caching_status";

    /**
     * Same text as the tag written at the head of each shared record by TrackerShared and
     * createSharedTracking.
     */
    public final static String TrackShared = "shared";
    public final static String TrackAdmon = "admon";
}
