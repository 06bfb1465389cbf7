/*
 * Simulates box-shaped bodies that fall under gravity onto flat rectangular ground planes and
 * collide with one another, with every call made on the main thread. Bodies and planes live in
 * insertion-ordered maps. start must come before registering, resetting or pushing bodies, because
 * those calls return a no-op until the runtime is running; destroy empties both maps and blocks
 * any later start. Each tick integrates velocities and positions, then lifts bodies out of ground
 * planes, then separates overlapping box pairs with impulses, and finally settles slow grounded
 * bodies to rest. Contacts are tracked as ordered pair keys, so the listener hears a contact only
 * on the first tick of an unbroken run of contact ticks.
 */
package com.seldetia.ar.physics

import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PhysicsConfig
import com.seldetia.ar.models.PhysicsType
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Lightweight hand-rolled physics runtime: axis-aligned box bodies, horizontal ground planes,
 * gravity, damping and impulse-based collision response.
 */
class HandRolledPhysicsRuntime(
  private val gravityY: Float = -9.81f
) : PhysicsRuntime {

  /**
   * Mutable per-instance state that tick edits in place; rotation is stored and reported but tick
   * never changes it, and STATIC or NONE bodies start at rest.
   */
  private data class Body(
    val instanceId: String,
    var config: PhysicsConfig,
    var position: FloatArray,
    var rotation: FloatArray,
    val halfExtents: FloatArray,
    var velocity: FloatArray = floatArrayOf(0f, 0f, 0f),
    var angularVelocity: FloatArray = floatArrayOf(0f, 0f, 0f),
    var atRest: Boolean = config.type == PhysicsType.STATIC || config.type == PhysicsType.NONE
  )

  /**
   * Collision code treats a plane as horizontal at position[1], spanning sizeMeters[0] along x and
   * sizeMeters[1] along z around its position; the stored rotation is not consulted.
   */
  private data class GroundPlane(
    val planeId: String,
    val position: FloatArray,
    val rotation: FloatArray,
    val sizeMeters: FloatArray
  )

  /**
   * Insertion order fixes the order in which bodies are integrated and the i<j order in which
   * pairs are resolved.
   */
  private val bodies = LinkedHashMap<String, Body>()
  private val groundPlanes = LinkedHashMap<String, GroundPlane>()
  private var contactListener: ((PhysicsContact) -> Unit)? = null

  private var running = false
  private var destroyed = false
  /**
   * Pair keys that were already reported and are still touching; a key in this set stops the
   * listener from firing again for that pair.
   */
  private val activeContacts = mutableSetOf<String>()
  /**
   * Pair keys touched during the current tick, cleared at the start of each tick and used
   * afterwards to prune activeContacts.
   */
  private val contactsThisTick = mutableSetOf<String>()

  override fun start() {
    PhysicsRuntime.assertMainThread()
    // A destroyed runtime ignores start, so it can never run again.
    if (destroyed) return
    running = true
  }

  override fun stop() {
    PhysicsRuntime.assertMainThread()
    running = false
  }

  override fun destroy() {
    PhysicsRuntime.assertMainThread()
    running = false
    destroyed = true
    bodies.clear()
    groundPlanes.clear()
  }

  override fun tick(deltaTimeMs: Long) {
    PhysicsRuntime.assertMainThread()
    if (!running || destroyed) return
    if (bodies.isEmpty()) return

    // The frame time is clamped to 0..100 ms; for example 250 ms becomes a 0.1 s step, and a
    // negative delta becomes 0, which skips the tick.
    val dt = (deltaTimeMs.coerceIn(0L, MAX_FRAME_MS).toFloat()) / 1000f
    if (dt == 0f) return

    contactsThisTick.clear()

    // Integrate
    bodies.values.forEach { body ->
      if (!isDynamicLike(body.config.type)) {
        // STATIC and NONE bodies are zeroed and held at rest on every tick, so velocity set on
        // them elsewhere never moves them.
        body.velocity[0] = 0f; body.velocity[1] = 0f; body.velocity[2] = 0f
        body.atRest = true
        return@forEach
      }

      if (body.config.allowsSleep == false) {
        body.atRest = false
      }

      val gravityScale = body.config.gravityScale ?: 1f
      // Every dynamic body is integrated on every tick, even one marked at rest; the rest flag is
      // recomputed in the settle pass below. With gravityY -9.81, scale 1 and dt 0.016, vy drops
      // by about 0.157 per tick.
      body.velocity[1] += gravityY * gravityScale * dt

      val linearDamping = (body.config.linearDamping ?: 0f).coerceAtLeast(0f)
      if (linearDamping > 0f) {
        // The factor 1 - k·dt is clamped to 0..1; with k 0.5 and dt 0.1 velocity keeps 95% per
        // tick, and k at or above 1/dt stops the body outright.
        val damp = (1f - linearDamping * dt).coerceIn(0f, 1f)
        body.velocity[0] *= damp
        body.velocity[1] *= damp
        body.velocity[2] *= damp
      }

      // Position advances with the velocity already updated this tick by gravity and damping.
      body.position[0] += body.velocity[0] * dt
      body.position[1] += body.velocity[1] * dt
      body.position[2] += body.velocity[2] * dt

      // Angular velocity is only damped and reported; nothing turns it into rotation.
      val angularDamping = (body.config.angularDamping ?: 0f).coerceAtLeast(0f)
      if (angularDamping > 0f) {
        val damp = (1f - angularDamping * dt).coerceIn(0f, 1f)
        body.angularVelocity[0] *= damp
        body.angularVelocity[1] *= damp
        body.angularVelocity[2] *= damp
      }

      // Rotation is not integrated; it stays as set.
      body.atRest = false
    }

    // Ground plane contacts
    bodies.values.forEach { body ->
      if (!isDynamicLike(body.config.type)) return@forEach
      // Ground contacts are resolved before body pairs, so positions pushed by pair resolution are
      // not checked against planes again until the next tick.
      resolveGroundPlaneCollisions(body, dt)
    }

    resolveBodyCollisions()

    // Sleep settles
    bodies.values.forEach { body ->
      if (!isDynamicLike(body.config.type)) return@forEach
      val speedSq = body.velocity[0]*body.velocity[0] + body.velocity[1]*body.velocity[1] + body.velocity[2]*body.velocity[2]
      // A body sleeps only if its speed is at most 0.015 m/s, its bottom is within 0.02 m of a
      // plane whose footprint contains its centre, and allowsSleep is not false; null counts as
      // allowed.
      if (body.config.allowsSleep != false && speedSq <= REST_SPEED_EPSILON_SQ && isSettledOnGround(body)) {
        body.velocity[0] = 0f; body.velocity[1] = 0f; body.velocity[2] = 0f
        body.angularVelocity[0] = 0f; body.angularVelocity[1] = 0f; body.angularVelocity[2] = 0f
        body.atRest = true
      }
    }

    // Prune stale pair keys no longer in contact
    activeContacts.retainAll(contactsThisTick)
  }

  override fun registerBody(
    instanceId: String,
    config: PhysicsConfig,
    initialPosition: FloatArray,
    initialRotation: FloatArray,
    aabbHalfExtents: FloatArray
  ): PhysicsResult<Unit> {
    PhysicsRuntime.assertMainThread()
    // Registration is refused until start; an existing id is overwritten and keeps its original
    // place in the map order.
    if (destroyed || !running) return PhysicsResult.noOp(NoOpReason.SessionNotRunning)
    // Validation checks only array lengths; extra elements are ignored.
    if (!validateVec3(initialPosition) || !validateQuat(initialRotation) || !validateVec3(aabbHalfExtents)) {
      return PhysicsResult.Failure(PIKDError.InvalidConfiguration)
    }

    val normalized = config.normalized()
    // Inputs are copied into new arrays so caller arrays cannot alter body state later, and each
    // half extent is raised to at least 0.02 m.
    bodies[instanceId] = Body(
      instanceId = instanceId,
      config = normalized,
      position = floatArrayOf(initialPosition[0], initialPosition[1], initialPosition[2]),
      rotation = floatArrayOf(initialRotation[0], initialRotation[1], initialRotation[2], initialRotation[3]),
        halfExtents = floatArrayOf(
            aabbHalfExtents[0].coerceAtLeast(MIN_HALF_EXTENT),
            aabbHalfExtents[1].coerceAtLeast(MIN_HALF_EXTENT),
            aabbHalfExtents[2].coerceAtLeast(MIN_HALF_EXTENT)
        ),
      atRest = normalized.type == PhysicsType.STATIC || normalized.type == PhysicsType.NONE
    )
    return PhysicsResult.success()
  }

  /**
   * Unlike registration, removal works whether or not the runtime is running.
   */
  override fun unregisterBody(instanceId: String): PhysicsResult<Unit> {
    PhysicsRuntime.assertMainThread()
    val removed = bodies.remove(instanceId) != null
    return if (removed) PhysicsResult.success() else PhysicsResult.noOp(NoOpReason.InstanceNotFound)
  }

  override fun isPhysicsDriven(instanceId: String): Boolean {
    val body = bodies[instanceId] ?: return false
    // Reports false while stopped, even for dynamic bodies.
    return running && isDynamicLike(body.config.type)
  }

  override fun isAtRest(instanceId: String): Boolean = bodies[instanceId]?.atRest ?: false

  override fun getCurrentPose(instanceId: String): PhysicsPose? {
    val body = bodies[instanceId] ?: return null
    // Returns fresh arrays, so callers cannot move the body through the pose.
    return PhysicsPose(
      position = floatArrayOf(body.position[0], body.position[1], body.position[2]),
      rotation = floatArrayOf(body.rotation[0], body.rotation[1], body.rotation[2], body.rotation[3])
    )
  }

  override fun getBodyState(instanceId: String): PhysicsBodyState? {
    val body = bodies[instanceId] ?: return null
    return PhysicsBodyState(
      instanceId = body.instanceId,
      position = body.position.copyOf(),
      rotation = body.rotation.copyOf(),
      linearVelocity = body.velocity.copyOf(),
      angularVelocity = body.angularVelocity.copyOf(),
      isSleeping = body.atRest,
      isTracked = isDynamicLike(body.config.type)
    )
  }

  override fun resetBody(
    instanceId: String,
    position: FloatArray,
    rotation: FloatArray,
    clearVelocity: Boolean,
    wake: Boolean
  ): PhysicsResult<Unit> {
    PhysicsRuntime.assertMainThread()
    if (destroyed || !running) return PhysicsResult.noOp(NoOpReason.SessionNotRunning)
    // Array lengths are validated before the id is looked up, so malformed input fails even for an
    // unknown id.
    if (!validateVec3(position) || !validateQuat(rotation)) return PhysicsResult.Failure(PIKDError.InvalidConfiguration)

    val body = bodies[instanceId] ?: return PhysicsResult.noOp(NoOpReason.InstanceNotFound)
    body.position = floatArrayOf(position[0], position[1], position[2])
    body.rotation = floatArrayOf(rotation[0], rotation[1], rotation[2], rotation[3])
    if (clearVelocity) {
      body.velocity = floatArrayOf(0f, 0f, 0f)
      body.angularVelocity = floatArrayOf(0f, 0f, 0f)
    }
    // With wake false the previous flag is kept, though the next tick recomputes it for dynamic
    // bodies anyway.
    body.atRest = if (wake) false else body.atRest
    // Dropping this body's pair keys makes its next overlap report a fresh begin-contact.
    activeContacts.removeAll { it.startsWith("$instanceId|") || it.endsWith("|$instanceId") }
    return PhysicsResult.success()
  }

  override fun applyImpulse(instanceId: String, direction: FloatArray, magnitude: Float): PhysicsResult<Unit> {
    PhysicsRuntime.assertMainThread()
    if (destroyed || !running) return PhysicsResult.noOp(NoOpReason.SessionNotRunning)
    if (!validateVec3(direction)) return PhysicsResult.Failure(PIKDError.InvalidConfiguration)

    val body = bodies[instanceId] ?: return PhysicsResult.noOp(NoOpReason.InstanceNotFound)
    if (!isDynamicLike(body.config.type)) return PhysicsResult.noOp(NoOpReason.InstanceNotDynamic)

    val dx = direction[0]; val dy = direction[1]; val dz = direction[2]
    val len = sqrt(dx * dx + dy * dy + dz * dz)
    // A near-zero direction is rejected because it cannot be normalised; after normalising, only
    // magnitude sets the speed change.
    if (len <= 0.00001f) return PhysicsResult.Failure(PIKDError.InvalidConfiguration)

    val nx = dx / len; val ny = dy / len; val nz = dz / len
    val mass = (body.config.massKg ?: DEFAULT_MASS_KG).coerceAtLeast(PhysicsConfig.MIN_MASS_KG)
    val impulse = magnitude.coerceAtLeast(0f)
    // For example magnitude 2 on a 0.5 kg body adds 4 m/s along the direction; a negative
    // magnitude is clamped to 0, yet the call still succeeds and wakes bodies.
    val deltaV = impulse / mass
    body.velocity[0] += nx * deltaV
    body.velocity[1] += ny * deltaV
    body.velocity[2] += nz * deltaV
    body.atRest = false
    // Every other dynamic body whose wakeOnContact is not false is woken too.
    wakeContactResponsiveBodies(except = instanceId)
    return PhysicsResult.success()
  }

  override fun setVelocity(
    instanceId: String,
    linearVelocity: FloatArray,
    angularVelocity: FloatArray
  ): PhysicsResult<Unit> {
    PhysicsRuntime.assertMainThread()
    if (destroyed || !running) return PhysicsResult.noOp(NoOpReason.SessionNotRunning)
    if (!validateVec3(linearVelocity) || !validateVec3(angularVelocity)) return PhysicsResult.Failure(PIKDError.InvalidConfiguration)

    val body = bodies[instanceId] ?: return PhysicsResult.noOp(NoOpReason.InstanceNotFound)
    if (!isDynamicLike(body.config.type)) return PhysicsResult.noOp(NoOpReason.InstanceNotDynamic)
    // The new arrays replace the old ones instead of being written into them.
    body.velocity = floatArrayOf(linearVelocity[0], linearVelocity[1], linearVelocity[2])
    body.angularVelocity = floatArrayOf(angularVelocity[0], angularVelocity[1], angularVelocity[2])
    body.atRest = false
    wakeContactResponsiveBodies(except = instanceId)
    return PhysicsResult.success()
  }

  override fun wakeBody(instanceId: String): PhysicsResult<Unit> {
    PhysicsRuntime.assertMainThread()
    if (destroyed || !running) return PhysicsResult.noOp(NoOpReason.SessionNotRunning)

    val body = bodies[instanceId] ?: return PhysicsResult.noOp(NoOpReason.InstanceNotFound)
    if (!isDynamicLike(body.config.type)) return PhysicsResult.noOp(NoOpReason.InstanceNotDynamic)
    body.atRest = false
    activeContacts.removeAll { it.startsWith("$instanceId|") || it.endsWith("|$instanceId") }
    return PhysicsResult.success()
  }

  override fun wakeBodies(instanceIds: List<String>): PhysicsResult<Unit> {
    // Stops at the first non-success and returns it; bodies earlier in the list stay woken.
    instanceIds.forEach { id ->
      when (val result = wakeBody(id)) {
        is PhysicsResult.Success -> Unit
        is PhysicsResult.NoOp -> return result
        is PhysicsResult.Failure -> return result
      }
    }
    return PhysicsResult.success()
  }

  override fun setContactListener(listener: ((PhysicsContact) -> Unit)?) {
    // This setter has no main-thread check; the listener is called synchronously from tick.
    contactListener = listener
  }

  override fun placeGroundPlane(
    planeId: String,
    position: FloatArray,
    rotation: FloatArray,
    sizeMeters: FloatArray
  ): PhysicsResult<Unit> {
    PhysicsRuntime.assertMainThread()
    if (destroyed || !running) return PhysicsResult.noOp(NoOpReason.SessionNotRunning)
    // A plane needs only two size values, width along x and depth along z.
    if (!validateVec3(position) || !validateQuat(rotation) || sizeMeters.size < 2) {
      return PhysicsResult.Failure(PIKDError.InvalidConfiguration)
    }
    // A plane with the same id is replaced; each size is raised to at least 0.05 m.
    groundPlanes[planeId] = GroundPlane(
      planeId = planeId,
      position = floatArrayOf(position[0], position[1], position[2]),
      rotation = floatArrayOf(rotation[0], rotation[1], rotation[2], rotation[3]),
      sizeMeters = floatArrayOf(
        sizeMeters[0].coerceAtLeast(MIN_PLANE_SIZE),
        sizeMeters[1].coerceAtLeast(MIN_PLANE_SIZE)
      )
    )
    return PhysicsResult.success()
  }

  override fun removeGroundPlane(planeId: String): PhysicsResult<Unit> {
    PhysicsRuntime.assertMainThread()
    val removed = groundPlanes.remove(planeId) != null
    return if (removed) PhysicsResult.success() else PhysicsResult.noOp(NoOpReason.GroundPlaneNotFound)
  }

  private fun resolveGroundPlaneCollisions(body: Body, dt: Float) {
    // A null restitution falls back to the per-type default, and both coefficients are clamped to
    // the PhysicsConfig limits.
    val restitution = (body.config.restitution ?: defaultRestitutionForType(body.config.type)).coerceIn(PhysicsConfig.MIN_RESTITUTION, PhysicsConfig.MAX_RESTITUTION)
    val friction = (body.config.friction ?: DEFAULT_FRICTION).coerceIn(PhysicsConfig.MIN_FRICTION, PhysicsConfig.MAX_FRICTION)

    groundPlanes.values.forEach { plane ->
      val halfW = plane.sizeMeters[0] * 0.5f
      val halfD = plane.sizeMeters[1] * 0.5f
      val dx = body.position[0] - plane.position[0]
      val dz = body.position[2] - plane.position[2]
      // Only the body centre is tested against the footprint, so a box whose centre lies past the
      // edge is not held by that plane.
      if (kotlin.math.abs(dx) > halfW || kotlin.math.abs(dz) > halfD) return@forEach

      val floorY = plane.position[1]
      val bottomY = body.position[1] - body.halfExtents[1]
      // For example, centre y 0.04 with half height 0.05 over a floor at 0 gives bottom -0.01, a
      // contact, and the body is lifted to y 0.05.
      if (bottomY < floorY) {
        emitBeginContact(
          bodyA = body.instanceId,
          bodyB = plane.planeId,
          position = floatArrayOf(body.position[0], floorY, body.position[2]),
          normal = floatArrayOf(0f, 1f, 0f),
          impulse = kotlin.math.abs(body.velocity[1] * (body.config.massKg ?: DEFAULT_MASS_KG))
        )

        body.position[1] = floorY + body.halfExtents[1]
        // Only downward motion is reflected; a body already moving up keeps its velocity after
        // being lifted onto the plane. An impact no faster than two ticks of gravity is a resting
        // contact and stops, so a resting body does not bounce forever and can fall asleep.
        if (body.velocity[1] < 0f) {
          val restingImpact = kotlin.math.abs(gravityY * (body.config.gravityScale ?: 1f) * dt) * 2f
          // With gravity 9.81, scale 1 and dt 0.016 the threshold is about 0.314 m/s: vy -0.2
          // becomes 0, while vy -2 with restitution 0.6 becomes 1.2.
          body.velocity[1] = if (-body.velocity[1] <= restingImpact) 0f else -body.velocity[1] * restitution
        }
        // A fixed 0.35 step is used instead of dt, so friction 0.6 keeps 79% of horizontal speed
        // on each contacting tick, whatever the frame rate.
        val lateralDamp = (1f - friction * GROUND_FRICTION_DT).coerceIn(0f, 1f)
        body.velocity[0] *= lateralDamp
        body.velocity[2] *= lateralDamp
      }
    }
  }

  private fun resolveBodyCollisions() {
    // A snapshot list lets every unordered pair be visited once; pairs where neither body is
    // dynamic are skipped.
    val list = bodies.values.toList()
    for (i in 0 until list.size) {
      val a = list[i]
      for (j in i + 1 until list.size) {
        val b = list[j]
        if (!isDynamicLike(a.config.type) && !isDynamicLike(b.config.type)) continue

        val dx = a.position[0] - b.position[0]
        val dy = a.position[1] - b.position[1]
        val dz = a.position[2] - b.position[2]
        // Per-axis overlap is the sum of half extents minus the centre distance; all three must be
        // positive, so boxes exactly touching do not collide.
        val overlapX = (a.halfExtents[0] + b.halfExtents[0]) - kotlin.math.abs(dx)
        val overlapY = (a.halfExtents[1] + b.halfExtents[1]) - kotlin.math.abs(dy)
        val overlapZ = (a.halfExtents[2] + b.halfExtents[2]) - kotlin.math.abs(dz)
        if (overlapX <= 0f || overlapY <= 0f || overlapZ <= 0f) continue

        // The normal lies on the axis of least overlap and points from b towards a.
        val normal = minimumOverlapNormal(dx, dy, dz, overlapX, overlapY, overlapZ)
        val contactPoint = floatArrayOf(
          (a.position[0] + b.position[0]) * 0.5f,
          (a.position[1] + b.position[1]) * 0.5f,
          (a.position[2] + b.position[2]) * 0.5f
        )
        // The reported impulse is relative speed times a's raw mass only.
        val impulse = relativeSpeed(a, b) * (a.config.massKg ?: DEFAULT_MASS_KG)
        emitBeginContact(a.instanceId, b.instanceId, contactPoint, normal, impulse)
        wakeOnContactIfNeeded(a)
        wakeOnContactIfNeeded(b)
        // The smallest overlap is the penetration depth along the chosen normal.
        resolvePairCollision(a, b, normal, minOf(overlapX, overlapY, overlapZ))
      }
    }
  }

  private fun wakeOnContactIfNeeded(body: Body) {
    if (body.config.wakeOnContact == false) return
    if (!isDynamicLike(body.config.type)) return
    body.atRest = false
  }

  private fun wakeContactResponsiveBodies(except: String? = null) {
    bodies.values.forEach { body ->
      if (body.instanceId == except) return@forEach
      wakeOnContactIfNeeded(body)
    }
  }

  private fun resolvePairCollision(a: Body, b: Body, normal: FloatArray, overlap: Float) {
    val aDynamic = isDynamicLike(a.config.type)
    val bDynamic = isDynamicLike(b.config.type)
    // A non-dynamic body gets inverse mass 0, so it acts as immovable; if both are 0, nothing is
    // done.
    val aInv = if (aDynamic) 1f / resolvedMass(a) else 0f
    val bInv = if (bDynamic) 1f / resolvedMass(b) else 0f
    val invMass = aInv + bInv
    if (invMass <= 0f) return

    // Correction is split by inverse mass: masses 1 and 3 give inverses 1 and 1/3, so an overlap
    // of 0.1 moves a 0.075 and b 0.025, removing it fully.
    val correction = overlap.coerceAtLeast(0f) / invMass
    if (aDynamic) {
      a.position[0] += normal[0] * correction * aInv
      a.position[1] += normal[1] * correction * aInv
      a.position[2] += normal[2] * correction * aInv
    }
    if (bDynamic) {
      b.position[0] -= normal[0] * correction * bInv
      b.position[1] -= normal[1] * correction * bInv
      b.position[2] -= normal[2] * correction * bInv
    }

    val rvx = a.velocity[0] - b.velocity[0]
    val rvy = a.velocity[1] - b.velocity[1]
    val rvz = a.velocity[2] - b.velocity[2]
    val velocityAlongNormal = rvx * normal[0] + rvy * normal[1] + rvz * normal[2]
    // Pairs already separating, or at rest along the normal, keep their velocities.
    if (velocityAlongNormal >= 0f) return

    // The bouncier body of the pair sets the restitution.
    val e = max(
      (a.config.restitution ?: defaultRestitutionForType(a.config.type)),
      (b.config.restitution ?: defaultRestitutionForType(b.config.type))
    ).coerceIn(PhysicsConfig.MIN_RESTITUTION, PhysicsConfig.MAX_RESTITUTION)
    // For two 1 kg bodies closing at 2 m/s with e 0.2, invMass is 2 and the impulse is 1.2;
    // afterwards they separate at 0.4 m/s, which is e times the closing speed.
    val impulseMag = (-(1f + e) * velocityAlongNormal) / invMass

    if (aDynamic) {
      a.velocity[0] += impulseMag * normal[0] * aInv
      a.velocity[1] += impulseMag * normal[1] * aInv
      a.velocity[2] += impulseMag * normal[2] * aInv
    }
    if (bDynamic) {
      b.velocity[0] -= impulseMag * normal[0] * bInv
      b.velocity[1] -= impulseMag * normal[1] * bInv
      b.velocity[2] -= impulseMag * normal[2] * bInv
    }
  }

  private fun emitBeginContact(bodyA: String, bodyB: String, position: FloatArray, normal: FloatArray, impulse: Float) {
    // Ordering the ids makes (a, b) and (b, a) share one key, while the listener still receives
    // the ids in the order given.
    val key = if (bodyA <= bodyB) "$bodyA|$bodyB" else "$bodyB|$bodyA"
    contactsThisTick.add(key)
    // The listener runs only when the key is new, which suppresses repeat reports while the
    // contact lasts.
    if (!activeContacts.add(key)) return
    contactListener?.invoke(
      PhysicsContact(
        bodyA = bodyA,
        bodyB = bodyB,
        position = position,
        normal = normal,
        impulse = impulse,
        timestampMs = System.currentTimeMillis()
      )
    )
  }

  private fun minimumOverlapNormal(dx: Float, dy: Float, dz: Float, overlapX: Float, overlapY: Float, overlapZ: Float): FloatArray {
    return when {
      // Ties prefer y, then x; a zero offset gives the positive direction.
      overlapY <= overlapX && overlapY <= overlapZ -> floatArrayOf(0f, if (dy >= 0f) 1f else -1f, 0f)
      overlapX <= overlapZ -> floatArrayOf(if (dx >= 0f) 1f else -1f, 0f, 0f)
      else -> floatArrayOf(0f, 0f, if (dz >= 0f) 1f else -1f)
    }
  }

  private fun relativeSpeed(a: Body, b: Body): Float {
    val vx = a.velocity[0] - b.velocity[0]
    val vy = a.velocity[1] - b.velocity[1]
    val vz = a.velocity[2] - b.velocity[2]
    return sqrt(vx * vx + vy * vy + vz * vz)
  }

  private fun resolvedMass(body: Body): Float = (body.config.massKg ?: DEFAULT_MASS_KG).coerceAtLeast(PhysicsConfig.MIN_MASS_KG)

  private fun isSettledOnGround(body: Body): Boolean {
    return groundPlanes.values.any { plane ->
      val halfW = plane.sizeMeters[0] * 0.5f
      val halfD = plane.sizeMeters[1] * 0.5f
      val dx = body.position[0] - plane.position[0]
      val dz = body.position[2] - plane.position[2]
      if (kotlin.math.abs(dx) > halfW || kotlin.math.abs(dz) > halfD) return@any false
      val bottom = body.position[1] - body.halfExtents[1]
      val planeY = plane.position[1]
      kotlin.math.abs(bottom - planeY) <= REST_CONTACT_EPSILON
    }
  }

  /**
   * Defaults apply only when the config leaves restitution null; STATIC and NONE never bounce.
   */
  private fun defaultRestitutionForType(type: PhysicsType): Float = when (type) {
    PhysicsType.BOUNCE -> 0.6f
    PhysicsType.REPEL -> 0.4f
    PhysicsType.MAGNETIC -> 0.1f
    PhysicsType.DYNAMIC -> 0.2f
    PhysicsType.STATIC, PhysicsType.NONE -> 0f
  }

  /**
   * Only length is checked; values such as NaN pass.
   */
  private fun validateVec3(vec: FloatArray): Boolean = vec.size >= 3
  private fun validateQuat(vec: FloatArray): Boolean = vec.size >= 4
  private fun isDynamicLike(type: PhysicsType): Boolean =
    type != PhysicsType.STATIC && type != PhysicsType.NONE

  companion object {
    /**
     * Longest frame, in milliseconds, that one tick will simulate.
     */
    private const val MAX_FRAME_MS = 100L
    private const val DEFAULT_MASS_KG = 1f
    private const val DEFAULT_FRICTION = 0.6f
    private const val MIN_HALF_EXTENT = 0.02f
    private const val MIN_PLANE_SIZE = 0.05f
    private const val REST_SPEED_EPSILON_SQ = 0.000225f // 0.015 m/s
    private const val REST_CONTACT_EPSILON = 0.02f
    private const val GROUND_FRICTION_DT = 0.35f
  }
}
