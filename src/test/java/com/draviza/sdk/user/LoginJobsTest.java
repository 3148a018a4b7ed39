/*
 * End-to-end Robolectric tests of the account flows, driven the way the game drives them: JSON
 * requests go into MainActivity.RequestToSDK, and answers are read back from the messages
 * UnityPlayer collects. A stub SdkServer on port 18080 plays the account back end, and
 * AccountRoutes exposes its state for assertions: token owners, saved roles and issued
 * verification codes. send numbers each request with a rising session, answer scans the message
 * list from a recorded index, and waitFor idles the main looper while server calls complete.
 * Screens are opened in the order the SDK starts them through open, and taps go through click so
 * the SDK's double-tap guard does not swallow them.
 */
package com.draviza.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.draviza.sdk.api.ConnectAccount;
import com.draviza.sdk.area.tw.R;
import com.draviza.sdk.bbg.BBGActionCode;
import com.draviza.sdk.model.CurrentLoginUser;
import com.draviza.sdk.model.BBGLanguage;
import com.draviza.sdk.model.MobileCache;
import com.draviza.sdk.model.OpenType;
import com.draviza.sdk.model.SubmitRoleInfo;
import com.draviza.sdk.twitter.TwitterConfig;
import com.draviza.sdk.twitter.TwitterWebActivity;
import com.draviza.sdk.ui.ProtocolActivity;
import com.draviza.sdk.ui.UIUtils;
import com.draviza.sdk.util.Md5Util;
import com.draviza.sdk.util.SharePrefUtil;
import com.draviza.stub.server.AccountRoutes;
import com.draviza.stub.server.SdkServer;
import com.draviza.yakuza.base.DraviZaSDK;
import com.draviza.yakuza.base.MainActivity;
import com.navercorp.nid.NaverIdLoginSDK;
import com.unity3d.player.UnityPlayer;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Login, Logout, RefreshToken, SubmitExtendData, OpenUserCenter, SetLanguage, phone and own accounts. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Application context for shared-preference reads and string resources.
     */
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Set in init from MainActivity.GetInstance(); every send goes through it.
     */
    private MainActivity main;
    /**
     * Per-instance counter that send pre-increments, so the first request of each test carries
     * session 1.
     */
    private int session;

    @Before
    public void init() throws Exception {
        // Starts the stub server on port 18080 before any request is sent.
        SdkServer.start(18080);
        Robolectric.buildActivity(MainActivity.class).setup();
        main = MainActivity.GetInstance();
        // Every test starts from an initialised SDK: Init must answer with code 0.
        assertEquals(0, request("Init", "").getInt("code"));
    }

    @After
    public void english() {
        // BBGLanguage is a singleton, so a language set in one test would stay for the next; each
        // test ends back on US English.
        BBGLanguage.INSTANCE.setLanguage(Locale.US);
    }

    @Test
    public void guestLoginThenRecentReloginRefreshRoleAndLogout() throws Exception {
        JSONObject user = guestLogin();
        String uid = user.getString("userUid");
        // The server must map the returned token to the same uid.
        assertEquals(uid, AccountRoutes.uidForToken(user.getString("token")));

        // Remembered now: Login opens the recent-accounts screen, which logs the same account in again.
        int before = UnityPlayer.getMessages().size();
        send("Login", "");
        Asia2RecentActivity recent = open(Asia2RecentActivity.class);
        // Drains every activity started so far. None of them may be the agreements screen, because
        // the agreements were already confirmed during guestLogin.
        for (Intent next; (next = shadowOf((android.app.Application) context).getNextStartedActivity()) != null; ) {
            assertFalse("agreements asked again", String.valueOf(next.getComponent()).contains("ProtocolActivity"));
        }
        click(recent.findViewById(R.id.bbg_layout_recent_btn_confirm));
        JSONObject again = answer("Login", before);
        assertEquals(0, again.getInt("code"));
        assertEquals(uid, again.getJSONObject("data").getString("userUid"));
        String token = again.getJSONObject("data").getString("token");

        // RefreshToken rotates the token: the new one maps to the same uid, and the server no
        // longer knows the old one.
        JSONObject refreshed = request("RefreshToken", "");
        assertEquals(0, refreshed.getInt("code"));
        String newToken = refreshed.getJSONObject("data").getString("token");
        assertEquals(uid, AccountRoutes.uidForToken(newToken));
        assertNull(AccountRoutes.uidForToken(token));

        // Role payload in the game's field names; the saved SubmitRoleInfo keeps zoneId as its
        // serverId.
        String role = "{\"roleId\":\"r7\",\"roleName\":\"Kiryu\",\"roleLevel\":\"30\",\"zoneId\":\"z2\",\"zoneName\":\"East\"}";
        assertEquals(0, request("SubmitExtendData", role).getInt("code"));
        SubmitRoleInfo saved = (SubmitRoleInfo) SharePrefUtil.INSTANCE.readObject(context, "sp_role_info");
        assertEquals("Kiryu", saved.getRoleName());
        assertEquals("z2", saved.getServerId());
        // The role reaches the server asynchronously, so the test waits for it before checking the
        // stored level.
        waitFor(() -> AccountRoutes.role(uid) != null);
        assertEquals("30", AccountRoutes.role(uid).get("role_level"));

        // After Logout the stored user is gone. With no user logged in, a second Logout answers
        // 1020 and RefreshToken answers 1070.
        assertEquals(0, request("Logout", "").getInt("code"));
        assertNull(SharePrefUtil.INSTANCE.readObject(context, "sp_current_login_user"));
        assertEquals(1020, request("Logout", "").getInt("code"));
        assertEquals(1070, request("RefreshToken", "").getInt("code"));
    }

    @Test
    public void accountCentreBindsAndUnbindsNaverThenSwitchesAccount() throws Exception {
        // For a guest account, OpenUserCenter must answer 0 and start Asia2BindActivity.
        String uid = guestLogin().getString("userUid");
        assertEquals(0, request("OpenUserCenter", "").getInt("code"));
        Asia2BindActivity centre = open(Asia2BindActivity.class);
        TextView naver = centre.getNaverBtn();

        // The token set here is the one the Naver button's label is expected to show once the bind
        // completes.
        NaverIdLoginSDK.setNextAccessToken("naver-" + uid);
        click(naver);
        // Binding counts as done when the label ends with the bound account in parentheses, e.g.
        // (naver naver-<uid>).
        waitFor(() -> naver.getText().toString().endsWith("(naver naver-" + uid + ")"));

        // The bound Naver account logs in to the same account.
        Asia2LoginActivity login = Robolectric.buildActivity(Asia2LoginActivity.class).setup().get();
        NaverIdLoginSDK.setNextAccessToken("naver-" + uid);
        int before = UnityPlayer.getMessages().size();
        // Logging in with the same Naver token must answer with the uid that the guest login
        // created.
        ConnectAccount.INSTANCE.login(login, OpenType.NAVER);
        assertEquals(uid, answer("Login", before).getJSONObject("data").getString("userUid"));

        ConnectAccount.INSTANCE.unbindAccount(centre, OpenType.NAVER);
        // Unbinding removes the token from the button label.
        waitFor(() -> !naver.getText().toString().contains("naver-"));

        before = UnityPlayer.getMessages().size();
        // The switch-account button logs out. The game gets a Logout answer with code 0, the
        // stored user is cleared, the centre finishes, and the recent-accounts screen is the next
        // activity started.
        click(centre.findViewById(R.id.bbg_layout_dialog_account_switch));
        assertEquals(0, answer("Logout", before).getInt("code"));
        assertNull(SharePrefUtil.INSTANCE.readObject(context, "sp_current_login_user"));
        assertTrue(centre.isFinishing());
        open(Asia2RecentActivity.class);
        assertEquals(1070, request("RefreshToken", "").getInt("code"));
    }

    @Test
    public void xLoginTakesTheCodeOfTheSignInPage() throws Exception {
        Asia2LoginActivity login = Robolectric.buildActivity(Asia2LoginActivity.class).setup().get();
        ConnectAccount.INSTANCE.login(login, OpenType.TWITTER);
        // X login starts the sign-in page for a result; its web_url must carry the redirect URI in
        // encoded form.
        Intent page = shadowOf(login).getNextStartedActivityForResult().intent;
        assertTrue(page.getStringExtra("web_url").contains(Uri.encode(TwitterConfig.x_redirect_uri)));
        TwitterWebActivity web = Robolectric.buildActivity(TwitterWebActivity.class, page).setup().get();
        // redirectLogin consumes the redirect URL and sets the page's result, here carrying code
        // x-code-1.
        assertTrue(web.redirectLogin(TwitterConfig.x_redirect_uri + "?state=login&code=x-code-1"));
        int before = UnityPlayer.getMessages().size();
        // Feeds the page's result back to the login screen, which must then produce a Login answer
        // with code 0 and a stored TWITTER user.
        shadowOf(login).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        JSONObject answer = answer("Login", before);
        assertEquals(0, answer.getInt("code"));
        assertEquals(OpenType.TWITTER, ((CurrentLoginUser) SharePrefUtil.INSTANCE.readObject(context, "sp_current_login_user")).getOpenType());
        // The login screen hands the result on twice (its own override and its base's): one login.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, UnityPlayer.getMessages().size());
    }

    @Test
    public void sdkScreensFollowSetLanguage() {
        // Each language code changes both the title and the guest button; the @After method
        // restores US English.
        assertEquals("ログイン方法を選択 ゲストログイン", loginScreenTexts("JP"));
        assertEquals("選擇登入方式 訪客登入", loginScreenTexts("TW"));
        assertEquals("Choose a login method Guest login", loginScreenTexts("EN"));
    }

    /**
     * Sets the SDK language, builds a fresh login screen and joins its title and guest-button
     * texts with one space.
     */
    private static String loginScreenTexts(String language) {
        DraviZaSDK.Instance().SetLanguage(language);
        Activity screen = Robolectric.buildActivity(Asia2LoginActivity.class).setup().get();
        return ((TextView) screen.findViewById(R.id.bbg_layout_title_text)).getText() + " "
                + ((TextView) screen.findViewById(R.id.bbg_layout_account_btn_guest)).getText();
    }

    @Test
    public void phoneRegisterRulesThenRegisterAndLogin() throws Exception {
        // The digit 9 followed by up to eight digits taken from the clock, so the number differs
        // between runs against the same server.
        String phone = "9" + (System.nanoTime() % 100000000L);
        Asia2LoginActivity login = Robolectric.buildActivity(Asia2LoginActivity.class).setup().get();
        // Mobile login opens the phone-login dialog, and its register button opens the register
        // dialog on top of it.
        ConnectAccount.INSTANCE.login(login, OpenType.MOBILE);
        Dialog phoneLogin = ShadowDialog.getLatestDialog();
        click(phoneLogin.findViewById(R.id.bbg_layout_dialog_btn_register));
        Dialog register = ShadowDialog.getLatestDialog();
        View getCode = register.findViewById(R.id.get_phone_verify_code_btn);
        View confirm = register.findViewById(R.id.bbg_layout_dialog_btn_confirm);

        // The get-code button is checked in order: first an empty phone number, then a missing
        // area code. Only after +886 is filled in does it ask the server for a code.
        click(getCode);
        assertToast(R.string.bbg_tips_phone_num_can_not_empty);
        type(register, R.id.phone_edit_text, phone);
        click(getCode);
        assertToast(R.string.bbg_tips_phone_area_code_select);
        ((TextView) register.findViewById(R.id.region_code_selector)).setText("+886");
        click(getCode);
        // The server files the code under the area code's digits followed by the number, i.e. 886
        // + phone.
        waitFor(() -> AccountRoutes.verifyCode("886" + phone) != null);
        click(confirm);
        assertToast(R.string.bbg_tips_verify_code_can_not_empty);
        type(register, R.id.verify_code_edit_text, AccountRoutes.verifyCode("886" + phone));

        // Each row holds a password and its confirmation and is paired with the tip at the same
        // index. abc123 and abcdefgh get the two format tips, ABC12345/ABC12346 gets the mismatch
        // tip, and the matching abc12345 pair still fails until the agreement box is ticked.
        String[][] rules = {
                {"abc123", "abc123"}, {"abcdefgh", "abcdefgh"}, {"ABC12345", "ABC12346"}, {"abc12345", "abc12345"}};
        int[] tips = {R.string.bbg_tips_password_format_error, R.string.bbg_tips_password_format_wrong,
                R.string.bbg_tips_confirm_password_different, R.string.bbg_tips_read_protocol};
        for (int i = 0; i < rules.length; i++) {
            type(register, R.id.password_edit_text, rules[i][0]);
            type(register, R.id.password_confirm_edit_text, rules[i][1]);
            click(confirm);
            assertToast(tips[i]);
        }
        // None of the four failures closes the register dialog.
        assertTrue(register.isShowing());
        ((CheckBox) register.findViewById(R.id.agreement_check_box)).setChecked(true);
        click(confirm);
        // With the agreement ticked, registration goes through and the register dialog closes.
        waitFor(() -> !register.isShowing());

        // The registered phone and password reach the open phone-login dialog.
        EditText loginPhone = phoneLogin.findViewById(R.id.phone_edit_text);
        // The phone-login dialog underneath receives the new number and the typed password.
        waitFor(() -> phone.equals(loginPhone.getText().toString()));
        assertEquals("abc12345", ((TextView) phoneLogin.findViewById(R.id.password_edit_text)).getText().toString());
        int before = UnityPlayer.getMessages().size();
        click(phoneLogin.findViewById(R.id.bbg_layout_dialog_btn_confirm));
        assertEquals(0, answer("Login", before).getInt("code"));
        CurrentLoginUser user = (CurrentLoginUser) SharePrefUtil.INSTANCE.readObject(context, "sp_current_login_user");
        assertEquals(OpenType.MOBILE, user.getOpenType());
        // A phone login uses the phone number as its nickname, and the mobile cache keeps the
        // number but no password.
        assertEquals(phone, user.getNickName());
        MobileCache cache = (MobileCache) SharePrefUtil.INSTANCE.readObject(context, "sp_current_mobile_cache");
        assertEquals(phone, cache.getPhone());
        assertNull(cache.getPassword());
        assertFalse(phoneLogin.isShowing());
        // The successful login closes both the phone-login dialog and the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void ownAccountRegisterWrongPasswordOnceThenLogin() throws Exception {
        // An account name that varies with the clock, so repeated runs register a new account.
        String name = "ya" + (System.nanoTime() % 1000000L);
        // With the BBGRegister flag, a successful registration finishes this screen and starts
        // BBGLoginActivity.
        Intent fromLogin = new Intent(context, BBGRegisterActivity.class).putExtra(BBGActionCode.BBGRegister, true);
        BBGRegisterActivity register = Robolectric.buildActivity(BBGRegisterActivity.class, fromLogin).setup().get();
        type(register, R.id.account_edit_text, name);
        // A typed password of 32 characters is hashed like any other.
        String secret = "a passphrase of 32 characters ok";
        type(register, R.id.password_edit_text, secret);
        type(register, R.id.password_confirm_edit_text, secret);
        click(register.findViewById(R.id.register_button));
        waitFor(register::isFinishing);
        BBGLoginActivity login = open(BBGLoginActivity.class);
        EditText password = login.findViewById(R.id.password_edit_text);
        // The login screen receives the password already hashed with MD5, not the typed text.
        assertEquals(Md5Util.INSTANCE.getMD5(secret), password.getText().toString());

        // Replacing ok with no gives a wrong password of the same length; the answer is 1010 and
        // the screen stays open.
        password.setText(secret.replace("ok", "no"));
        int before = UnityPlayer.getMessages().size();
        click(login.findViewById(R.id.login_button));
        assertEquals(1010, answer("Login", before).getInt("code"));
        assertFalse(login.isFinishing());

        // Typing the plain password again logs in. The stored user holds its MD5, and the
        // remembered-user map gains the account name.
        password.setText(secret);
        before = UnityPlayer.getMessages().size();
        click(login.findViewById(R.id.login_button));
        assertEquals(0, answer("Login", before).getInt("code"));
        CurrentLoginUser user = (CurrentLoginUser) SharePrefUtil.INSTANCE.readObject(context, "sp_current_login_user");
        assertEquals(OpenType.DRAVIZA, user.getOpenType());
        assertEquals(Md5Util.INSTANCE.getMD5(secret), user.getPassword());
        Map<?, ?> remembered = (Map<?, ?>) SharePrefUtil.INSTANCE.readObject(context, "sp_remember_user_map");
        assertTrue(remembered.containsKey(name));

        // Bind a phone, then reset the password with a code sent to it, then log in with the new one.
        String phone = "8" + (System.nanoTime() % 100000000L);
        // Binding works on the logged-in user; the code for a number entered without an area code
        // is filed under the bare number.
        Intent bindPhone = new Intent(context, BBGVerifyPhoneActivity.class)
                .putExtra(BBGActionCode.BBGAction, BBGActionCode.BBGBindPhone);
        BBGVerifyPhoneActivity verify = Robolectric.buildActivity(BBGVerifyPhoneActivity.class, bindPhone).setup().get();
        type(verify, R.id.phone_edit_text, phone);
        click(verify.findViewById(R.id.get_phone_verify_code_btn));
        waitFor(() -> AccountRoutes.verifyCode(phone) != null);
        type(verify, R.id.verify_code_edit_text, AccountRoutes.verifyCode(phone));
        click(verify.findViewById(R.id.bbg_layout_dialog_btn_confirm));
        waitFor(verify::isFinishing);
        // Re-read from preferences after binding; it must now carry the mobile number.
        user = (CurrentLoginUser) SharePrefUtil.INSTANCE.readObject(context, "sp_current_login_user");
        assertEquals(phone, user.getMobile());

        BBGRetSetPwdActivity reset = Robolectric.buildActivity(BBGRetSetPwdActivity.class).setup().get();
        type(reset, R.id.account_edit_text, name);
        type(reset, R.id.phone_edit_text, phone);
        click(reset.findViewById(R.id.get_phone_verify_code_btn));
        waitFor(() -> AccountRoutes.verifyCode(phone) != null);
        // Picks whichever of 000000 and 111111 differs from the issued code, so this first
        // confirmation is always wrong.
        type(reset, R.id.verify_code_edit_text, "000000".equals(AccountRoutes.verifyCode(phone)) ? "111111" : "000000");
        type(reset, R.id.password_edit_text, "renewed123");
        type(reset, R.id.password_confirm_edit_text, "renewed123");
        click(reset.findViewById(R.id.bbg_layout_dialog_btn_confirm));
        // The error toast may carry a suffix in parentheses; only the text before the first ( is
        // compared with the 200105 message.
        waitFor(() -> context.getString(R.string.bbg_text_login_error_toast_200105).equals(toastText().split("\\(")[0]));
        // The issued code then resets the password and finishes the screen.
        type(reset, R.id.verify_code_edit_text, AccountRoutes.verifyCode(phone));
        click(reset.findViewById(R.id.bbg_layout_dialog_btn_confirm));
        waitFor(reset::isFinishing);
        // The reset starts the login screen again, and pressing login without typing must still
        // answer 0.
        login = open(BBGLoginActivity.class);
        before = UnityPlayer.getMessages().size();
        click(login.findViewById(R.id.login_button));
        assertEquals(0, answer("Login", before).getInt("code"));

        // Own accounts have their own account centre.
        request("OpenUserCenter", "");
        // open asserts that the started screen is BBGAccountActivity and not the guest centre.
        open(BBGAccountActivity.class);
    }

    /**
     * Logs in as a new guest and returns the data object of the Login answer, which holds userUid
     * and token.
     */
    private JSONObject guestLogin() throws Exception {
        int before = UnityPlayer.getMessages().size();
        send("Login", "");
        // The first login asks for the agreements above (started after) the login screen.
        ProtocolActivity agreements = open(ProtocolActivity.class);
        // Confirming the agreement dialog must finish the agreements screen before the login
        // screen is opened.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.bbg_layout_dialog_btn_confirm));
        assertTrue(agreements.isFinishing());
        Asia2LoginActivity login = open(Asia2LoginActivity.class);
        click(login.findViewById(R.id.bbg_layout_account_btn_guest));
        // The guest button asks for confirmation in a dialog; confirming it sends the login.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.bbg_layout_dialog_btn_confirm));
        JSONObject answer = answer("Login", before);
        assertEquals(0, answer.getInt("code"));
        assertTrue(login.isFinishing());
        return answer.getJSONObject("data");
    }

    private void send(String type, String data) throws Exception {
        // data travels as a JSON string value, not a nested object; SubmitExtendData, for example,
        // passes the role JSON as text.
        main.RequestToSDK(new JSONObject().put("operateType", type).put("session", ++session).put("data", data).toString());
    }

    private JSONObject request(String type, String data) throws Exception {
        // Counting before sending keeps answers to earlier requests of the same type from
        // matching.
        int before = UnityPlayer.getMessages().size();
        send(type, data);
        return answer(type, before);
    }

    /** The first answer of this type after the first `after` messages, waiting up to 10 s. */
    private static JSONObject answer(String type, int after) throws Exception {
        // One-element holder, because the lambda cannot assign a local variable.
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            List<String> all = UnityPlayer.getMessages();
            // Scans from index after and stops at the first message whose operateType matches; a
            // message that is not valid JSON makes the scan throw.
            for (int i = after; i < all.size() && found[0] == null; i++) {
                JSONObject message = new JSONObject(all.get(i));
                if (message.optString("operateType").equals(type)) found[0] = message;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Like BooleanSupplier, except the check may throw, as the JSON parsing in answer can.
     */
    private interface Check {
        boolean done() throws Exception;
    }

    private static void waitFor(Check check) throws Exception {
        // Ten-second deadline on wall-clock time. The check runs first, so a condition that
        // already holds returns without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!check.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs work posted to the main thread, such as callbacks from server answers, then
            // sleeps 20 ms so background requests can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Builds the activity that was started last, which must be of this class. */
    private static <T extends Activity> T open(Class<T> type) {
        // Idles first so that activities started from posted work are in the started list.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A tap, past the SDK's guard against double taps (whose last tap may be another test's). */
    private static void click(View view) {
        // The clock is advanced 600 ms, isOneClick is called once, and the clock is advanced
        // another 600 ms. performClick then comes 600 ms after the guard's latest call, whoever
        // made the one before.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        UIUtils.INSTANCE.isOneClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        // performClick returns true only when the view has a click listener, so a button without
        // one fails here.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Object screen, int id, String text) {
        // Accepts a Dialog or an Activity; any other screen type fails the cast.
        View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        ((EditText) view).setText(text);
    }

    private static String toastText() {
        // Reads the text of the latest toast's custom view; this throws if no toast has been
        // shown.
        View toast = ShadowToast.getLatestToast().getView();
        return ((TextView) toast.findViewById(com.draviza.sdk.base.R.id.tx_inheritance_toast)).getText().toString();
    }

    private void assertToast(int message) {
        // Compares the whole toast text with the resource string.
        assertEquals(context.getString(message), toastText());
    }
}
