/*
 * Tests the camera output of ExoSphereRenderer and ExoFishEyeRenderer through a VideoVM whose
 * callback records every camera matrix in moves, so a test can count updates and inspect the
 * latest. seen applies that matrix to a direction with w = 0, which ignores translation.
 * Robolectric's shadow SensorManager supplies the rotation event and lists the registered
 * listeners.
 */
package com.garrobex.mobile.sdk.renderer

import android.hardware.Sensor
import android.hardware.SensorManager
import android.opengl.Matrix
import com.garrobex.mobile.sdk.renderer.viewmodel.VideoVM
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class RendererTest {
    private val context = RuntimeEnvironment.getApplication()
    private val moves = mutableListOf<FloatArray>()
    private val vm = VideoVM().apply {
        videoUrl = "https://example.com/a.mp4"
        // The clone keeps each recorded matrix intact even if the renderer reuses its array.
        callbacks = VideoVM.Callbacks { moves += it.clone() }
    }

    /** Where the camera shows world direction x, y, z: (0, 0, -1) is straight ahead. */
    private fun seen(x: Float, y: Float, z: Float) =
        FloatArray(4).also { Matrix.multiplyMV(it, 0, moves.last(), 0, floatArrayOf(x, y, z, 0f), 0) }.copyOf(3)

    @Test
    fun renderMovesTheCameraOnlyWhenUrlLatitudeOrLongitudeChange() {
        val renderer = ExoSphereRenderer(context)
        renderer.render(vm)
        assertEquals(1, moves.size)
        // The unchanged render and the render after a change of only 1e-12 are both expected to
        // leave the count at 1.
        renderer.render(vm)
        vm.longitude = 1e-12
        renderer.render(vm)
        assertEquals(1, moves.size)

        vm.longitude = 90.0
        renderer.render(vm)
        assertEquals(2, moves.size)
        assertArrayEquals(floatArrayOf(0f, 0f, -1f), seen(1f, 0f, 0f), 1e-6f) // longitude 90 is to the right
        vm.latitude = 90.0
        renderer.render(vm)
        assertArrayEquals(floatArrayOf(0f, 0f, -1f), seen(0f, 1f, 0f), 1e-6f) // latitude 90 is up

        // Clearing the URL is expected to move the camera too: the latitude render made the third
        // move, and this one makes the fourth.
        vm.videoUrl = null
        renderer.render(vm)
        assertEquals(4, moves.size)
    }

    @Test
    fun deviceTurnsTheCameraUntilDisposeReleasesTheSensor() {
        val sensorManager = shadowOf(context.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sensorManager.addSensor(sensor)
        val renderer = ExoFishEyeRenderer(context)
        renderer.render(vm)
        // The device turns 90 degrees left about its upright (y) axis: what lay to the left is ahead.
        val half = sqrt(0.5f)
        // A rotation vector holds x, y, z of a unit quaternion: a 90° turn about y gives y = sin
        // 45° = √0.5 and, as the optional fourth value, cos 45° = √0.5.
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, half, 0f, half)).build())
        assertEquals(2, moves.size)
        assertArrayEquals(floatArrayOf(0f, 0f, -1f), seen(-1f, 0f, 0f), 1e-6f)

        renderer.dispose()
        assertTrue(sensorManager.listeners.isEmpty())
    }
}
