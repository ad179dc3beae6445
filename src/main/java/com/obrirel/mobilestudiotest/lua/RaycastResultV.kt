package com.obrirel.mobilestudiotest.lua

/** RaycastResult wrapping a single ray hit. */
class RaycastResultV(val hit: RayHitInfo)
