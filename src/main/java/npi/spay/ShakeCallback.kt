package npi.spay

/**
 * What ShakeDetector calls on each shake it registers.
 */
class ShakeCallback(val receiver: Receiver) {
    fun interface Receiver {
        fun onShake()
    }
}
