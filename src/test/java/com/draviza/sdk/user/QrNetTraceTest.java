/*
 * Robolectric tests of the QR-code login confirmation, the network analysis screen and the
 * trace-route dialog. They run against SdkServer, whose QrRoutes track each issued code through
 * ISSUED, SCANNED, LOGGED_IN and CANCELLED. start brings up the server, initialises the SDK with a
 * MainActivity, and reads the game id that valid codes must name. A code is the Base64 of
 * DRAVIZA_<host>_<gameId>_<codeId>; typeCode enters one through the code dialog, and until polls
 * the main looper while server calls complete.
 */
package com.draviza.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.core.app.ApplicationProvider;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.base.R;
import com.draviza.sdk.model.TraceRouteBean;
import com.draviza.sdk.ui.NetAnalyseActivity;
import com.draviza.sdk.ui.TraceRouteDialog;
import com.draviza.sdk.util.PackageUtil;
import com.draviza.sdk.util.TraceRouteUtil;
import com.draviza.stub.server.QrRoutes;
import com.draviza.stub.server.SdkServer;
import com.draviza.yakuza.base.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** QR-code login confirmation against the server stand-in, network analysis, trace route. */
@RunWith(RobolectricTestRunner.class)
public class QrNetTraceTest {
    /**
     * Game id of the test app as PackageUtil reports it; a code that names a different id is
     * refused.
     */
    private String gameId;

    @Before
    public void start() {
        // The server is started before the SDK is initialised and before any screen opens.
        SdkServer.start(18080);
        // The game initialises the SDK before any of these screens opens
        DraviZaSdk.defaultSdk().initSdk(Robolectric.setupActivity(MainActivity.class), null);
        gameId = PackageUtil.INSTANCE.gameId(ApplicationProvider.getApplicationContext());
    }

    /**
     * Up to 500 rounds of idling and 20 ms sleeps, about 10 s, then fails unless the condition
     * holds.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String encode(String payload) {
        // NO_WRAP keeps the encoding on one line, and getBytes uses the platform default charset.
        return Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP);
    }

    /** Opens the code dialog, types the code and confirms it. */
    private QrCodeActivity typeCode(String code) {
        HashMap<String, String> params = new HashMap<>();
        // A bbg_game_code value of true makes the screen open the code-entry dialog, which the
        // helper fills and confirms.
        params.put("bbg_game_code", "true");
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class,
                new Intent().putExtra("sdk_params", params)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_content_et)).setText(code);
        dialog.findViewById(R.id.bbg_layout_dialog_btn_confirm).performClick();
        return activity;
    }

    // ShowToast shows its text in a custom view
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown since the last reset, which lets until wait
        // for a new one.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tx_inheritance_toast)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void typedCodeIsScannedThenLoggedInOnTheServer() throws Exception {
        String id = QrRoutes.issueCode();
        // The host web.example-1, with its dot and hyphen, is accepted and shown on the
        // confirmation screen, and the server marks the code scanned.
        QrCodeActivity activity = typeCode(encode("DRAVIZA_web.example-1_" + gameId + "_" + id));
        assertTrue(text(activity, R.id.qr_code_confirm_text1).contains("web.example-1"));
        until(() -> QrRoutes.SCANNED.equals(QrRoutes.state(id)));
        // Confirming moves the code to LOGGED_IN and finishes the screen.
        activity.findViewById(R.id.bbg_layout_dialog_btn_confirm).performClick();
        until(() -> QrRoutes.LOGGED_IN.equals(QrRoutes.state(id)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badCodesAreRejectedAndCancelReachesTheServer() throws Exception {
        String id = QrRoutes.issueCode();
        String error = ApplicationProvider.getApplicationContext().getString(R.string.bbg_text_qr_code_error_text);
        // Not Base64, the old BBGAME_ prefix, an underscore in the host: refused in the dialog
        for (String bad : new String[]{"not a code", encode("BBGAME_web.example_" + gameId + "_" + id),
                encode("DRAVIZA_web_example_" + gameId + "_" + id)}) {
            // Resetting first means an earlier toast cannot satisfy this iteration's check. Each
            // bad code must raise the error toast while the dialog stays open and the activity
            // keeps running.
            ShadowToast.reset();
            QrCodeActivity activity = typeCode(bad);
            assertEquals(error, toast());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(activity.isFinishing());
        }
        // Another game's code: error screen, no server call
        QrCodeActivity other = typeCode(encode("DRAVIZA_web.example_" + gameId + "9_" + id));
        assertEquals(error, text(other, R.id.qr_code_confirm_text1));
        assertEquals(View.INVISIBLE, other.findViewById(R.id.bbg_layout_dialog_btn_close).getVisibility());
        // A code the server never issued: its answer is an error
        ShadowToast.reset();
        typeCode(encode("DRAVIZA_web.example_" + gameId + "_unknown1"));
        until(() -> error.equals(toast()));
        // The rejected unknown code leaves the real one untouched at ISSUED.
        assertEquals(QrRoutes.ISSUED, QrRoutes.state(id));

        QrCodeActivity activity = typeCode(encode("DRAVIZA_web.example_" + gameId + "_" + id));
        until(() -> QrRoutes.SCANNED.equals(QrRoutes.state(id)));
        // Closing after a scan cancels the code on the server and finishes the screen.
        activity.findViewById(R.id.bbg_layout_dialog_btn_close).performClick();
        until(() -> QrRoutes.CANCELLED.equals(QrRoutes.state(id)));
        assertTrue(activity.isFinishing());
        // Scanning a cancelled code again is a wrong step
        ShadowToast.reset();
        typeCode(encode("DRAVIZA_web.example_" + gameId + "_" + id));
        until(() -> error.equals(toast()));
        assertEquals(QrRoutes.CANCELLED, QrRoutes.state(id));
    }

    @Test
    public void clipboardCodeIsOfferedOnTheScanScreenWithoutCamera() throws Exception {
        String id = QrRoutes.issueCode();
        Context context = ApplicationProvider.getApplicationContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The encoded code sits right after an address-like word and before more words; the scan
        // screen must still find it.
        clipboard.setPrimaryClip(ClipData.newPlainText(null,
                "https://qr.example e@qr.example" + encode("DRAVIZA_a.example_" + gameId + "_" + id) + " join me"));

        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        // No camera permission: the rationale dialog opens on the first visit
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Idling lets the screen's posted work run, after which the hint offering the clipboard
        // code is visible.
        shadowOf(Looper.getMainLooper()).idle();
        View hint = activity.findViewById(R.id.tx_qr_toast);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Tapping the hint uses the code as if it had been scanned; the clipboard is then emptied
        // to an empty string.
        hint.performClick();
        assertTrue(text(activity, R.id.qr_code_confirm_text1).contains("a.example"));
        until(() -> QrRoutes.SCANNED.equals(QrRoutes.state(id)));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void netAnalyseMeasuresTheAddressAndEnds() throws Exception {
        // sdk_params carries the zone and role, and the addresses to measure as a JSON array
        // string.
        HashMap<String, String> params = new HashMap<>();
        params.put("zone_name", "East");
        params.put("role_id", "r1");
        params.put("net_analyse_ip", "[\"127.0.0.1\"]");
        NetAnalyseActivity activity = Robolectric.buildActivity(NetAnalyseActivity.class,
                new Intent().putExtra("sdk_params", params)).setup().get();
        // Confirm starts the measurement; isStarting stays true until it ends.
        activity.findViewById(R.id.bbg_layout_dialog_btn_confirm).performClick();
        assertTrue(activity.isStarting());
        assertEquals("r1", activity.getMap().get("role_id"));
        // The run is done when a ping value has arrived and isStarting is false. The delay text
        // must end in ms, and the button label goes back to the start text.
        until(() -> activity.getPingData().getValue() != null && !activity.isStarting());
        assertTrue(activity.getPingData().getValue() >= 0);
        assertTrue(text(activity, R.id.bbg_layout_dialog_text_delay).endsWith("ms"));
        assertEquals(activity.getString(R.string.bbg_text_dialog_net_analyse_start), text(activity, R.id.bbg_layout_dialog_btn_text));
    }

    @Test
    public void traceRouteReachesLocalhostInOneHop() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // TraceRouteDialog is a singleton; its adapter gets one row per hop and a final Finish
        // row.
        TraceRouteDialog.INSTANCE.showDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url_edit_text)).setText("127.0.0.1");
        dialog.findViewById(R.id.start).performClick();
        // Localhost answers at the first hop, so exactly two rows appear: the hop line starting
        // with hop 1 and the address, then Finish.
        until(() -> TraceRouteDialog.INSTANCE.getAdapter().getCount() == 2);
        assertTrue(item(0).startsWith("hop 1  127.0.0.1  "));
        assertEquals("Finish", item(1));

        List<String> events = new ArrayList<>();
        // An empty host gives no hop update, only onNetTraceFinished(false).
        TraceRouteUtil.Companion.getInstance().startTraceRoute("", new TraceRouteUtil.TraceRouteListener() {
            @Override
            public void onNetTraceUpdated(TraceRouteBean.TraceRouteDataBean hop) {
                events.add(hop.toString());
            }

            @Override
            public void onNetTraceFinished(boolean status) {
                events.add("end " + status);
            }
        });
        until(() -> !events.isEmpty());
        assertEquals("[end false]", events.toString());
    }

    /**
     * Adapter rows are maps, and the t1 entry holds the text of the row.
     */
    @SuppressWarnings("unchecked")
    private static String item(int position) {
        return ((Map<String, String>) TraceRouteDialog.INSTANCE.getAdapter().getItem(position)).get("t1");
    }
}
