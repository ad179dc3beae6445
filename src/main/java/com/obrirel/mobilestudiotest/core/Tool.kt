package com.obrirel.mobilestudiotest.core

/** Interaction tools. */
enum class Tool { SELECT, MOVE, SCALE, ROTATE }
