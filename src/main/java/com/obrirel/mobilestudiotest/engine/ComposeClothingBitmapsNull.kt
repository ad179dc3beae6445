package com.obrirel.mobilestudiotest.engine

/** Bitmap provider that returns nothing for every index. */
internal val ComposeClothingBitmapsNull: (Int) -> Nothing? = { null }
