/*
 * Relays Puzzle Master screen and goal events into the core; each function returns as soon as its
 * coroutine is launched, without waiting for the core work to finish or reporting its result.
 */
package com.mirevik.common.client.puzzleMaster

import com.mirevik.common.core.puzzleMaster.PuzzleMasterCore
import com.mirevik.common.supplemental.CoroutineManager
import kotlinx.coroutines.launch

/**
 *  Public façade for Puzzle Master core logic.
 *  All calls forward into [PuzzleMasterCore] within the features coroutine scope.
 */
object PuzzleMasterClient {

    fun onPuzzleMasterFtueViewed() {
        CoroutineManager.scopeFeatures.launch { PuzzleMasterCore.onPuzzleMasterFtueViewed() }
    }

    fun onPuzzleMasterScreenViewed() {
        CoroutineManager.scopeFeatures.launch { PuzzleMasterCore.onPuzzleMasterScreenViewed() }
    }

    /**
     * The four progress values pass through unchanged, and goalsClaimedStatus is handed over as
     * the same string with no parsing here.
     */
    fun onPuzzleMasterScreenClosed(totalProg: Int, curGoalProg: Int, curGoalId: Int, goalsClaimedStatus: String) {
        CoroutineManager.scopeFeatures.launch {
            PuzzleMasterCore.onPuzzleMasterScreenClosed(totalProg, curGoalProg, curGoalId, goalsClaimedStatus)
        }
    }

    fun onGoalCompleted(totalProg: Int, curGoalProg: Int, curGoalId: Int, goalsClaimedStatus: String) {
        CoroutineManager.scopeFeatures.launch {
            PuzzleMasterCore.onGoalCompleted(totalProg, curGoalProg, curGoalId, goalsClaimedStatus)
        }
    }

    /**
     * Takes the same four progress values as the close and goal handlers, but routes them to the
     * core's save path.
     */
    fun saveDataFromUnity(totalProg: Int, curGoalProg: Int, curGoalId: Int, goalsClaimedStatus: String) {
        CoroutineManager.scopeFeatures.launch { PuzzleMasterCore.saveDataFromUnity(totalProg, curGoalProg, curGoalId, goalsClaimedStatus) }
    }
}
