/*
 * Adds the CameraMode the interceptor steers the camera towards.
 */
package app.map.frame

import app.camera.CameraPositionInterceptor

/**
 * An interceptor moving the camera to target.
 */
interface CameraTargetCameraPositionInterceptor : CameraPositionInterceptor {
    val target: CameraMode
}
