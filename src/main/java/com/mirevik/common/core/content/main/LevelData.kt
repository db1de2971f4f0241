/*
 * Mutable level record with id, ld, asset and status; strings default to empty and status to NONE.
 */
package com.mirevik.common.core.content.main

data class LevelData(var id:String = "", var ld:String = "", var asset:String = "",var status: LevelStatus = LevelStatus.NONE)
