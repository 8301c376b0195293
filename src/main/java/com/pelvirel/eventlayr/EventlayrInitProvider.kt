/*
 * A content provider used only for its startup hook: Android creates the app's declared providers
 * when the process starts, before the first activity. onCreate therefore records the application
 * context in ApiKeyHolder and starts ApplicationLifecycle. Every data method answers with null or
 * 0.
 */
package com.pelvirel.eventlayr

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.apikey.ApiKeyHolder
import com.pelvirel.eventlayr.util.ApplicationLifecycle

/**
 * Created by Android when the app's process starts, before any activity: hands the application to
 * the event SDK. It serves no data.
 */
class EventlayrInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // The application context is cast to Application so lifecycle callbacks can be registered
        // on it.
        val application = context!!.applicationContext as Application
        ApiKeyHolder.context = application
        ApplicationLifecycle.onApplicationCreated(application)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
