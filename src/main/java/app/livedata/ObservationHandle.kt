/*
 * Opaque marker type for what a LifecycleOwner returns from register.
 */
package app.livedata

interface ObservationHandle
