package com.obrirel.mobilestudiotest.net

/** A cloud place: its universe id, place id and name. */
data class CloudPlace(val universeId: Long, val placeId: Long, val name: String)
