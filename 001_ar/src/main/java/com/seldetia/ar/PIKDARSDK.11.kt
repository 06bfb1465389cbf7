/*
 * Keeps model renderables in the scene graph in line with per-asset and per-anchor overrides of
 * scale, physics type and editability. Each resolve method takes an override first and falls back
 * to asset metadata, or to true for editability. The refresh methods look up an existing spec by
 * id and upsert a copy only when a value changed, so they never create specs. Asset specs are
 * refreshed under the asset id and anchored specs under the anchor id. geoAnchorManager and
 * assetManager are lateinit and must be assigned before any of these methods run.
 */
package com.seldetia.ar

import android.opengl.Matrix
import android.util.Log
import com.seldetia.ar.core.ar.GeoAnchorManager
import com.seldetia.ar.models.ColliderShape
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PhysicsConfig
import com.seldetia.ar.models.PhysicsType
import com.seldetia.ar.services.PIKDAssetManager
import com.seldetia.ar.ui.SceneGraphController
import com.seldetia.ar.ui.SceneGraphController.RenderableSpec
import kotlin.math.abs
import kotlin.math.sqrt

object PIKDARSDK {
  private var config: PIKDConfig? = null
  private val sceneGraphController = SceneGraphController()
  private lateinit var geoAnchorManager: GeoAnchorManager
  internal lateinit var assetManager: PIKDAssetManager
  /**
   * Keyed by asset id, while anchorScaleOverrides is keyed by anchor id. An anchor entry beats the
   * asset entry when scale is resolved for that anchor.
   */
  private val assetPhysicsOverrides = mutableMapOf<String, PhysicsType>()
  private val assetScaleOverrides = mutableMapOf<String, Float>()
  private val assetEditableOverrides = mutableMapOf<String, Boolean>()
  private val anchorScaleOverrides = mutableMapOf<String, Float>()

  /**
   * Does nothing if the asset is unknown. Scale, physics and editability are pushed to the spec
   * whose id equals the asset id. Each anchor of the asset then gets only scale and physics, so
   * its editable flag stays as it was created.
   */
  private fun refreshAssetRenderables(assetId: String) {
    val asset = assetManager.getAsset(assetId) ?: return
    val scale = resolveAssetScale(asset)
    updateSpecScale(assetId, scale)
    val physics = resolveAssetPhysics(asset)
    updateSpecPhysics(assetId, physics)
    val editable = resolveAssetEditable(assetId)
    updateSpecEditable(assetId, editable)
    val anchors = geoAnchorManager.getAnchorsForAsset(assetId)
    anchors.forEach { anchor ->
      val anchorScale = resolveAssetScale(asset, anchor.id)
      updateSpecScale(anchor.id, anchorScale)
      val anchorPhysics = resolveAssetPhysics(asset)
      updateSpecPhysics(anchor.id, anchorPhysics)
    }
  }

  /**
   * Both the anchor and the asset it points to must resolve, or nothing changes.
   */
  private fun refreshAnchorRenderable(anchorId: String) {
    val anchor = geoAnchorManager.getAnchor(anchorId) ?: return
    val asset = assetManager.getAsset(anchor.assetId) ?: return
    val scale = resolveAssetScale(asset, anchorId)
    updateSpecScale(anchorId, scale)
    val physics = resolveAssetPhysics(asset)
    updateSpecPhysics(anchorId, physics)
  }

  /**
   * Returns without change when no spec has this id, when the spec is not a ModelRenderableSpec,
   * or when the value is already equal. The physics and editable variants below follow the same
   * rule.
   */
  private fun updateSpecScale(specId: String, newScale: Float) {
    val current = sceneGraphController.getRenderable(specId) as? RenderableSpec.ModelRenderableSpec ?: return
    if (current.scaleToUnits == newScale) return
    sceneGraphController.upsert(current.copy(scaleToUnits = newScale))
  }

  private fun updateSpecPhysics(specId: String, newPhysics: PhysicsType) {
    val current = sceneGraphController.getRenderable(specId) as? RenderableSpec.ModelRenderableSpec ?: return
    if (current.physicsType == newPhysics) return
    sceneGraphController.upsert(current.copy(physicsType = newPhysics))
  }

  private fun updateSpecEditable(specId: String, editable: Boolean) {
    val current = sceneGraphController.getRenderable(specId) as? RenderableSpec.ModelRenderableSpec ?: return
    if (current.editable == editable) return
    sceneGraphController.upsert(current.copy(editable = editable))
  }

  /**
   * Returns false only when the asset has no local file path; otherwise it builds a spec and
   * upserts it, replacing any spec with the same id. The stored editable flag is the caller's flag
   * ANDed with the resolved one. For example, caller true with an asset override of false gives
   * false, and any anchorId gives false.
   */
  private fun upsertModelRenderableSpec(
    specId: String,
    asset: PIKDAsset,
    position: FloatArray,
    rotation: FloatArray,
    editable: Boolean,
    anchorId: String? = null
  ): Boolean {

    val filePath = resolveRenderableFilePath(asset)
    if (filePath == null) {
      Log.e("PIKDARSDK", "[RENDERABLE] \u274c Missing local file path for assetId=${asset.id} specId=$specId localUrl=${asset.localUrl}")
      return false
    }

    val scale = resolveAssetScale(asset, anchorId)
    val physics = resolveAssetPhysics(asset)
    val allowEditable = if (anchorId != null) {
      // Anchored renderables are never editable.
      false
    } else {
      resolveAssetEditable(asset.id)
    }

    Log.d(
      "PIKDARSDK",
      "[RENDERABLE] upsert specId=$specId assetId=${asset.id} filePath=$filePath editable=${editable && allowEditable} anchorId=$anchorId scaleToUnits=$scale autoAnimate=${asset.metadata.autoAnimate} physics=${physics} animations=${asset.animationDefinitions.size} metadataScale=[${formatFloat(asset.metadata.scale.x)}, ${formatFloat(asset.metadata.scale.y)}, ${formatFloat(asset.metadata.scale.z)}] configAutoScaling=${config?.enableAutoScaling} configAssetTargetScale=${config?.assetTargetScale?.let { formatFloat(it) }}"
    )

    val spec = RenderableSpec.ModelRenderableSpec(
      id = specId,
      assetId = asset.id,
      localFilePath = filePath,
      position = position,
      rotationQuaternion = rotation,
      scaleToUnits = scale,
      enableAnimations = asset.metadata.autoAnimate,
      editable = editable && allowEditable,
      physicsType = physics
    )

    sceneGraphController.upsert(spec)

    Log.d("PIKDARSDK", "[RENDERABLE] \u2705 Upserted model spec specId=$specId")

    return true
  }

  private fun removeRenderableSpec(specId: String) {
    sceneGraphController.remove(specId)
  }

  /**
   * Uses the path component of localUrl and falls back to its full string form when that path is
   * null.
   */
  private fun resolveRenderableFilePath(asset: PIKDAsset): String? {
    val uri = asset.localUrl ?: return null
    return uri.path ?: uri.toString()
  }

  /**
   * A quarter of the scale, clamped to 0.03..0.75. Scale 2 gives 0.5, scale 0.04 gives 0.01 raised
   * to 0.03, and scale 4 gives 1 lowered to 0.75.
   */
  private fun estimateHalfExtentsFromScale(scaleToUnits: Float): FloatArray {
    val base = (scaleToUnits * 0.25f).coerceIn(0.03f, 0.75f)
    return floatArrayOf(base, base, base)
  }

  /**
   * BOX needs at least three size entries. CAPSULE needs a radius and a positive second size
   * entry, which serves as its height. TRIMESH_FALLBACK_BOX is always rejected.
   */
  private fun isValidColliderConfig(config: PhysicsConfig): Boolean {
    return when (config.colliderShape) {
      null, ColliderShape.AUTO -> true
      ColliderShape.BOX -> (config.colliderSize?.size ?: 0) >= 3
      ColliderShape.SPHERE -> config.colliderRadius != null
      ColliderShape.CAPSULE -> config.colliderRadius != null && (config.colliderSize?.size ?: 0) >= 2 && (config.colliderSize?.getOrNull(1) ?: 0f) > 0f
      ColliderShape.TRIMESH_FALLBACK_BOX -> false
    }
  }

  /**
   * A null config, AUTO or TRIMESH_FALLBACK_BOX, or a BOX without a size, all fall back to the
   * scale estimate. Every other extent is kept at 0.001 or more.
   */
  private fun colliderHalfExtents(config: PhysicsConfig?, scaleToUnits: Float): FloatArray {
    val offset = config?.colliderOffset
    val extents = when (config?.colliderShape) {
      null, ColliderShape.AUTO -> estimateHalfExtentsFromScale(scaleToUnits)
      ColliderShape.BOX -> {
        val size = config.colliderSize ?: return estimateHalfExtentsFromScale(scaleToUnits)
        floatArrayOf(
          (size[0] * 0.5f).coerceAtLeast(0.001f),
          (size[1] * 0.5f).coerceAtLeast(0.001f),
          (size[2] * 0.5f).coerceAtLeast(0.001f)
        )
      }
      ColliderShape.SPHERE -> {
        val r = (config.colliderRadius ?: 0f).coerceAtLeast(0.001f)
        floatArrayOf(r, r, r)
      }
      ColliderShape.CAPSULE -> {
        val r = (config.colliderRadius ?: 0f).coerceAtLeast(0.001f)
        // Height is at least the diameter. Radius 0.1 with height 0.1 becomes 0.2, giving extents
        // [0.1, 0.1, 0.1].
        val height = (config.colliderSize?.getOrNull(1) ?: (r * 2f)).coerceAtLeast(r * 2f)
        floatArrayOf(r, height * 0.5f, r)
      }
      ColliderShape.TRIMESH_FALLBACK_BOX -> estimateHalfExtentsFromScale(scaleToUnits)
    }
    if (offset != null && config?.colliderShape != null && config.colliderShape != ColliderShape.AUTO) {
      // An offset leaves the half extents unchanged.
    }
    return extents
  }

  /**
   * Expects x, y, z, w order. A null array or one shorter than four is returned as is. A near-zero
   * length yields the identity quaternion, and [0, 0, 0, 2] becomes [0, 0, 0, 1].
   */
  private fun normalizeQuaternion(rotation: FloatArray?): FloatArray? {
    if (rotation == null || rotation.size < 4) return rotation
    val x = rotation[0]
    val y = rotation[1]
    val z = rotation[2]
    val w = rotation[3]
    val len = sqrt(x * x + y * y + z * z + (w * w).coerceAtLeast(0.0f))
    if (len <= 1e-5f) {
      return floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
    }
    return floatArrayOf(x / len, y / len, z / len, w / len)
  }

  /**
   * Takes the NDC point with w = 1 through the inverse view-projection matrix and divides by the
   * resulting w. Returns null when w is within 1e-6 of zero, because the divide would blow up.
   */
  private fun unproject(
    inverseViewProjection: FloatArray,
    ndcX: Float,
    ndcY: Float,
    ndcZ: Float
  ): FloatArray? {
    val clip = floatArrayOf(ndcX, ndcY, ndcZ, 1.0f)
    val world = FloatArray(4)
    Matrix.multiplyMV(world, 0, inverseViewProjection, 0, clip, 0)
    val w = world[3]
    if (abs(w) <= 1e-6f) return null
    return floatArrayOf(world[0] / w, world[1] / w, world[2] / w)
  }

  /**
   * Order is anchor override, then asset override, then metadata. An anchor override of 1.5 beats
   * an asset override of 2.0 for that anchor only, while other anchors of the asset get 2.0.
   */
  private fun resolveAssetScale(asset: PIKDAsset, anchorId: String? = null): Float {
    val anchorOverride = anchorId?.let { synchronized(anchorScaleOverrides) { anchorScaleOverrides[it] } }
    val override = synchronized(assetScaleOverrides) { assetScaleOverrides[asset.id] }
    val metadataScale = asset.metadata.scaleToUnits()
    val resolved = anchorOverride ?: override ?: metadataScale

    val source = when {
      anchorOverride != null -> "anchorOverride"
      override != null -> "assetOverride"
      else -> "metadata"
    }

    Log.d(
      "PIKDARSDK",
      "[SCALE-RESOLVE] assetId=${asset.id} anchorId=$anchorId source=$source resolved=${formatFloat(resolved)} metadataScaleToUnits=${formatFloat(metadataScale)} metadataScaleXYZ=[${formatFloat(asset.metadata.scale.x)}, ${formatFloat(asset.metadata.scale.y)}, ${formatFloat(asset.metadata.scale.z)}] configAutoScaling=${config?.enableAutoScaling} configAssetTargetScale=${config?.assetTargetScale?.let { formatFloat(it) }}"
    )

    return resolved
  }

  /**
   * The physics type has no per-anchor level, so every anchor of an asset shares the asset's
   * physics.
   */
  private fun resolveAssetPhysics(asset: PIKDAsset): PhysicsType {
    return assetPhysicsOverrides[asset.id] ?: asset.metadata.physicsType
  }

  /**
   * Assets are editable unless an override says otherwise.
   */
  private fun resolveAssetEditable(assetId: String): Boolean {
    return assetEditableOverrides[assetId] ?: true
  }
}
