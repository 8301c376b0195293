package app.lifecycle

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import app.events.EventFlushScheduler as UploadScheduler
import app.ids.IdGenerator
import app.util.LongWrapper
import com.pelvirel.eventlayr.util.ApplicationLifecycle

// Forwards flush requests to an upload scheduler that only exists while the application is started.
class EventFlushScheduler {
    /**
     * Lives on the scheduler's handler thread and is created there on the first flush message, so
     * every flush call runs on that one thread.
     */
    class LifecycleFlusher {
        private var uploadScheduler: UploadScheduler? = null
        private var pendingFlushTime: Long? = null


        init {
            ApplicationLifecycle.addListener(object : ApplicationLifecycle.Listener {
                override fun onApplicationCreated(applicationContext: Context) {}

                override fun onApplicationStarted(applicationContext: Context) {
                    uploadScheduler = UploadScheduler()
                    // Replay the latest flush request made while the application was stopped
                    pendingFlushTime?.let { uploadScheduler?.enqueue(it) }
                }

                override fun onApplicationStopped(applicationContext: Context) {
                    uploadScheduler?.shutdown()
                    uploadScheduler = null
                }
            })
        }

        fun flush(time: Long) {
            // Keeps the largest time ever requested, and it is never cleared, so each start
            // replays it. For example, flush(100) then flush(50) leaves 100 stored while 50 is
            // still enqueued.
            pendingFlushTime = maxOf(pendingFlushTime ?: Long.MIN_VALUE, time)
            // The log only runs when no scheduler exists, that is, before the first start or after a
            // stop.
            uploadScheduler?.enqueue(time) ?: run {
                Log.d("EventLifecycleAware", "Ignoring flush request because application is stopped")
            }
        }
    }


    // Message code that identifies flush requests on the handler
    val flushToken = IdGenerator.Default.nextId()
    /**
     * The thread is started here, before the handler below is built, so thread.looper is ready for
     * it.
     */
    private val thread = HandlerThread("EventLifecycleAwareThread").also(HandlerThread::start)

    private val handler = (object : Handler(thread.looper) {
        private var flusher: LifecycleFlusher? = null

        override fun handleMessage(msg: Message) {
            // Messages with any other code are dropped without effect.
            if (msg.what == flushToken) {
                (flusher ?: LifecycleFlusher().also { flusher = it }).flush(msg.obj.let { it as LongWrapper }.value())
            }
        }
    })


    /**
     * Message.obj takes an object, so the time is boxed in a LongWrapper and unwrapped in
     * handleMessage.
     */
    fun postFlush(time: Long) {
        handler.sendMessage(handler.obtainMessage(flushToken, time.let(::LongWrapper)))
    }
}
