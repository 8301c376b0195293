/*
 * Generic contract for writing an item of type T through an EventWriter.
 */
package batch

interface ItemWriter<T> {
    fun write(writer: EventWriter, item: T): Boolean
}
