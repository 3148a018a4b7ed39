package com.draviza.sdk.util

import com.draviza.sdk.ui.NetAnalyseActivity
import com.selvalio.library.netanalysis.NetAnalyser
import com.selvalio.library.netanalysis.callback.OnSdkListener

/**
 * Runs the network-analysis SDK for NetAnalyseActivity: registers, measures every address and
 * shows the best round trip (ms; -1 when none answered), then ends the run. The params (role
 * and server data) have no place in this SDK's surface; they go to the log with the result.
 */
object NetAnalysisUtil {
    fun registerAndStart(
        activity: NetAnalyseActivity, params: HashMap<String, String>, ips: ArrayList<String>,
        listener: OnSdkListener
    ) {
        NetAnalyser.register(listener)
        // Negative delays are left out. For [-1, 40, 25] this shows 25, and all negative shows -1.
        NetAnalyser.analyse(ips) { results ->
            val delays = results.map { it.delay }.filter { it >= 0 }
            LogUtil.d("net analyse $params $ips: $delays")
            // postValue works from any thread the callback comes on.
            activity.pingData.postValue(delays.minOrNull() ?: -1)
            activity.end()
        }
    }

    fun unregister() {
        NetAnalyser.unregister()
    }
}
