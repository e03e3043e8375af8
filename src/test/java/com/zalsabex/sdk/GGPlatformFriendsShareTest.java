/*
 * Checks friend lookups and shares against SdkServer, signing in by building a session directly
 * from a server token instead of going through a login flow. Share calls report through an Await
 * whose flag is checked first. shared then takes the activity the call started and checks which
 * app it targets. Apps count as installed only once their package is added to the shadow package
 * manager, and FileProvider's cache is cleared before file shares.
 */
package com.zalsabex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.ixtefen.pay.android.GGErrorCode;
import com.zalsabex.sdk.data.DataModel;
import com.zalsabex.sdk.facebook.FBPostItem;
import com.zalsabex.sdk.line.LinePostItem;
import com.zalsabex.sdk.networking.service.AuthService;
import com.zalsabex.sdk.plugin.PluginResult;
import com.zalsabex.server.SdkServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GGPlatformFriendsShareTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        SdkServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Exchanges the credential for a token on the server and makes a session holding its open id
     * and access token the current one.
     */
    private static void signIn(String credential) {
        JSONObject token = AuthService.exchangeFacebookTokenSync(credential, "u", "app", "key");
        GGLoginSession session = new GGLoginSession();
        session.tokenValue = new GGLoginSession.TokenValue(token.optString("open_id"), token.optString("access_token"), "");
        GGLoginSession.setCurrentSession(session);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Waits for the result and requires success before looking at the started activity. The intent
     * returned is the next one started, so each share must be checked in the order it was made.
     */
    private Intent shared(Await<PluginResult> result, String packageName) {
        assertEquals(GGErrorCode.SUCCESS.getCode(), result.get().flag);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(packageName, intent.getPackage());
        return intent;
    }

    @Test
    public void groupsListTheOtherAccountsAndInfoGivesTheirDetails() {
        // The friend registers through Google before the current user signs in through Facebook,
        // so the server holds two accounts.
        String friend = AuthService.exchangeGoogleTokenSync("google:friend", "app", "key").optString("open_id");
        signIn("facebook:me");

        Await<DataModel.FriendGroupsRet> groups = new Await<>();
        GGPlatform.GGLoadAppFriendGroups(activity, groups::set);
        boolean found = false;
        for (DataModel.FriendGroup group : groups.get().groups) {
            // No group may list the signed-in user, and the friend must appear in a group whose
            // platform is 8.
            assertFalse(group.ids.contains(GGLoginSession.getCurrentSession().getOpenId()));
            found |= group.platform == 8 && group.ids.contains(friend);
        }
        assertTrue(found);

        Await<DataModel.GroupFriendsInfoRet> info = new Await<>();
        // Info for the friend's id must give the nickname from its credential and the same
        // platform, 8.
        GGPlatform.GGLoadGroupFriendsInfo(activity, Collections.singletonList(friend), info::set);
        assertEquals("friend", info.get().info.get(0).nickName);
        assertEquals(8, info.get().info.get(0).platform);

        // Swapping in a token the server doesn't know must make the next load answer
        // ACCESS_TOKEN_INVALID.
        GGLoginSession.getCurrentSession().tokenValue = new GGLoginSession.TokenValue("x", "unknown", "");
        Await<DataModel.FriendGroupsRet> refused = new Await<>();
        GGPlatform.GGLoadAppFriendGroups(activity, refused::set);
        assertEquals(GGErrorCode.ACCESS_TOKEN_INVALID.getCode(), refused.get().flag);
    }

    @Test
    public void postsAreStartedInTheInstalledAppsWithTheirContent() throws Exception {
        // FileProvider keeps its roots in a static cache, stale once an earlier test's data folder is gone.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        install(GGPlatform.FACEBOOK_PACKAGE);
        install(GGPlatform.LINE_PACKAGE);
        // With both packages added, both install checks must be true.
        assertTrue(GGPlatform.GGCheckLineInstalled(activity) && GGPlatform.GGIsPlatformInstalled(activity, 3));

        Await<PluginResult> invite = new Await<>();
        GGPlatform.GGSendRequestInvitationToFacebook(activity, "Join", "Come play", invite::set);
        // The invitation's message must reach Facebook as the intent's text.
        assertEquals("Come play", shared(invite, GGPlatform.FACEBOOK_PACKAGE).getStringExtra(Intent.EXTRA_TEXT));

        FBPostItem item = new FBPostItem("My town", "caption", "Look", "http://link");
        // Four bytes that must come back unchanged through the shared content URI.
        item.data = new byte[]{(byte) 0x89, 'P', 'N', 'G'};
        Await<PluginResult> image = new Await<>();
        GGPlatform.GGShareToFacebook(activity, item, image::set);
        Uri uri = shared(image, GGPlatform.FACEBOOK_PACKAGE).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            byte[] read = new byte[4];
            assertEquals(4, in.read(read));
            assertArrayEquals(item.data, read);
        }

        Await<PluginResult> link = new Await<>();
        GGPlatform.GGSendLinkToFacebook(activity, new FBPostItem("t", "c", "Visit", "http://link", "http://img"), link::set);
        // The link post only needs its link to appear somewhere in the shared text.
        assertTrue(shared(link, GGPlatform.FACEBOOK_PACKAGE).getStringExtra(Intent.EXTRA_TEXT).contains("http://link"));

        // A one-byte file, so Line must get a content URI that reads back that byte, 7.
        File picture = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(7);
        }
        Await<PluginResult> lineImage = new Await<>();
        GGPlatform.GGShareToLine(activity, new LinePostItem.Builder(LinePostItem.PostType.IMAGE).imagePath(picture.getPath()).build(), lineImage::set);
        Uri lineUri = shared(lineImage, GGPlatform.LINE_PACKAGE).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(lineUri)) {
            assertEquals(7, in.read());
        }

        Await<PluginResult> lineText = new Await<>();
        GGPlatform.GGShareToLine(activity, new LinePostItem.Builder(LinePostItem.PostType.TEXT_LINK).message("Hi").link("http://link").build(), lineText::set);
        // A text-link post joins the message and the link with a newline.
        assertEquals("Hi\nhttp://link", shared(lineText, GGPlatform.LINE_PACKAGE).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutTheAppsChecksSayFalseAndPostsAnswerAnError() {
        // Neither app is installed here, so both checks must be false.
        assertFalse(GGPlatform.GGCheckLineInstalled(activity) || GGPlatform.GGIsPlatformInstalled(activity, 3));
        Await<PluginResult> invite = new Await<>();
        GGPlatform.GGSendRequestInvitationToFacebook(activity, "Join", "Come play", invite::set);
        // Both shares must answer APP_NOT_INSTALLED and start no activity.
        assertEquals(GGErrorCode.APP_NOT_INSTALLED.getCode(), invite.get().flag);
        Await<PluginResult> line = new Await<>();
        GGPlatform.GGShareToLine(activity, new LinePostItem.Builder(LinePostItem.PostType.TEXT_LINK).message("Hi").link("l").build(), line::set);
        assertEquals(GGErrorCode.APP_NOT_INSTALLED.getCode(), line.get().flag);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
