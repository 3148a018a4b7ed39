/*
 * Drives the customer-service screens end to end against SdkServer on port 18080, both the web
 * page opened through the Unity bridge and the native FaqActivity flow. setUp starts the server,
 * builds MainActivity and sends Init so HttpHeader holds the server's base URL before any screen
 * opens. Screens are started by intent and then built from that intent with Robolectric. Server
 * work runs on other threads, so results are awaited with await(), which alternates idling the
 * main looper and sleeping. FaqRoutes is queried directly to check what the screens stored on the
 * server: questions, images, staff replies and ratings.
 */
package com.draviza.sdk.faq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.draviza.sdk.model.CurrentLoginUser;
import com.draviza.sdk.model.HttpHeader;
import com.draviza.sdk.model.SubmitRoleInfo;
import com.draviza.sdk.util.SharePrefUtil;
import com.draviza.stub.server.FaqRoutes;
import com.draviza.stub.server.SdkServer;
import com.draviza.yakuza.base.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    /** A 1x1 grey PNG (the image views decode it). */
    private static final byte[] IMAGE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");

    /**
     * The bridge host built in setUp; openedFaqPage reads the activities it starts.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // The port must match the URL prefixes asserted below.
        SdkServer.start(18080);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Init fills HttpHeader, including the base URL the FAQ page URL is built from.
        MainActivity.GetInstance().RequestToSDK("{\"operateType\":\"Init\",\"session\":1,\"data\":\"\"}");
    }

    @Test
    public void openCustomerThroughBridgeShowsRoleAndUploadsPagePhoto() throws Exception {
        // Saved first so the later OpenCustomer call without a role has a stored role to fall back
        // on.
        SharePrefUtil.INSTANCE.saveObject(main, "sp_role_info", new SubmitRoleInfo("r9", "Saved Role", "s9", "Zone 9"));
        // The OpenCustomer answer is the first message added after this count, so it is read by
        // index rather than as the last one.
        int answers = UnityPlayer.getMessages().size();
        // The role is a JSON string nested inside the bridge JSON, hence the doubled escaping.
        MainActivity.GetInstance().RequestToSDK("{\"operateType\":\"OpenCustomer\",\"session\":1,\"data\":"
                + "\"{\\\"roleId\\\":\\\"r1\\\",\\\"roleName\\\":\\\"Ann Lee\\\",\\\"serverId\\\":\\\"s1\\\","
                + "\\\"serverName\\\":\\\"Zone 1\\\",\\\"expand\\\":\\\"vip\\\"}\"}");
        // Code 0 is expected in the answer before the page is opened.
        assertTrue(UnityPlayer.getMessages().get(answers).contains("\"code\":0"));
        // Builds the WebFaqActivity that OpenCustomer started from main.
        WebFaqActivity page = openedFaqPage(main);
        String url = shadowOf(page.getWebView()).getLastLoadedUrl();
        // The gameId value between prefix and role fields is not checked; role values are
        // form-encoded, so spaces become '+'.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/faq/index.html?gameId="));
        assertTrue(url, url.endsWith("&roleId=r1&roleName=Ann+Lee&serverId=s1&serverName=Zone+1&expand=vip"));

        // No role given: the page gets the role the game submitted last.
        MainActivity.GetInstance().RequestToSDK("{\"operateType\":\"OpenCustomer\",\"session\":2,\"data\":\"\"}");
        // The second OpenCustomer started another activity, read here as the next started one.
        page = openedFaqPage(main);
        url = shadowOf(page.getWebView()).getLastLoadedUrl();
        // The stored role has no expand value, so the URL ends at serverName.
        assertTrue(url, url.endsWith("&roleId=r9&roleName=Saved+Role&serverId=s9&serverName=Zone+9"));

        // The page asks for a photo: it is uploaded and its URL handed to the page's script.
        Uri photo = image("content://faq.test/page-photo", page);
        ((WebFaqActivity.JavaScriptInterface) shadowOf(page.getWebView()).getJavascriptInterface("bbgNativeJs")).getPhoto();
        // getPhoto opened an image picker; this answers it with the registered image and idles.
        pick(page, photo);
        // An effectively final copy, because page is reassigned and the lambda needs a fixed
        // reference.
        WebFaqActivity shown = page;
        // The upload finishes on another thread; the page is then given a
        // javascript:getPhotoSuccess call.
        await(() -> shadowOf(shown.getWebView()).getLastLoadedUrl().startsWith("javascript:getPhotoSuccess"));
        String js = shadowOf(page.getWebView()).getLastLoadedUrl();
        // The uploaded image's URL is taken from between the first and last double quote of that
        // call, and the bytes stored there must equal IMAGE.
        assertArrayEquals(IMAGE, FaqRoutes.imageAt(js.substring(js.indexOf('"') + 1, js.lastIndexOf('"'))));
    }

    @Test
    public void nativeFeedbackSubmitListChatRatingAndRemove() throws Exception {
        // Each test run gets a new guest user, so the question list below starts empty.
        String uid = login();
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        // Moves to page 1 without animation; idling lets its fragment be created so fragment() can
        // find SubmitFaqFragment.
        faq.viewPager2.setCurrentItem(1, false);
        idle();
        SubmitFaqFragment submit = fragment(faq, SubmitFaqFragment.class);
        View form = submit.requireView();

        // Submitting with empty content shows a toast and sends nothing to the server.
        form.findViewById(R.id.question_submit_btn).performClick();
        assertEquals(faq.getString(R.string.bbg_tips_feedback_content_can_not_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(FaqRoutes.questionIds(uid).isEmpty());

        Uri photo = image("content://faq.test/feedback-photo", faq);
        // Opens the picker that pick() answers below.
        submit.selectImage();
        pick(faq, photo);
        RecyclerView slots = form.findViewById(R.id.question_image_list);
        // With one picked image the slot list holds two items; after a submit it drops back to
        // one.
        assertEquals(2, slots.getAdapter().getItemCount());
        ((EditText) form.findViewById(R.id.question_content_et)).setText("Cannot buy gems");
        form.findViewById(R.id.question_submit_btn).performClick();
        // Submit uploads the image and question on other threads; success also moves the pager to
        // page 2.
        await(() -> FaqRoutes.questionIds(uid).size() == 1 && faq.viewPager2.getCurrentItem() == 2);
        int question = FaqRoutes.questionIds(uid).get(0);
        List<String> images = FaqRoutes.imagesOf(question);
        assertEquals(1, images.size());
        assertArrayEquals(IMAGE, FaqRoutes.imageAt(images.get(0)));
        assertEquals(1, slots.getAdapter().getItemCount());

        // The list fragment fills its adapter only after its server request returns, hence the
        // wait for an adapter with one row.
        FaqListFragment list = fragment(faq, FaqListFragment.class);
        await(() -> list.getRecyclerView().getAdapter() != null && list.getRecyclerView().getAdapter().getItemCount() == 1);
        assertEquals("Cannot buy gems", ((TextView) row(list.getRecyclerView(), 0).findViewById(R.id.content_tv)).getText());

        // The staff answers; the chat shows it, sends the user's reply and rates the answer.
        int reply = FaqRoutes.staffReply(question, "agent7", "Please restart the game");
        // Clicking the row starts FaqChatActivity; the chat is built from that started intent.
        row(list.getRecyclerView(), 0).findViewById(R.id.faq_list_item_layout).performClick();
        FaqChatActivity chat = Robolectric.buildActivity(FaqChatActivity.class, shadowOf(faq).getNextStartedActivity()).setup().get();
        // The chat loads the question's messages asynchronously; the staff reply is the single
        // entry.
        await(() -> chat.getQuestionList().getValue() != null && chat.getQuestionList().getValue().size() == 1);
        View answer = row(chat.recyclerView, 0);
        assertEquals("Please restart the game", ((TextView) answer.findViewById(R.id.left_msg_tv)).getText());
        // Clicking the answer's rating area opens a dialog with a RatingBar; 4 stars are set and
        // sent with OK.
        answer.findViewById(R.id.left_rating_layout).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4f);
        rating.findViewById(R.id.rating_btn_ok).performClick();
        // The rating is saved on the server for that reply.
        await(() -> FaqRoutes.starOf(reply) == 4f);

        // The user's message is sent and appended as a second entry, shown on the right side.
        chat.editText.setText("It works now");
        chat.findViewById(R.id.send_button).performClick();
        await(() -> chat.getQuestionList().getValue().size() == 2);
        assertEquals("It works now", ((TextView) row(chat.recyclerView, 1).findViewById(R.id.right_msg_tv)).getText());

        // The delete icon asks for confirmation; the positive button removes the question from
        // server and list.
        row(list.getRecyclerView(), 0).findViewById(R.id.delete_iv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> FaqRoutes.questionIds(uid).isEmpty() && list.getRecyclerView().getAdapter().getItemCount() == 0);

        // The list's observers go with its view.
        faq.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        // After the fragment is detached its view is destroyed, so LiveData observers tied to the
        // view's lifecycle are gone.
        assertFalse(list.getFaqViewModel().getQuestionList().hasObservers());
    }

    /** A guest login on the server stand-in; the app holds the user and its token as after a login. */
    private static String login() throws Exception {
        // A raw HTTP POST, outside the SDK, creates the user directly on SdkServer.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:18080/user/login").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            // The account name includes System.nanoTime, so repeated runs never reuse an account.
            out.write(("{\"openType\":\"guest\",\"account\":\"faq-" + System.nanoTime() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // The login reply wraps uid and accessToken in a "data" object.
        JsonObject data = new JsonParser().parse(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data");
        CurrentLoginUser user = new CurrentLoginUser();
        user.setUid(data.get("uid").getAsString());
        user.setAccessToken(data.get("accessToken").getAsString());
        // The token goes into HttpHeader for SDK requests, and the user is stored as the SDK's
        // current login user.
        HttpHeader.INSTANCE.setAccessToken(user.getAccessToken());
        SharePrefUtil.INSTANCE.saveObject(ApplicationProvider.getApplicationContext(), "sp_current_login_user", user);
        return user.getUid();
    }

    private static WebFaqActivity openedFaqPage(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started activity is WebFaqActivity; building from the same intent
        // keeps its extras.
        assertEquals(WebFaqActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebFaqActivity.class, intent).setup().get();
    }

    private static Uri image(String uri, Activity activity) {
        Uri image = Uri.parse(uri);
        // Every open of the URI yields a fresh stream of IMAGE, so repeated reads all succeed.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(IMAGE));
        return image;
    }

    /** Answers the image picker the activity opened last with the image. */
    private static void pick(Activity activity, Uri image) {
        // The picker must be an ACTION_PICK started for a result; the result goes back with the
        // picker's own intent.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        idle();
    }

    /** The list's row at a position, bound by the list's own adapter. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View row(RecyclerView list, int position) {
        // Creates and binds a fresh holder for the position instead of using laid-out children, so
        // it works without a layout pass; clicks on its views run the listeners the adapter bound
        // for that position.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static <F extends Fragment> F fragment(FaqActivity faq, Class<F> type) {
        // Returns the first fragment of the type the activity holds, or fails the test if there is
        // none.
        for (Fragment f : faq.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void idle() {
        // Runs every task due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: server answers arrive from other threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds; a last idle runs tasks posted during the
        // final sleep before asserting.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }
}
