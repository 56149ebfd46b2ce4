// Stand-in for OIDCStand of the outside seamless-auth SDK (spay.seamlessAuth), which no registry here
// serves. Only what npi/spay/AppTokenResolver calls: the current stand and its URL. The current stand
// is the one the setting names: the system property "spay.oidc.url" (blank when unset).
package spay.seamlessAuth.core.data.model

class OIDCStand(val url: String) {
    companion object {
        fun getActualOIDCStand(): OIDCStand = OIDCStand(System.getProperty("spay.oidc.url").orEmpty())
    }
}
