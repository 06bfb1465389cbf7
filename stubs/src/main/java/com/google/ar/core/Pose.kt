// Stand-in for ARCore's com.google.ar.core.Pose (the served ARCore library is native code that needs an
// AR-capable phone, so the whole package is simulated here; see SimulatedDevice). A rigid transform:
// a translation and a unit rotation quaternion (x, y, z, w), with real quaternion math.
package com.google.ar.core

import kotlin.math.sqrt

class Pose(translation: FloatArray, rotation: FloatArray) {
    private val t = floatArrayOf(translation[0], translation[1], translation[2])
    private val q: FloatArray = run {
        val len = sqrt(rotation[0] * rotation[0] + rotation[1] * rotation[1] + rotation[2] * rotation[2] + rotation[3] * rotation[3])
        if (len > 0f) floatArrayOf(rotation[0] / len, rotation[1] / len, rotation[2] / len, rotation[3] / len)
        else floatArrayOf(0f, 0f, 0f, 1f)
    }

    fun tx(): Float = t[0]
    fun ty(): Float = t[1]
    fun tz(): Float = t[2]
    fun qx(): Float = q[0]
    fun qy(): Float = q[1]
    fun qz(): Float = q[2]
    fun qw(): Float = q[3]

    /** A copy of the translation (x, y, z). */
    val translation: FloatArray get() = t.copyOf()

    fun getTranslation(dest: FloatArray, offset: Int) {
        System.arraycopy(t, 0, dest, offset, 3)
    }

    fun getRotationQuaternion(dest: FloatArray, offset: Int) {
        System.arraycopy(q, 0, dest, offset, 4)
    }

    /** The pose's local +Z axis in world space. */
    val zAxis: FloatArray get() = rotateVector(floatArrayOf(0f, 0f, 1f))

    /** Rotates a direction by this pose's rotation (no translation). */
    fun rotateVector(v: FloatArray): FloatArray {
        val (x, y, z, w) = q
        // t = 2 * (q.xyz × v); v' = v + w t + q.xyz × t
        val cx = 2f * (y * v[2] - z * v[1])
        val cy = 2f * (z * v[0] - x * v[2])
        val cz = 2f * (x * v[1] - y * v[0])
        return floatArrayOf(
            v[0] + w * cx + (y * cz - z * cy),
            v[1] + w * cy + (z * cx - x * cz),
            v[2] + w * cz + (x * cy - y * cx),
        )
    }

    /** Maps a point from this pose's local frame to world space. */
    fun transformPoint(p: FloatArray): FloatArray {
        val r = rotateVector(p)
        return floatArrayOf(r[0] + t[0], r[1] + t[1], r[2] + t[2])
    }

    /** this ∘ rhs: applies rhs first, then this. */
    fun compose(rhs: Pose): Pose {
        val (ax, ay, az, aw) = q
        val bx = rhs.q[0]; val by = rhs.q[1]; val bz = rhs.q[2]; val bw = rhs.q[3]
        val rotation = floatArrayOf(
            aw * bx + ax * bw + ay * bz - az * by,
            aw * by - ax * bz + ay * bw + az * bx,
            aw * bz + ax * by - ay * bx + az * bw,
            aw * bw - ax * bx - ay * by - az * bz,
        )
        return Pose(transformPoint(rhs.t), rotation)
    }

    fun inverse(): Pose {
        val conj = floatArrayOf(-q[0], -q[1], -q[2], q[3])
        val r = Pose(floatArrayOf(0f, 0f, 0f), conj).rotateVector(t)
        return Pose(floatArrayOf(-r[0], -r[1], -r[2]), conj)
    }

    /** Column-major 4x4 matrix (OpenGL layout). */
    fun toMatrix(dest: FloatArray, offset: Int) {
        val x = rotateVector(floatArrayOf(1f, 0f, 0f))
        val y = rotateVector(floatArrayOf(0f, 1f, 0f))
        val z = rotateVector(floatArrayOf(0f, 0f, 1f))
        val m = floatArrayOf(
            x[0], x[1], x[2], 0f,
            y[0], y[1], y[2], 0f,
            z[0], z[1], z[2], 0f,
            t[0], t[1], t[2], 1f,
        )
        System.arraycopy(m, 0, dest, offset, 16)
    }

    override fun toString(): String =
        "t:[x:%.3f, y:%.3f, z:%.3f], q:[x:%.2f, y:%.2f, z:%.2f, w:%.2f]".format(t[0], t[1], t[2], q[0], q[1], q[2], q[3])

    companion object {
        @JvmField
        val IDENTITY = Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(0f, 0f, 0f, 1f))

        @JvmStatic
        fun makeTranslation(x: Float, y: Float, z: Float): Pose = Pose(floatArrayOf(x, y, z), floatArrayOf(0f, 0f, 0f, 1f))
    }
}
