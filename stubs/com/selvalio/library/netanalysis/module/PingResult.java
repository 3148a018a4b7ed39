// Stand-in for the network-analysis SDK's per-address result: the measured round trip to one address.
package com.selvalio.library.netanalysis.module;

public class PingResult {

    private final String ip;
    private final int delay;

    public PingResult(String ip, int delay) {
        this.ip = ip;
        this.delay = delay;
    }

    public String getIp() {
        return ip;
    }

    /** Round trip in milliseconds, or -1 when the address did not answer. */
    public int getDelay() {
        return delay;
    }
}
