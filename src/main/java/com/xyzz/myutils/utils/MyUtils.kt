/*
 * Reading application before init throws, since it is a lateinit property.
 */
package com.xyzz.myutils.utils

import android.app.Application

/**
 * Holds the application for the library's helpers; [init] runs first thing in Application.onCreate.
 */
object MyUtils {
    lateinit var application: Application
        private set

    fun init(app: Application) {
        application = app
    }
}
