/*
 * Two kinds of report, Logs and Rum, each carrying a throwable, a message and thread dumps.
 */
package monitor.report

sealed class Report {
    data class Logs(val threadName: String, val throwable: Throwable, val timestamp: Long, val message: String, val loggerName: String, val threads: List<ThreadDump>) : Report()
    data class Rum(val throwable: Throwable, val message: String, val threads: List<ThreadDump>) : Report()
}
