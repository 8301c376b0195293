/*
 * Queues one uniquely named upload job, which needs a connected network, when the app goes to the
 * background, and cancels it when the app returns to the foreground. The job, UploadWorker, calls
 * uploadEventsBefore with the current time, and on failure tells WorkManager to retry.
 */
package work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.events.EventUploader
import app.sdkcore.api.InternalLogger

/**
 * Schedules the upload work, to run once the network is there, while the app is in the background,
 * and cancels it when the app comes back to the foreground. AppLifecycleListener calls it only once
 * WorkManager is initialised.
 */
internal object WorkScheduler {
    internal const val UPLOAD_WORK_NAME = "upload"

    fun onAppBackground(context: Context, internalLogger: InternalLogger) {
        val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // With REPLACE, a job still pending under this name is cancelled and replaced by the new
        // request, so repeated trips to the background keep only one job.
        WorkManager.getInstance(context).enqueueUniqueWork(UPLOAD_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    fun onAppForeground(context: Context, internalLogger: InternalLogger) {
        WorkManager.getInstance(context).cancelUniqueWork(UPLOAD_WORK_NAME)
    }
}

/**
 * The upload work that WorkScheduler schedules: sends the events recorded so far, and is retried
 * while an upload fails.
 */
internal class UploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * Result.retry makes WorkManager run the work again later under its backoff policy, still
     * subject to the network constraint.
     */
    override fun doWork(): Result =
        if (EventUploader().uploadEventsBefore(System.currentTimeMillis())) Result.success() else Result.retry()
}
