/*
 * Serializable pair of a "^"-joined tracking list and a counter, read and produced by Track.
 */
package com.mirevik.common.supplemental.track

import kotlinx.serialization.Serializable

@Serializable
data class TrackData(var td:String, var tc:Int)
