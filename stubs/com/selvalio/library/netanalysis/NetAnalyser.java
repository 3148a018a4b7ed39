// Stand-in for the network-analysis SDK's entry point. register answers at once (there is no service to
// sign up with); analyse measures for real the round trip to each address (InetAddress.isReachable, 2 s
// timeout) on a background thread and answers on that thread; after unregister, analyses still running
// give no answer.
package com.selvalio.library.netanalysis;

import com.selvalio.library.netanalysis.callback.OnAnalyseListener;
import com.selvalio.library.netanalysis.callback.OnSdkListener;
import com.selvalio.library.netanalysis.module.PingResult;
import com.selvalio.library.netanalysis.module.UCSdkStatus;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NetAnalyser {

    private static final int TIMEOUT_MS = 2000;
    private static final AtomicInteger generation = new AtomicInteger();

    public static void register(OnSdkListener listener) {
        listener.onRegister(UCSdkStatus.REGISTER_SUCCESS);
    }

    public static void analyse(List<String> ips, OnAnalyseListener listener) {
        List<String> addresses = new ArrayList<>(ips);
        int started = generation.get();
        Thread thread = new Thread(() -> {
            List<PingResult> results = new ArrayList<>();
            for (String ip : addresses) {
                results.add(new PingResult(ip, measure(ip)));
            }
            if (generation.get() == started) {
                listener.onAnalysed(results);
            }
        }, "net-analyse");
        thread.setDaemon(true);
        thread.start();
    }

    public static void unregister() {
        generation.incrementAndGet();
    }

    private static int measure(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            long start = System.nanoTime();
            if (address.isReachable(TIMEOUT_MS)) {
                return (int) ((System.nanoTime() - start) / 1_000_000);
            }
        } catch (IOException e) {
            // unknown host or no route: no answer
        }
        return -1;
    }
}
