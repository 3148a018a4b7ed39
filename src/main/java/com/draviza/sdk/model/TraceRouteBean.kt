package com.draviza.sdk.model

/**
 * Traceroute results; one TraceRouteDataBean per hop.
 */
class TraceRouteBean {
    /**
     * One hop: its number, the address that answered (null: none) and the round trip (null: none).
     */
    class TraceRouteDataBean(val hop: Int, val ip: String?, val timeMs: Long?) {
        override fun toString(): String = "hop $hop  ${ip ?: "*"}  ${timeMs?.let { "$it ms" } ?: "*"}"
    }
}
