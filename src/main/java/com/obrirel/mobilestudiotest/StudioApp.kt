/*
 * Keeps one Studio for the whole process and loads saved settings as soon as the process starts.
 */
package com.obrirel.mobilestudiotest

import android.app.Application
import android.content.Context
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.ui.Ui

/**
 * Process-lifetime holder for the Studio session. The studio survives
 * configuration changes because it lives in the Application.
 */
class StudioApp : Application() {
    /**
     * Lazy, so the Studio is built on first access, with a fully constructed Application as its
     * context.
     */
    val studio: Studio by lazy { Studio(this) }
    /** Set by the process's first activity once it has run the start's one-time work. */
    var started: Boolean = false
    /** True while the editor shows a place; false while the start screen shows (so a rotation keeps it). */
    var placeOpened: Boolean = false
    /** The content of the file MainActivity.saveBytesAs asked the picker for, kept across a rotation. */
    var pendingBytes: (() -> ByteArray)? = null

    override fun onCreate() {
        super.onCreate()
        // Must run before Settings.theme is read on the next line.
        Settings.init(this)
        // Apply the saved theme before any activity is shown.
        Ui.applyTheme(Settings.theme)
    }
}
