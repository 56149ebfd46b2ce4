package npi.spay

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

class ShakeDetector : SensorEventListener {
    var listener: ShakeCallback? = null

    var lastShakeTime = 0L

    // The accelerometer reports in m/s^2, including gravity.
    // Even a still phone reports ~9.8 m/s^2 (or equivalently ~1g).
    override fun onSensorChanged(event: SensorEvent) {
        if (listener == null) return

        // Dividing by GRAVITY_EARTH converts m/s^2 to g, so netForce compares directly with
        // SHAKE_THRESHOLD_G.
        val ax = event.values[0] / SensorManager.GRAVITY_EARTH
        val ay = event.values[1] / SensorManager.GRAVITY_EARTH
        val az = event.values[2] / SensorManager.GRAVITY_EARTH
        // Magnitude includes gravity: (0, 0, 9.81) gives 1.0; (20, 15, 9.81) gives about 2.74,
        // which counts as a shake.
        val netForce = sqrt(ax * ax + ay * ay + az * az)

        // Net force meaning (in units of gravity, g-force):
        // * 1.0 = no movement (just gravity)
        // * 2.0 = pulling up hard (2g acceleration)
        // * 3.0+ = shaking/jerking movement
        if (netForce > SHAKE_THRESHOLD_G) {
            val currentTime = System.currentTimeMillis()
            // ignore shakes too close to each other (500ms)
            if (lastShakeTime + SHAKE_SLOP_MS > currentTime) {
                return
            }
            lastShakeTime = currentTime

            listener!!.receiver.onShake()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        // When the acceleration exceeds this, it's a shake! 2.7 g
        const val SHAKE_THRESHOLD_G = 2.7f

        const val SHAKE_SLOP_MS = 500L
    }
}
