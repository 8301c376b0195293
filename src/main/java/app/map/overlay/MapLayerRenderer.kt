/*
 * Draws a picture of the map layers as a full-screen textured quad with OpenGL ES 2.0. Each call
 * renders the picture into a bitmap, uploads it as a texture, and draws two triangles with alpha
 * blending. The bitmap, canvas and texture are cached and reused while the picture's size stays
 * the same. A size change disposes them and allocates new ones, which are registered with the
 * render state.
 */
package app.map.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Picture
import android.graphics.PorterDuff
import android.opengl.GLES20
import android.util.Log
import app.bitmap.TextureLoader
import app.gfx.Mesh
import app.map.render.GlRenderer
import app.render.RenderResource
import app.render.RenderState
import app.map.shader.MapLayerShader
import app.map.texture.LazyValue

class MapLayerRenderer(private val garbageCollector: RenderState, context: Context) {
  /**
   * Keeps the size the texture was made for, so drawLayers can tell whether it still fits the next
   * picture.
   */
  private class TextureHolder(
    garbageCollector: RenderState,
    val width: Int,
    val height: Int,
    val textureId: Int,
    val bitmap: Bitmap,
    val canvas: Canvas
  ) : RenderResource(garbageCollector) {
    override fun release() {
      TextureLoader.deleteTextures(intArrayOf(textureId))
      bitmap.recycle()
    }
  }

  /**
   * The shader is built on first use in drawLayers. A construction failure is logged and rethrown,
   * so drawing fails rather than going on without a shader.
   */
  private val mapLayerShader by
    LazyValue {
      try {
        MapLayerShader(context)
      } catch (e: Exception) {
        Log.e("MapSDKMapLayerShader", e.message.toString())
        throw e
      }
    }
  // Simple quad vertices (position and texture coordinates)
  private val vertices =
    floatArrayOf(
      // Position   // TexCoord
      -1f,
      1f,
      0f,
      0f, // Top-left
      -1f,
      -1f,
      0f,
      1f, // Bottom-left
      1f,
      -1f,
      1f,
      1f, // Bottom-right
      1f,
      1f,
      1f,
      0f // Top-right
      )
  /**
   * Two triangles, top-left/bottom-left/bottom-right and top-left/bottom-right/top-right, cover
   * the quad.
   */
  private val indices = shortArrayOf(0, 1, 2, 0, 2, 3)

  private val texCoordOffset = 2
  private val texCoordSize = 2
  /**
   * Each vertex holds four floats, so consecutive vertices are 16 bytes apart. Positions start at
   * byte 0 and texture coordinates at byte 8.
   */
  private val stride = (texCoordOffset + texCoordSize) * Float.SIZE_BYTES
  private val mesh = Mesh(garbageCollector, vertices, indices)
  private var cachedTexture: TextureHolder? = null

  fun drawLayers(mapLayersPicture: Picture) {
    mapLayerShader.bind()

    mesh.bind()

    GLES20.glEnableVertexAttribArray(mapLayerShader.positionLocation)
    GLES20.glVertexAttribPointer(mapLayerShader.positionLocation, texCoordOffset, GLES20.GL_FLOAT, false, stride, 0)

    GLES20.glEnableVertexAttribArray(mapLayerShader.texCoordLocation)
    GLES20.glVertexAttribPointer(
      mapLayerShader.texCoordLocation,
      texCoordSize,
      GLES20.GL_FLOAT,
      false,
      stride,
      texCoordOffset * Float.SIZE_BYTES
    )

    // The sampler reads texture unit 0, which is then made active so the bind below lands on it.
    mapLayerShader.setInt(mapLayerShader.textureLocation, 0)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    val textureId: Int

    val currentTexture = cachedTexture
    if (
      currentTexture != null &&
        currentTexture.width == mapLayersPicture.width &&
        currentTexture.height == mapLayersPicture.height
    ) {
      // Clearing first stops the previous frame's pixels from showing through the transparent
      // parts of the new picture.
      currentTexture.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
      mapLayersPicture.draw(currentTexture.canvas)
      TextureLoader.updateTexture(currentTexture.textureId, currentTexture.bitmap)
      textureId = currentTexture.textureId
    } else {
      currentTexture?.dispose()
      val bitmap =
        Bitmap.createBitmap(
          mapLayersPicture.width,
          mapLayersPicture.height,
          Bitmap.Config.ARGB_8888
        )
      val canvas = Canvas(bitmap)
      mapLayersPicture.draw(canvas)
      textureId = TextureLoader.loadTexture(bitmap)
      cachedTexture =
        TextureHolder(
          garbageCollector,
          mapLayersPicture.width,
          mapLayersPicture.height,
          textureId,
          bitmap,
          canvas
        )
    }

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
    // Source color is added unscaled over the destination, which is scaled by one minus source
    // alpha; this is the blend for colors premultiplied by alpha.
    GlRenderer.withBlend(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA) {
      GLES20.glDrawElements(
        GLES20.GL_TRIANGLES,
        mesh.indexCount,
        GLES20.GL_UNSIGNED_SHORT,
        0,
      )
    }

    // The texture and the vertex attributes are unbound and disabled afterwards, so later draws do
    // not inherit them.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

    GLES20.glDisableVertexAttribArray(mapLayerShader.positionLocation)
    GLES20.glDisableVertexAttribArray(mapLayerShader.texCoordLocation)

    mesh.unbind()

  }
}
