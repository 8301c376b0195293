package logging

/**
 * A host that SDK parts log through.
 */
interface LogSink
