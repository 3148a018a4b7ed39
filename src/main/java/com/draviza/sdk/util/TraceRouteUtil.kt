package com.draviza.sdk.util

import android.os.Handler
import android.os.Looper
import com.draviza.sdk.model.TraceRouteBean
import kotlin.concurrent.thread
import kotlin.math.roundToLong

/**
 * Traces the route to a host hop by hop with the system ping and a growing TTL, off the main
 * thread; every hop and then the end are reported on the main thread.
 */
class TraceRouteUtil private constructor() {

    interface TraceRouteListener {
        fun onNetTraceUpdated(traceRouteBean: TraceRouteBean.TraceRouteDataBean)
        fun onNetTraceFinished(status: Boolean)
    }

    /** The end reports true when the host itself answered within MAX_HOPS. */
    fun startTraceRoute(host: String, listener: TraceRouteListener) {
        val main = Handler(Looper.getMainLooper())
        // As a daemon thread, a running trace does not keep the process alive.
        thread(isDaemon = true, name = "trace-route") {
            var reached = false
            try {
                for (ttl in 1..MAX_HOPS) {
                    val start = System.nanoTime()
                    // -c 1 sends one probe, -t sets the TTL, -W 1 waits one second, and -n skips
                    // name lookup.
                    val process = ProcessBuilder("ping", "-n", "-c", "1", "-t", "$ttl", "-W", "1", host)
                        .redirectErrorStream(true).start()
                    // Output is read in full before waitFor, so a full pipe cannot stall the ping.
                    val output = process.inputStream.bufferedReader().readText()
                    // Exit code 2: the ping could not be sent at all (e.g. unknown host)
                    if (process.waitFor() == 2) break
                    // This is the time of the whole ping run, used only when no reply gives its
                    // own time.
                    val ms = (System.nanoTime() - start) / 1_000_000
                    val reply = REPLY.find(output)
                    val from = FROM.find(output)
                    val hop = when {
                        // The reply's own time is rounded, so time=12.6 ms gives 13.
                        reply != null -> TraceRouteBean.TraceRouteDataBean(
                            ttl, reply.groupValues[1], reply.groupValues[2].toDouble().roundToLong()
                        )
                        // A router that drops the probe is reported with its address.
                        from != null -> TraceRouteBean.TraceRouteDataBean(ttl, from.groupValues[1], ms)
                        else -> TraceRouteBean.TraceRouteDataBean(ttl, null, null)
                    }
                    main.post { listener.onNetTraceUpdated(hop) }
                    // reached can be true only for the last hop, because a reply ends the loop.
                    reached = reply != null
                    // A reply ends the trace, and so does an error other than "TTL exceeded"
                    if (reached || (from != null && !output.contains("exceeded"))) break
                }
            } catch (e: Exception) {
                LogUtil.e("trace route failed: ${e.message}")
            }
            // The finish is posted after every run, including a break or an error.
            main.post { listener.onNetTraceFinished(reached) }
        }
    }

    companion object {
        private const val MAX_HOPS = 30
        /**
         * Name lookup is off, so addresses show as digits, IPv4 or IPv6.
         */
        private val REPLY = Regex("bytes from ([0-9a-fA-F.:]+): .*time=([0-9.]+) ms")
        private val FROM = Regex("From ([0-9a-fA-F.:]+)")
        /**
         * There is one shared instance, but each call starts its own thread, so traces can
         * overlap.
         */
        private val instance = TraceRouteUtil()

        fun getInstance(): TraceRouteUtil = instance
    }
}
