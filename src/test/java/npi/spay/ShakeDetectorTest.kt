/*
 * Feeds Robolectric accelerometer events to ShakeDetector. It checks that a reading past the
 * threshold fires the listener once, that a repeat inside the slop window is ignored, and that a
 * reading fires again once the window has passed.
 */
package npi.spay

import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class ShakeDetectorTest {
    private val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()

    /**
     * Wraps three axis values into a sensor event from the shared accelerometer.
     */
    private fun ShakeDetector.feed(x: Float, y: Float, z: Float) =
        onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, z)).build())

    @Test
    fun firesOnceAboveThresholdThenWaitsOutTheSlop() {
        var shakes = 0
        val detector = ShakeDetector().apply { listener = ShakeCallback { shakes++ } }

        detector.feed(0f, 0f, 9.81f) // 1 g: still
        detector.feed(15f, 15f, 9.81f) // about 2.4 g: below the threshold
        assertEquals(0, shakes)
        detector.feed(20f, 15f, 9.81f) // about 2.74 g
        detector.feed(20f, 15f, 9.81f) // again within 500 ms
        assertEquals(1, shakes)
        // Moving `lastShakeTime` back by SHAKE_SLOP_MS + 1 makes the slop window count as elapsed
        // without a real wait.
        detector.lastShakeTime -= ShakeDetector.SHAKE_SLOP_MS + 1
        detector.feed(20f, 15f, 9.81f)
        assertEquals(2, shakes)
    }
}
