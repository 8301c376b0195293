package app.events

import java.io.Closeable

/** An iterator over something that must be closed once read, such as open files. */
interface CloseableIterator<T> : Iterator<T>, Closeable
