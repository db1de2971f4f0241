/*
 * Holds the shared experiment names, the control and variant ids 0 to 9, and the code version each
 * experiment is tied to, which getCodeVersion looks up by name.
 */
package com.mirevik.common.supplemental.experiment

object ExperimentConstants {

    /* Common experiment names */
    const val EXP_PUZZLE_MASTER = "puzzle_master"
    const val EXP_DAILY_PUZZLE = "daily_puzzle"
    const val EXP_ADS_AB_INFRA_IT = "ads_ab_infra_it"
    const val EXP_ADS_AB_INFRA_BN = "ads_ab_infra_bn"
    const val EXP_ADS_AB_INFRA_RV = "ads_ab_infra_rv"
    const val EXP_FORCE_CLOSE_ADS = "force_close_ads"
    const val EXP_MAIN_CONTENT_INFRA = "main_content"

    /* Code versions to which the experiment was tied */
    private const val CODE_VERSION_PUZZLE_MASTER = "1"
    private const val CODE_VERSION_FORCE_CLOSE_ADS = "1"
    private const val CODE_VERSION_MAIN_CONTENT_INFRA = "2"

    /* Common control group id */
    const val EXP_VAR_CONTROL = 0

    /* Common variant ids */
    const val EXP_VAR_1 = 1
    const val EXP_VAR_2 = 2
    const val EXP_VAR_3 = 3
    const val EXP_VAR_4 = 4
    const val EXP_VAR_5 = 5
    const val EXP_VAR_6 = 6
    const val EXP_VAR_7 = 7
    const val EXP_VAR_8 = 8
    const val EXP_VAR_9 = 9

    /**
     * Only puzzle_master, force_close_ads and main_content have a code version; any other name,
     * null included, gets "-1". For example, "main_content" returns "2", while "daily_puzzle"
     * returns "-1".
     */
    fun getCodeVersion(expName: String?): String {
        return when (expName) {
            EXP_PUZZLE_MASTER -> CODE_VERSION_PUZZLE_MASTER
            EXP_FORCE_CLOSE_ADS -> CODE_VERSION_FORCE_CLOSE_ADS
            EXP_MAIN_CONTENT_INFRA -> CODE_VERSION_MAIN_CONTENT_INFRA
            else -> "-1"
        }
    }
}
