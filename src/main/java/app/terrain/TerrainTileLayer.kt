/*
 * Renders a terrain as a quadtree of tiles that is refined each frame from the camera and filled
 * in as textures arrive. render first runs updateVisibility, which walks the tree from the root
 * nodes and marks each node Culled, Subdivided or Drawable from a frustum test and the projected
 * size of the tile. drawTerrain then sets the shader state shared by all tiles and draws every
 * Drawable node. Textures load through the TextureObserver callbacks, which push a newly loaded
 * tile into the matching subtree and request a redraw. Node states are shared by the update pass,
 * the draw pass and these callbacks, and drawing reads whatever the last update left.
 */
package app.terrain

import android.opengl.GLES20
import app.color.Color4
import app.gfx.Mesh
import app.map.Terrain
import app.map.TerrainPalette
import app.map.frame.MapView
import app.map.frame.MapViewFrameContext
import app.map.layers.TerrainId
import app.map.tiles.Tile
import app.map.tiles.TileCoordinate
import app.tiles.TextureObserver
import app.tiles.TileTextureRegistry
import culling.FrustumCuller
import math.Matrix4
import math.vector.Vector3
import opengl.GlTexture
import shaders.TerrainShader

class TerrainTileLayer(
    private val mapView: MapView,
    val terrain: Terrain,
    private val shader: TerrainShader
) : TextureObserver {
    /**
     * Texture cache for the terrain's bitmap tile source; getTile reads tiles from it, and its
     * load callbacks arrive through this observer.
     */
    private val tileCache = TileTextureRegistry.getTextureManager(terrain.bitmapTileSource)

    private val rootIndex = terrain.rootIndices.rootIndex

    /**
     * One root node per cell of the root index grid, all at the root zoom, built column by column:
     * for a 2 by 2 grid the offsets from rootIndex come out as (0,0), (0,1), (1,0), (1,1).
     */
    internal val rootNodes = (0 until terrain.rootIndices.width).flatMap { x ->
        (0 until terrain.rootIndices.height).map { y ->
            TileNode(TileCoordinate(rootIndex.zoom, rootIndex.x + x, rootIndex.y + y))
        }
    }

    init {
        // Registers for onTileLoaded and onTextureLoaded. Kotlin runs init blocks and property
        // initializers in declaration order, so this runs before paletteTexture below is
        // initialized.
        tileCache.addObserver(this)
    }

    /**
     * Stays null when the terrain has no tileColorTransformation, until onTextureLoaded sets it.
     */
    private var paletteTexture = terrain.tileColorTransformation?.let { tileCache.getTexture(it) }

    /**
     * Puts the new tile into the node with that exact index and into its descendants, then asks
     * the map view to redraw so the next frame shows it.
     */
    override fun onTileLoaded(tileIndex: TileCoordinate, openGlTextureTile: Tile<GlTexture>) {
        assignTileToNodes(tileIndex, openGlTextureTile)
        mapView.postInvalidateOverlay()
    }

    override fun onTextureLoaded(
        tileColorTransformation: TerrainPalette,
        openGLTexture: GlTexture
    ) {
        // The next drawTerrain call binds this texture on unit 0 when its other conditions hold.
        paletteTexture = openGLTexture
        mapView.postInvalidateOverlay()
    }

    /**
     * Synchronized on this layer instance. It returns the cached tile or null, and a null makes
     * useParentTile climb one zoom level.
     */
    @Synchronized
    private fun getTile(tileIndex: TileCoordinate) = tileCache.getTile(tileIndex)

    /**
     * findNode returns a node only when the tree already holds that exact index along a Subdivided
     * path. A tile for a level the tree has not reached changes nothing now; useParentTile picks
     * it up when that node is next built.
     */
    private fun assignTileToNodes(tileIndex: TileCoordinate, openGlTextureTile: Tile<GlTexture>) {
        rootNodes.forEach { rootNode ->
            rootNode.findNode(tileIndex)?.let { assignFallbackTiles(tileIndex, openGlTextureTile, it) }
        }
    }

    /**
     * Rebuilds node states for the current camera. It builds one FrustumCuller from the
     * view-projection matrix and passes it, with the dp scaling and the threshold, through
     * updateNode for every root.
     */
    private fun updateVisibility(mapViewFrameContext: MapViewFrameContext, elevation: Float) {
        val maxZoom = mapViewFrameContext.mapViewContext.settings.colorScheme.maxZoomLevel
        val projectionMatrix = mapViewFrameContext.viewProjectionMatrix
        // Scales normalized device coordinates to dp, the unit of the threshold, the tile size.
        val targetProjectionMatrix = mapViewFrameContext.mapViewContext.let {
            Matrix4(floatArrayOf(it.width / it.density, 0f, 0f, 0f, 0f, it.height / it.density, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f))
        }

        // A tile edge projected longer than this many dp makes its node subdivide. For example, a
        // 1080 pixel wide view at density 2.5 is 432 dp wide, so an edge spanning 0.5 in
        // normalized device coordinates measures 0.5 × 432 / 2 = 108 dp and stays below a tileSize
        // of 256.
        val subdivisionThreshold = mapViewFrameContext.mapViewContext.settings.colorScheme.tileSize

        val frustumCuller = FrustumCuller(projectionMatrix)

        rootNodes.forEach { tileNode ->
            updateNode(
                frustumCuller,
                mapViewFrameContext,
                elevation,
                maxZoom,
                subdivisionThreshold,
                targetProjectionMatrix,
                this,
                tileNode
            )
        }
    }

    /**
     * Draws one node with the shared mesh. Unit 0 belongs to drawTerrain's palette, and color,
     * reflection, normal and lighting use units 1 to 4. Each has a flag that is set to 0 when the
     * texture is absent, so a value left in the program by the previous tile does not carry over.
     */
    private fun drawTile(
        mapViewFrameContext: MapViewFrameContext,
        mesh: Mesh,
        tileIndex: TileCoordinate,
        state: TileNode.NodeState
    ) {
        // Culled and Subdivided states, and tiles without a value, produce no draw call.
        if (state is TileNode.NodeState.Drawable && state.tile.hasValue) {
            // Offset and scale place the mesh at this node's own tile, even when its texture comes
            // from an ancestor.
            val (offset, scale) = mapViewFrameContext.computeTileTransform(tileIndex)

            shader.setVector2(shader.offsetLocation, offset)
            shader.setFloat(shader.scaleLocation, scale)

            // The transform comes from uvTransformTo when the state was set, and maps this node's
            // area into the source tile's texture.
            shader.setMatrix3(shader.tileUvTransformLocation, state.transform.data)

            // 1 requests grayscale, which is used when color is disabled in settings.
            shader.setInt(shader.grayscaleLocation, if (!mapViewFrameContext.mapViewContext.settings.colorEnabled) 1 else 0)

            if (state.tile.color != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, state.tile.color.id)
                shader.setInt(shader.hasColorLocation, 1)
                shader.setInt(shader.colorTextureLocation, 1)
            } else {
                shader.setInt(shader.hasColorLocation, 0)
            }

            if (state.tile.reflection != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, state.tile.reflection.id)
                shader.setInt(shader.hasReflectionLocation, 1)
                shader.setInt(shader.reflectionTextureLocation, 2)
            } else {
                shader.setInt(shader.hasReflectionLocation, 0)
            }

            if (state.tile.normal != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, state.tile.normal.id)
                shader.setInt(shader.hasNormalLocation, 1)
                shader.setInt(shader.normalTextureLocation, 3)
            } else {
                shader.setInt(shader.hasNormalLocation, 0)
            }

            // Lighting also needs the lights intensity from effects, which is passed as a float.
            if (state.tile.lighting != null && mapViewFrameContext.effects.lightsIntensity != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, state.tile.lighting.id)
                shader.setInt(shader.hasLightingLocation, 1)
                shader.setInt(shader.lightingTextureLocation, 4)
                shader.setFloat(shader.lightsIntensityLocation, mapViewFrameContext.effects.lightsIntensity)
            } else {
                shader.setInt(shader.hasLightingLocation, 0)
            }

            // Indices are read as unsigned shorts from offset 0 of the bound element array buffer.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0)

            // Units 1 to 4 are unbound after every tile, whether or not they were bound, which
            // leaves unit 4 active.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

            GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

            GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

            GLES20.glActiveTexture(GLES20.GL_TEXTURE4)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
    }

    /**
     * Sets every uniform that is the same for all tiles, binds the palette if it is used, then
     * draws the tree. It must run after updateVisibility in the same frame so that the node states
     * match the camera.
     */
    private fun drawTerrain(
        terrainId: TerrainId,
        mesh: Mesh,
        mapViewFrameContext: MapViewFrameContext,
        elevation: Float,
        alpha: Float,
        mixColor: Color4
    ) {
        shader.bind()

        mesh.bind()

        // Vertices are interleaved in 16 bytes: two position floats at offset 0 and two texture
        // coordinate floats at offset 8.
        GLES20.glEnableVertexAttribArray(shader.positionLocation)
        GLES20.glVertexAttribPointer(shader.positionLocation, 2, GLES20.GL_FLOAT, false, 16, 0)
        GLES20.glEnableVertexAttribArray(shader.texCoordLocation)
        GLES20.glVertexAttribPointer(shader.texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, 8)

        shader.setVector4(shader.baseColorLocation, Color4(mapViewFrameContext.mapViewContext.settings.colorScheme.mapBackgroundColor).asFloatArray)

        shader.setFloat(shader.elevationLocation, elevation)
        shader.setFloat(shader.alphaLocation, alpha)

        shader.setVector4(shader.mixColorLocation, mixColor.asFloatArray)

        shader.setMatrix(shader.viewProjectionMatrixLocation, mapViewFrameContext.viewProjectionMatrix.data)
        shader.setMatrix(shader.viewMatrixInverseLocation, mapViewFrameContext.viewMatrixInverse.data)

        val paletteTextureId = paletteTexture?.id
        val colorTransformationPhase = mapViewFrameContext.effects.colorTransformationPhase
        // Unit 0 holds the layer-wide palette texture. It is bound only without a terrain id, and
        // only when both the texture and the phase from effects exist.
        if (terrainId is TerrainId.NoTerrainId && paletteTextureId != null && colorTransformationPhase != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, paletteTextureId)

            shader.setInt(shader.hasPaletteLocation, 1)
            shader.setInt(shader.paletteTextureLocation, 0)
            shader.setFloat(shader.phaseLocation, colorTransformationPhase)
        } else {
            shader.setInt(shader.hasPaletteLocation, 0)
        }

        // Roots are drawn in list order, and each tile draw reuses the uniforms set above.
        rootNodes.forEach { tileNode -> drawNode(this, mapViewFrameContext, mesh, tileNode) }

        GLES20.glDisableVertexAttribArray(shader.positionLocation)
        GLES20.glDisableVertexAttribArray(shader.texCoordLocation)

        // Unit 0 is unbound only after all tiles are drawn, because every tile draw shares the
        // palette.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        mesh.unbind()
    }

    /**
     * Per-frame entry point: converts elevation to world units, rebuilds visibility, then draws.
     * The order matters because drawTerrain only reads the node states that updateVisibility
     * leaves.
     */
    fun render(
        terrainId: TerrainId,
        mapViewFrameContext: MapViewFrameContext,
        terrainTileMesh: Mesh,
        elevation: Double,
        alpha: Float,
        mixColor: Color4
    ) {
        // For example, an elevation of 0.5 with mapToWorldScale of 4.0 gives 2.0f, used for both the culling
        // bounds and the shader.
        val worldElevation = (elevation * mapViewFrameContext.mapToWorldScale).toFloat()

        updateVisibility(mapViewFrameContext, worldElevation)
        drawTerrain(
            terrainId,
            terrainTileMesh,
            mapViewFrameContext,
            worldElevation,
            alpha,
            mixColor
        )
    }

    companion object {
        /**
         * Returns a flat box with both corners at the same elevation, used for culling and for
         * sizing. For example, an offset of (2, 1) with worldScale 4 gives nw (0.5, 0.25) and se
         * (0.75, 0.5).
         */
        private fun computeTileBounds(
            mapViewFrameContext: MapViewFrameContext,
            elevation: Float,
            tileNode: TileNode
        ): Pair<Vector3, Vector3> {
            val (worldOffset, worldScale) = mapViewFrameContext.computeTileTransform(tileNode.index)

            // For example, a worldScale of 4 gives tile edges 0.25 units long. Both corners sit at
            // height elevation.
            val tileScale = 1 / worldScale
            val nwCorner = Vector3(worldOffset.times(tileScale), elevation)
            val seCorner = nwCorner.plus(Vector3(tileScale, tileScale, 0F))

            return Pair(nwCorner, seCorner)
        }

        /**
         * Gives the node and its descendants the new tile when it is at least as close an ancestor
         * as their current one; depth counts zoom levels from the source tile down to the node.
         * For example, a zoom 5 node showing a zoom 3 tile (depth 2) takes a newly loaded zoom 4
         * tile, with depth 1. Equal depth also replaces, and Culled nodes are skipped.
         */
        private fun assignFallbackTiles(
            tileIndex: TileCoordinate,
            openGlTextureTile: Tile<GlTexture>,
            node: TileNode
        ) {
            when (val state = node.state) {
                is TileNode.NodeState.Culled -> {}
                is TileNode.NodeState.Drawable -> {
                    val depth = node.index.zoom - tileIndex.zoom
                    if (depth <= state.depth) {
                        node.state = TileNode.NodeState.Drawable(
                            openGlTextureTile,
                            tileIndex.uvTransformTo(node.index),
                            depth
                        )
                    }
                }
                is TileNode.NodeState.Subdivided -> {
                    state.children.forEach { assignFallbackTiles(tileIndex, openGlTextureTile, it) }
                }
            }
        }

        /**
         * Decides one node's state for this frame and recurses. An invisible node becomes Culled,
         * or stays Culled. A visible node that needs subdivision recurses into children. A visible
         * Drawable that does not need it keeps its state. Any other visible node ends in
         * useParentTile.
         */
        private fun updateNode(
            frustumCuller: FrustumCuller,
            mapViewFrameContext: MapViewFrameContext,
            elevation: Float,
            maxZoom: Int,
            subdivisionThreshold: Float,
            targetProjectionMatrix: Matrix4,
            terrainTileLayer: TerrainTileLayer,
            tileNode: TileNode
        ) {
            val (nwCorner, seCorner) = computeTileBounds(mapViewFrameContext, elevation, tileNode)
            val isVisible = frustumCuller.intersects(nwCorner, seCorner)

            when (tileNode.state) {
                is TileNode.NodeState.Culled -> {
                    // A Culled node has no children, so nothing below it needs updating.
                    if (!isVisible) return // cull early

                    if (needsSubdivision(tileNode, maxZoom, elevation, subdivisionThreshold, mapViewFrameContext, targetProjectionMatrix, nwCorner, seCorner)) {
                        // subdivide and check child nodes
                        updateChildren(frustumCuller, mapViewFrameContext, elevation, maxZoom, subdivisionThreshold, targetProjectionMatrix, terrainTileLayer, tileNode)
                        return
                    } // else: draw what we have
                }
                is TileNode.NodeState.Drawable -> {
                    if (!isVisible) {
                        markCulled(tileNode) // cull
                        return
                    }

                    // The tile is not looked up again here; finer tiles reach this node through
                    // assignTileToNodes.
                    if (!needsSubdivision(tileNode, maxZoom, elevation, subdivisionThreshold, mapViewFrameContext, targetProjectionMatrix, nwCorner, seCorner)) {
                        return // keep drawing tile
                    }

                    // subdivide and check child nodes
                    updateChildren(frustumCuller, mapViewFrameContext, elevation, maxZoom, subdivisionThreshold, targetProjectionMatrix, terrainTileLayer, tileNode)
                    return
                }
                is TileNode.NodeState.Subdivided -> {
                    if (!isVisible) {
                        markCulled(tileNode)
                        return
                    }

                    // Existing children are reused, so their states and tiles carry over into this
                    // frame.
                    if (needsSubdivision(tileNode, maxZoom, elevation, subdivisionThreshold, mapViewFrameContext, targetProjectionMatrix, nwCorner, seCorner)) {
                        // subdivide and check child nodes
                        tileNode.children.forEach { updateNode(frustumCuller, mapViewFrameContext, elevation, maxZoom, subdivisionThreshold, targetProjectionMatrix, terrainTileLayer, it) }
                        return
                    } // else: draw what we have
                }
            }

            // Reached by a visible Culled or Subdivided node that no longer needs subdivision. For
            // a Subdivided node, replacing the state drops its children.
            useParentTile(tileNode, terrainTileLayer)
        }

        /**
         * Depth-first draw in which only Drawable nodes issue draw calls.
         */
        private fun drawNode(
            terrainTileLayer: TerrainTileLayer,
            mapViewFrameContext: MapViewFrameContext,
            mesh: Mesh,
            tileNode: TileNode
        ) {
            when (val state = tileNode.state) {
                is TileNode.NodeState.Culled -> {} // do nothing
                is TileNode.NodeState.Subdivided -> state.children.forEach { drawNode(terrainTileLayer, mapViewFrameContext, mesh, it) }
                is TileNode.NodeState.Drawable -> terrainTileLayer.drawTile(mapViewFrameContext, mesh, tileNode.index, state)
            }
        }

        private fun markCulled(tileNode: TileNode) {
            // Because children reads only from Subdivided, this also discards any children.
            tileNode.state = TileNode.NodeState.Culled
        }

        /**
         * Starts at the node's own index, so a loaded tile of its own gives depth 0, then climbs
         * one zoom level per miss. For example, a zoom 7 node whose nearest loaded ancestor is at
         * zoom 5 becomes Drawable with depth 2.
         */
        private fun useParentTile(tileNode: TileNode, terrainTileLayer: TerrainTileLayer) {
            var tileIndex = tileNode.index
            while (true) {
                // find a parent and show that
                val tile = terrainTileLayer.getTile(tileIndex)
                if (tile != null) {
                    tileNode.state = TileNode.NodeState.Drawable(tile, tileIndex.uvTransformTo(tileNode.index), tileNode.index.zoom - tileIndex.zoom)
                    return
                } else {
                    tileIndex = tileIndex.atZoom(tileIndex.zoom - 1)
                    // Below the root zoom, a Tile() built with no arguments is used, with depth
                    // one more than the node's distance from the root zoom. Any tile later found
                    // in the tree has a smaller depth, so assignFallbackTiles replaces this one
                    // whenever such a tile reaches the node.
                    if (tileIndex.zoom < terrainTileLayer.rootIndex.zoom) {
                        // no loaded ancestor above the root level: use an empty tile
                        tileNode.state = TileNode.NodeState.Drawable(Tile(), tileIndex.uvTransformTo(tileNode.index), tileNode.index.zoom - tileIndex.zoom)
                        return
                    }
                }
            }
        }

        /**
         * Never subdivides at or beyond maxZoom. Otherwise it projects the corners nw, ne, se and
         * sw with the view-projection matrix, then scales their x and y by targetProjectionMatrix
         * and halves them. A full screen width of 2 in normalized device coordinates thus becomes
         * the view width in dp.
         */
        private fun needsSubdivision(
            tileNode: TileNode,
            maxZoom: Int,
            elevation: Float,
            subdivisionThreshold: Float,
            mapViewFrameContext: MapViewFrameContext,
            targetProjectionMatrix: Matrix4,
            nwCorner: Vector3,
            seCorner: Vector3
        ): Boolean {
            if (tileNode.index.zoom >= maxZoom) {
                return false
            }

            val points = listOf(
                nwCorner,
                Vector3(seCorner.x, nwCorner.y, elevation),
                seCorner,
                Vector3(nwCorner.x, seCorner.y, elevation)
            )
                .map { it.transformBy(mapViewFrameContext.viewProjectionMatrix) }
                .map { projectedPoint ->
                    projectedPoint.toVector2().transformBy(targetProjectionMatrix).div(2f)
                }

            // longest projected edge of the tile compared with the threshold
            return listOf(
                points[1].minus(points[0]).length,
                points[2].minus(points[1]).length,
                points[3].minus(points[2]).length,
                points[0].minus(points[3]).length,
            ).max() > subdivisionThreshold
        }

        /**
         * subdivide replaces the state with four new Culled children, so each child starts in the
         * Culled branch of updateNode.
         */
        private fun updateChildren(
            frustumCuller: FrustumCuller,
            mapViewFrameContext: MapViewFrameContext,
            elevation: Float,
            maxZoom: Int,
            subdivisionThreshold: Float,
            targetProjectionMatrix: Matrix4,
            terrainTileLayer: TerrainTileLayer,
            tileNode: TileNode
        ) {
            tileNode.subdivide().forEach {
                updateNode(frustumCuller, mapViewFrameContext, elevation, maxZoom, subdivisionThreshold, targetProjectionMatrix, terrainTileLayer, it)
            }
        }
    }
}
