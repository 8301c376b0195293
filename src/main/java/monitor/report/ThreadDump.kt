/*
 * Snapshot of one thread's name, state and stack, with a flag marking whether it crashed.
 */
package monitor.report

data class ThreadDump(val name: String, val state: String, val stack: String, val crashed: Boolean)
