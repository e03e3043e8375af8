/*
 * Plays Unity's side of the plugin. Tests call plugin methods by name through PlayGame and read
 * the plugin's answers back from the "Unity" log, where each message is a target method name
 * followed by a payload. last keeps only the newest payload for a method, so each assert sees the
 * answer to the call just made. Sign-in, bind, shop, friends and share flows run against state
 * that lasts through a test. That state includes the current and bind sessions and StoreActivity's
 * static paid flag, which the shop test restores in a finally block.
 */
package com.pelrelix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.android.billingclient.StoreActivity;
import com.ixtefen.game.fant.PlayGame;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.networking.service.AuthService;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;

/**
 * The plugin's jobs from the start, as Unity's scripts call them, with Android's part played by
 * the example.
 */
@RunWith(RobolectricTestRunner.class)
public class GarenaUnityPluginTest {
    private PlayGame game;

    @Before
    public void start() throws Exception {
        game = new PlayGame();
    }

    /** The last message Unity received for the method, or null. */
    private static String last(String method) {
        // The trailing space keeps one method name from matching a longer one that begins with it.
        String prefix = "_GarenaGameObject." + method + " ";
        String found = null;
        // All messages are scanned and the last match kept, so the newest answer wins over earlier
        // ones for the same method.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                found = item.msg.substring(prefix.length());
            }
        }
        return found;
    }

    private static JSONObject lastJson(String method) throws Exception {
        // Needs a message for the method: with none, last gives null and the parse fails.
        return new JSONObject(last(method));
    }

    private void signInAsGuest() throws Exception {
        // Login and then its callback, the two calls Unity makes; 6 is the state this flow must
        // end in.
        game.call("GarenaUnityPlugin.GarenaGuestLogin");
        game.call("GarenaUnityPlugin.GarenaGuestLoginCallBack");
        assertEquals(6, lastJson("ReceivedCallBackGarenaInit").getInt("loginStateValue"));
    }

    @Test
    public void initWithoutSessionThenGuestSignInThroughThePermissionFlow() throws Exception {
        game.call("GarenaUnityPlugin.GarenaInit");
        assertEquals(3, lastJson("ReceivedCallBackGarenaInit").getInt("loginStateValue"));

        game.call("GarenaUnityPlugin.GarenaGuestLogin");
        // Guest login first asks Unity to check permissions, and the callback then finishes the
        // sign-in.
        assertEquals("PermissionChk", last("PermissionChk"));
        game.call("GarenaUnityPlugin.GarenaGuestLoginCallBack");
        JSONObject signedIn = lastJson("ReceivedCallBackGarenaInit");
        assertEquals(6, signedIn.getInt("loginStateValue"));
        // The reported open id must be what the server says the reported token belongs to.
        assertEquals(signedIn.getString("platformOpenId"), AuthService.inspectTokenSync(signedIn.getString("accToken")).getString("open_id"));

        // A new start signs the saved session in again.
        game.call("GarenaUnityPlugin.GarenaInit");
        JSONObject again = lastJson("ReceivedCallBackGarenaInit");
        assertEquals(signedIn.getString("platformOpenId"), again.getString("platformOpenId"));
        // Init again restores the same account, but under a freshly issued token.
        assertNotEquals(signedIn.getString("accToken"), again.getString("accToken"));

        game.call("GarenaUnityPlugin.LogOut");
        game.call("GarenaUnityPlugin.GarenaInit");
        assertEquals(3, lastJson("ReceivedCallBackGarenaInit").getInt("loginStateValue"));
    }

    @Test
    public void deniedPermissionAsksUnityToRecheckAndOpensTheSettings() throws Exception {
        // allow false makes PlayGame deny the permission, so the callback must ask Unity to
        // recheck.
        game.allow = false;
        game.call("GarenaUnityPlugin.GarenaGuestLoginCallBack");
        assertEquals("PermissionReChk", last("PermissionReChk"));

        game.call("GarenaUnityPlugin.PermissionReChkCallBack");
        // started collects every intent PlayGame was asked to start, and the newest must open this
        // app's details settings.
        Intent settings = game.started.get(game.started.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void accountFacebookAndGoogleSignIn() throws Exception {
        // calls and states pair by index, so each sign-in call must report the state at the same
        // index.
        String[] calls = {"login", "GarenaFacebookLogin", "GarenaGoogleLogin"};
        int[] states = {7, 0, 4};
        for (int i = 0; i < calls.length; i++) {
            game.call("GarenaUnityPlugin." + calls[i]);
            assertEquals(states[i], lastJson("ReceivedCallBackGarenaInit").getInt("loginStateValue"));
        }
    }

    @Test
    public void bindReportsTheBoundAccountThenResetsTheGuest() throws Exception {
        String[] calls = {"GarenaSessionForBind", "FacebookSessionForBind", "GoogleSessionForBind"};
        int[] states = {7, 0, 4};
        for (int i = 0; i < calls.length; i++) {
            // Each round starts from a new guest, so every bind begins from the same state.
            signInAsGuest();
            String guest = GGLoginSession.getCurrentSession().getOpenId();
            game.call("GarenaUnityPlugin." + calls[i]);
            // AccountChk must carry the account being bound, which is the bind session's and not
            // the guest's.
            JSONObject check = lastJson("AccountChk");
            assertEquals(states[i], check.getInt("loginStateValue"));
            assertEquals(GGLoginSession.getCurrentBindSession().getOpenId(), check.getString("platformOpenId"));

            // Passing the check must report the guest's open id again under ReceivedCallBackBind.
            game.call("GarenaUnityPlugin.bindChkPass");
            assertEquals(guest, lastJson("ReceivedCallBackBind").getString("platformOpenId"));
        }
        // A bind check whose user info can't be read reports the bind failed.
        signInAsGuest();
        game.call("GarenaUnityPlugin.GarenaSessionForBind");
        // Logging out the guest's token on the server makes the user info unreadable at the check,
        // which must then report state -1.
        AuthService.logoutSync(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken(), "");
        game.call("GarenaUnityPlugin.bindChkPass");
        assertEquals(-1, lastJson("ReceivedCallBackBind").getInt("loginStateValue"));

        // After the reset the next guest sign-in registers a new guest.
        String before = GGLoginSession.getCurrentSession().getOpenId();
        // The bind attempt reset the guest, so this sign-in must give a different open id.
        signInAsGuest();
        assertNotEquals(before, GGLoginSession.getCurrentSession().getOpenId());
    }

    @Test
    public void shopListsTheCatalogueAndAnUnpaidPurchaseFails() throws Exception {
        signInAsGuest();
        game.call("GarenaUnityPlugin.GarenaFetchCompleteDenominationData");
        JSONObject item = lastJson("ReceivedCallBackPaymentInfo").getJSONArray("ProductInfo").getJSONObject(0);

        // With paid still false the store answers unpaid, so the payment must report "false".
        game.call("GarenaUnityPlugin.GarenaPayment", item.getString("AppItemId"), item.getString("Id"));
        assertEquals("false", lastJson("ReceivedCallBackGarenaPayment").getString("paymentState"));

        // An id that names no item buys nothing, not even the last item asked for.
        StoreActivity.paid = true;
        try {
            game.call("GarenaUnityPlugin.GarenaPayment", item.getString("AppItemId"), item.getString("Id"));
            assertEquals("true", lastJson("ReceivedCallBackGarenaPayment").getString("paymentState"));
            // Ids that match no fetched item must fail rather than fall back to the item bought
            // just before.
            game.call("GarenaUnityPlugin.GarenaPayment", "9999", "none");
            assertEquals("false", lastJson("ReceivedCallBackGarenaPayment").getString("paymentState"));

            // After a failed fetch there is nothing to buy.
            AuthService.logoutSync(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken(), "");
            game.call("GarenaUnityPlugin.GarenaFetchCompleteDenominationData");
            assertTrue(lastJson("ReceivedCallBackPaymentInfo").has("errorMsg"));
            game.call("GarenaUnityPlugin.GarenaPayment", item.getString("AppItemId"), item.getString("Id"));
            assertEquals("false", lastJson("ReceivedCallBackGarenaPayment").getString("paymentState"));
        } finally {
            StoreActivity.paid = false;
        }
    }

    @Test
    public void friendGroupsAndFriendInfo() throws Exception {
        // Registers a second account through a Facebook credential before signing in, so the guest
        // has someone to find in the friend groups.
        String friend = AuthService.exchangeFacebookTokenSync("facebook:neighbour", "u", "app", "key").getString("open_id");
        signInAsGuest();
        game.call("GarenaUnityPlugin.GarenaLoadAppFriendGroups");
        assertTrue(last("ReceivedCallBackGarenaLoadAppFriendGroups").contains(friend));

        game.call("GarenaUnityPlugin.GarenaGetFriendInfo", "[\"" + friend + "\"]");
        assertEquals("neighbour", lastJson("ReceivedCallBackGarenaGetFriendInfo").getJSONArray("friendInfo").getJSONObject(0).getString("nickName"));
    }

    @Test
    public void sharesGoToTheInstalledAppsAndInstalledChecksSaySo() throws Exception {
        game.call("GarenaUnityPlugin.CheckLineInstalled");
        // Nothing is installed yet, so Line must read as not installed.
        assertEquals("false", lastJson("ReceivedCallBackCheckLineInstalled").getString("flag"));
        for (String app : new String[]{"com.facebook.katana", "jp.naver.line.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            // Adds package records under Facebook's and Line's package names to the shadow package
            // manager.
            shadowOf(game.activity.getPackageManager()).installPackage(info);
        }
        game.call("GarenaUnityPlugin.CheckFacebookInstalled");
        assertEquals("true", lastJson("ReceivedCallBackCheckFacebookInstalled").getString("flag"));

        // FileProvider keeps its roots in a static cache, stale once an earlier test's data folder is gone.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // A real 4 by 4 PNG in the app's files dir, whose path goes into the post's uri field.
        File shot = new File(game.activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String post = new JSONObject().put("title", "Town").put("caption", "c").put("text", "Look")
                .put("link", "http://link").put("imgUrl", "http://img").put("uri", shot.getPath()).toString();
        // Each row holds two arguments for GarenaShareToApp and the trigger name the answer must
        // carry.
        String[][] shares = {{"1", "1", "InviteObject"}, {"1", "3", "MyTownShow"}, {"1", "5", "LinkShare"},
                {"3", "3", "MyTownShow"}, {"3", "5", "LinkShare"}};
        for (String[] share : shares) {
            game.call("GarenaUnityPlugin.GarenaShareToApp", post, share[0], "", share[1]);
            JSONObject answer = lastJson("ReceivedCallBackGarenaShareMessage");
            assertEquals("0", answer.getString("flag"));
            assertEquals(share[2], answer.getString("trigger"));
        }
    }
}
