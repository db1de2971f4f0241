/*
 * Declares the callbacks through which the SDK pushes results to the game: init completion with an
 * ad-logic string, main-content status, leaderboard and puzzle-master state, Firebase events and
 * tracking fractions. Leaderboard callbacks identify the board by an int GID and pass times as
 * long timestamps. Rewards, ranks, scores and level data travel as strings.
 */
package com.ads.sdk.supplemental;

// callbacks implemented by the game to receive SDK results

public interface GameCallbacks {

    public void onMireVikSDKInitialized(String adLogic);

    public void sendMainContentVariantUserStatus(boolean isVariantUser);
    public void sendMainContentLevelAsString(String levelJsonString);

    public void sendLeaderboardReadyToStartStatus(int GID, long startTS);
    public void sendLeaderboardRunningStatus(int GID, long endTS, String rank, String score, boolean isRewardClaimed, boolean isLeaderboardExpired);
    public void sendLeaderboardExpiryStatus(int GID, boolean isRewardClaimed, String rewards);
    public void sendLeaderboardEndStatus(int GID, String rank, String score, boolean isRewardClaimed, boolean isNoInternet, boolean isLeaderboardExpired, String rewards);
    public void sendLeaderboardVariantUserStatus();
    public void askToStartLeaderboard(int GID);

    public void sendPuzzleMasterData(long countdownStartTS, boolean isFavouriteItemIAPClaimed, int requiredFavouriteItems, int podiumSlotCount, int topPodiumRewardsSlotCount, String podiumRewards);
    public void sendPuzzleMasterExpiryRewards(String rewards);
    public void sendPuzzleMasterAutoTrigger();

    public void sendFirebaseEvent(String eventName, double eventValue);

    public void onGameTrackingFractionsReceived(String jsonTrackingFractions);
}
