package store

/**
 * The storage that backs a [plugin.ScopedPlugin].
 */
interface Store
