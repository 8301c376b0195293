/*
 * Supplies the camera position a map view starts from, before any interceptors adjust it. A base
 * getter also acts as an interceptor that discards the position it receives, so placing one in an
 * interceptor list resets everything computed before it. The intercepting getter sends its first
 * call through a chain. The chain asks the wrapped base getter for a position, passes it through
 * each interceptor in list order and clears the animating flag. It then swaps the owner's delegate
 * for a snapshot of that result, so every later call returns the same position whatever arguments
 * it receives.
 */
package app.camera

import journey.AnimatingJourney
import map.geometry.AnimatingLocation
import map.geometry.LocationId

interface BaseCameraPositionGetter : CameraPositionInterceptor {
    fun getBaseCameraPosition(
            timestamp: Long,
            mapViewContext: MapViewContext,
            animatingLocations: Map<LocationId, AnimatingLocation>,
            animatingJourneys: Map<journey.Journey, AnimatingJourney>
    ): CameraPosition


    // Used as an interceptor, a base getter ignores the incoming position
    override fun CameraPosition.intercept(
            timestamp: Long,
            mapViewContext: MapViewContext,
            animatingLocations: Map<LocationId, AnimatingLocation>,
            animatingJourneys: Map<journey.Journey, AnimatingJourney>
    ): CameraPosition = getBaseCameraPosition(
            timestamp,
            mapViewContext,
            animatingLocations,
            animatingJourneys
    )

    class InterceptingCameraPositionGetter(
            interceptors: List<CameraPositionInterceptor>,
            baseGetter: BaseCameraPositionGetter
    ) : BaseCameraPositionGetter {
        // Starts as the chain getter, which replaces this value with a fixed getter after the
        // first call; assigning it again from outside changes what every later call returns.
        var delegate: BaseCameraPositionGetter = InterceptorChainGetter(
                interceptors,
                baseGetter,
                this
        )


        override fun getBaseCameraPosition(
                timestamp: Long,
                mapViewContext: MapViewContext,
                animatingLocations: Map<LocationId, AnimatingLocation>,
                animatingJourneys: Map<journey.Journey, AnimatingJourney>
        ): CameraPosition = delegate.getBaseCameraPosition(
                timestamp,
                mapViewContext,
                animatingLocations,
                animatingJourneys
        )


        private class InterceptorChainGetter(
                private val interceptors: List<CameraPositionInterceptor>,
                private val baseGetter: BaseCameraPositionGetter,
                private val owner: InterceptingCameraPositionGetter
        ) : BaseCameraPositionGetter {
            override fun getBaseCameraPosition(
                    timestamp: Long,
                    mapViewContext: MapViewContext,
                    animatingLocations: Map<LocationId, AnimatingLocation>,
                    animatingJourneys: Map<journey.Journey, AnimatingJourney>
            ): CameraPosition {
                val cameraPosition = interceptors.fold(baseGetter.getBaseCameraPosition(
                        timestamp,
                        mapViewContext,
                        animatingLocations,
                        animatingJourneys
                )) { position, interceptor ->
                    with(interceptor) { position.intercept(
                            timestamp,
                            mapViewContext,
                            animatingLocations,
                            animatingJourneys
                    ) }
                }.copyWithLateralPosition(
                        animating = false
                )

                // Caching here means the interceptors run once: with interceptors
                // [NormalizingInterceptor], a base tilt of 1.0 comes out as π/4 and stays π/4 on
                // every later call, even if a different mapViewContext is passed.
                owner.delegate = cameraPosition.asBaseCameraPositionGetter()

                return cameraPosition
            }
        }
    }

    /**
     * Fallback start: centre of the map bounds at the context's default elevation, rotation 0, no
     * tilt and not animating.
     */
    object DefaultCameraPositionGetter :
            BaseCameraPositionGetter {
        override fun getBaseCameraPosition(
                timestamp: Long,
                mapViewContext: MapViewContext,
                animatingLocations: Map<LocationId, AnimatingLocation>,
                animatingJourneys: Map<journey.Journey, AnimatingJourney>
        ): CameraPosition = CameraPosition(
                mapViewContext.mapContext.boundsCentre,
                mapViewContext.defaultElevation(),
                0.0,
                0.0,
                false
        )
    }
}
