/*
 * ItemWriter that never touches the EventWriter and always returns false.
 */
package batch

class NoOpWriter<T> : ItemWriter<T> {
    override fun write(writer: EventWriter, item: T): Boolean {
        return false
    }
}
