/*
 * Keeps the application and whether it is in the foreground, and replays both to each new
 * listener, so it makes no difference whether a listener registers before or after the events.
 * onApplicationCreated stores the application and registers an ActivityTracker whose foreground
 * and background events set started and notify every listener. All entry points synchronize on
 * this object, so listeners are called while that lock is held.
 */
package com.pelvirel.eventlayr.util

import android.app.Application
import android.content.Context
import lifecycle.ActivityTracker

/**
 * Tells its listeners when the application is created, started (its first activity starts) and
 * stopped (its last activity stops). A listener added later hears at once what already happened.
 */
object ApplicationLifecycle {
    interface Listener {
        fun onApplicationCreated(applicationContext: Context)
        fun onApplicationStarted(applicationContext: Context)
        fun onApplicationStopped(applicationContext: Context)
    }

    private val listeners = mutableListOf<Listener>()
    private var application: Application? = null
    private var started = false

    @Synchronized
    fun addListener(listener: Listener) {
        listeners += listener
        // Before onApplicationCreated nothing is replayed; the listener hears creation when it
        // happens.
        application?.let {
            listener.onApplicationCreated(it)
            // Only a listener added while the app is started hears started; one added after it
            // stopped hears creation alone.
            if (started) listener.onApplicationStarted(it)
        }
    }

    /** Called when the application is created; from then on its activities start and stop it. */
    @Synchronized
    fun onApplicationCreated(application: Application) {
        this.application = application
        application.registerActivityLifecycleCallbacks(ActivityTracker(object : ActivityTracker.Listener {
            override fun onForeground() = setStarted(application, true)
            override fun onBackground() = setStarted(application, false)
            override fun onResume() {}
            override fun onPause() {}
        }))
        listeners.forEach { it.onApplicationCreated(application) }
    }

    @Synchronized
    private fun setStarted(application: Application, started: Boolean) {
        // Listeners are told on every call, even when started already had that value.
        this.started = started
        listeners.forEach {
            if (started) it.onApplicationStarted(application) else it.onApplicationStopped(application)
        }
    }
}
