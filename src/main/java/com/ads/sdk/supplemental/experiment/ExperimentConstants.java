package com.ads.sdk.supplemental.experiment;

/**
 * Gathers the variant indices, the supported experiment names and the code version tied to each
 * experiment. getCodeVersion looks up an experiment's version by its name string and returns "-1"
 * for any name it does not list.
 */
public class ExperimentConstants {

    // Experiment constants - start

    // Experiment variants
    public static final int ExpVarControl = 0;
    /**
     * Numbered variants follow control, which is 0, so a variant's constant equals its number.
     */
    public static final int ExpVarVar1 = 1;
    public  static final int ExpVarVar2 = 2;
    public  static final int ExpVarVar3 = 3;

    // Supported experiment names
    public static final String ExpLeaderboard = "leaderboard";
    public static final String ExpBigBreakAds = "big_break_ad";
    public static final String ExpPuzzleMaster = "puzzle_master";
    public static final String ExpAdCaching = "ad_caching";
    public static final String ExpBannerCaching = "bn_caching";

    // Code versions for the experiments
    public static final String CodeVersionBigBreakAds = "1";
    /**
     * Leaderboard is the only experiment whose code version is above "1".
     */
    public static final String CodeVersionLeaderboard = "5";
    public static final String CodeVersionPuzzleMaster = "1";
    public static final String CodeVersionAdCaching = "1";
    public static final String CodeVersionBannerCaching = "1";

    // Experiment constants - end

    public static String getCodeVersion(String experimentName) {
        // A switch on a String compares with equals and is case-sensitive, so "Leaderboard" falls
        // to the default. A null name throws NullPointerException.
        switch (experimentName) {
            case ExpLeaderboard:
                return CodeVersionLeaderboard;
            case ExpBigBreakAds:
                return CodeVersionBigBreakAds;
            case ExpPuzzleMaster:
                return CodeVersionPuzzleMaster;
            case ExpAdCaching:
                return CodeVersionAdCaching;
            case ExpBannerCaching:
                return CodeVersionBannerCaching;
            default:
                // "-1" marks a name that is not supported, and it is different from every real
                // code version listed above.
                return "-1";
        }
    }
}
