package npi.spay

/**
 * Keeps the app token on the device; AppTokenResolver reads it through SecureAppTokenStore.
 */
interface AppTokenStore
