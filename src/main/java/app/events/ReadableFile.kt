/*
 * Declares what an uploader needs from an event file: reading its lines through a LineReader, then
 * deleting the file.
 */
package app.events

/** A file of events that can be read line by line and deleted once uploaded. */
interface ReadableFile {
    fun lineReader(): LineReader

    fun delete()
}
