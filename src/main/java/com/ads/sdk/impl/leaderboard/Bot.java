/*
 * Plain mutable record for one leaderboard bot. The constructor sets every number to zero and
 * gives it an empty time and score list. Fields are protected, so classes in this package read and
 * write them directly.
 */
package com.ads.sdk.impl.leaderboard;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

class Bot {
  protected int botId;
  protected int progress;
  protected double engagementId;
  protected double goalMultiplier;
  protected int activeHours;
  protected int actionsTotal;
  protected List<Pair<Integer, Integer>> relativeTimeAndScore;
  protected int deltaProgress;
  public Bot(int botId)
  {
    this.botId = botId;
    this.progress = 0;
    this.engagementId = 0;
    this.goalMultiplier = 0;
    this.activeHours = 0;
    this.actionsTotal = 0;
    this.relativeTimeAndScore = new ArrayList<>();
    this.deltaProgress = 0;
  }
}
