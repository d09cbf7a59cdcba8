/*
 * Stores the running Application in a companion field during onCreate so code without a Context
 * can reach it; context throws a NullPointerException if read before that.
 */
package com.aldedex.betway

import android.app.Application
import android.content.Context

class App : Application() {
    override fun onCreate() {
        setInstance(this)
        super.onCreate()
    }

    companion object {
        private var instance: Application? = null

        private fun setInstance(application: Application) {
            instance = application
        }

        fun getInstance(): Application? {
            return instance
        }

        val context : Context
            get() {
                return getInstance()!!
            }

    }
}
