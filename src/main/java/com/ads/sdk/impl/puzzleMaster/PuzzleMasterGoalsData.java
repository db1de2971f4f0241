/*
 * Plain holder with public fields for one reward string and three integer values: claim status,
 * target and UI reveal flag.
 */
package com.ads.sdk.impl.puzzleMaster;

class PuzzleMasterGoalsData {
    public String reward;

    public int claimStatus;

    public int target;

    public int uIReveal;
}
