package com.draviza.yakuza.base;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviza.stub.server.SdkServer;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test; its name keeps it out of `mvn test`): runs the bridge in its host.
 * Robolectric is Android: it launches MainActivity, then plays Unity's part — GetInstance(), then
 * RequestToSDK for each line of the file named by -Drequests. The Unity stand-in prints every
 * answer as "UnitySendMessage SDKManager.Receive {...}"; the server stand-in runs on 127.0.0.1:18080.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBridge {

    @Test
    public void run() throws Exception {
        SdkServer.start(18080);
        AndroidHost.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity unity = MainActivity.GetInstance();
        // The default path is resolved against the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests", "examples/requests.jsonl")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("RequestToSDK " + line);
            // The wait ends on any new message, which may be some answer other than this
            // request's.
            int before = UnityPlayer.getMessages().size();
            unity.RequestToSDK(line);
            // Android's main loop runs until the answer came (at most 5 s), then a little longer for
            // the request's background work
            long end = System.currentTimeMillis() + 5000;
            while (UnityPlayer.getMessages().size() == before && System.currentTimeMillis() < end) {
                loop();
            }
            // Six more rounds, about 300 ms of sleep, let background work finish before the next
            // line is sent.
            for (int i = 0; i < 6; i++) {
                loop();
            }
        }
    }

    private static void loop() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
