/*
 * Bridges calls into the Android side of a Unity game by forwarding each request to the singleton
 * returned by GarenaUnityAgent.getInstance(), and sends text messages back to Unity through
 * UnityPlayer.UnitySendMessage. The class keeps no state of its own. Every call goes through the
 * agent singleton, so those calls share whatever state the agent holds. Several login and logout
 * entry points first send a fixed callback message to Unity and only then call the agent.
 */
package com.pelrelix.unityplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;

import org.json.JSONObject;

public class GarenaUnityPlugin {

  /**
   * Converts the object to text once for the log and once for Unity. The receiver is always the
   * Unity object named "_GarenaGameObject", so functionName must name a method on that object.
   */
  static void callbackToUnity(String functionName, JSONObject message) {
    Log.d("UNITY_CALLBACK", message.toString());
    UnityPlayer.UnitySendMessage("_GarenaGameObject", functionName, message.toString());
  }

  /**
   * Same path as the JSONObject overload, for callers that already hold plain text.
   */
  static void callbackToUnity(String functionName, String message) {
    Log.d("UNITY_CALLBACK", message);
    UnityPlayer.UnitySendMessage("_GarenaGameObject", functionName, message);
  }

  public static void GarenaInit() {
    GarenaUnityAgent.getInstance().GarenaInit();
  }


  /**
   * The Unity callback is sent before the agent login starts. So Unity gets the fixed text "login
   * callback" as a notice that the call was made, not as the login result.
   */
  public static void login() {
    callbackToUnity("ReceivedCallBackLogin","login callback");
    Log.d("unity", "loginGarena1");
    GarenaUnityAgent.getInstance().loginGarena();
  }

  /**
   * Only appItemId reaches the agent. productId is written to the log and nowhere else.
   */
  public static void GarenaPayment(String appItemId, String productId) {
    Log.d("unity", "GarenaPayment appItemId" + appItemId + "productId" + productId);
    GarenaUnityAgent.getInstance().GarenaPayment(appItemId);
  }

  public static void FBSendInvite() {
  }

  public static void FBSendInviteToFriends() {
  }

  public static void FBShareLink() {
  }

  public static void FBShareImage() {
  }

  public static void bindChkPass() {
    Log.d("unity", "BindChkPass");
    GarenaUnityAgent.getInstance().BindChkPass();
  }

  public static void GarenaGuestLogin() {
    callbackToUnity("ReceivedCallBackGarenaGuestLogin","GarenaGuestLogin callback");
    Log.d("unity", "loginGarena1");
    GarenaUnityAgent.getInstance().GarenaGuestLogin();
  }

  public static void PermissionReChkCallBack() {
    GarenaUnityAgent.getInstance().PermissionReChkCallBack();
  }

  /**
   * Sends the same Unity callback name and text as GarenaGuestLogin. From the message alone, Unity
   * cannot tell which of the two entry points ran.
   */
  public static void GarenaGuestLoginCallBack() {
    callbackToUnity("ReceivedCallBackGarenaGuestLogin","GarenaGuestLogin callback");
    Log.d("unity", "loginGarena1");
    GarenaUnityAgent.getInstance().GarenaGuestLoginCallBack();
  }

  public static void GarenaFacebookLogin() {
    callbackToUnity("ReceivedCallBackGarenaFacebookLogin","GarenaFacebookLogin callback");
    Log.d("unity", "loginGarena1");
    GarenaUnityAgent.getInstance().GarenaFacebookLogin();
  }

  public static void GarenaGoogleLogin() {
    callbackToUnity("ReceivedCallBackGarenaGoogleLogin","GarenaGoogleLogin callback");
    Log.d("unity", "loginGarena1");
    GarenaUnityAgent.getInstance().GarenaGoogleLogin();
  }

  public static void GarenaFetchCompleteDenominationData() {
    Log.d("unity", "GarenaFetchCompleteDenominationData");
    GarenaUnityAgent.getInstance().FetchCompleteDenominationData();
  }

  public static void GarenaSessionForBind() {
    Log.d("unity", "GarenaSessionForBind");
    GarenaUnityAgent.getInstance().GarenaSessionForBind();
  }

  public static void FacebookSessionForBind() {
    Log.d("unity", "FacebookSessionForBind");
    GarenaUnityAgent.getInstance().FacebookSessionForBind();
  }

  public static void GoogleSessionForBind() {
    Log.d("unity", "GoogleSessionForBind");
    GarenaUnityAgent.getInstance().GoogleSessionForBind();
  }

  public static void LogOut() {
    callbackToUnity("ReceivedCallBackLogOut","LogOut callback");
    Log.d("unity", "loginGarena1");
    GarenaUnityAgent.getInstance().LogOut();
  }

  public static void GarenaLoadAppFriendGroups() {
    GarenaUnityAgent.getInstance().GarenaLoadAppFriendGroups();
  }

  /**
   * The ids arrive as one string and are passed to the agent unchanged, without being parsed here.
   */
  public static void GarenaGetFriendInfo(String openIdsArray) {
    Log.d("unity", "GarenaGetFriendInfo");
    GarenaUnityAgent.getInstance().GarenaGetFriendInfo(openIdsArray);
  }

  public static void CheckLineInstalled() {
    GarenaUnityAgent.getInstance().CheckLineInstalled();
  }

  public static void CheckFacebookInstalled() {
    GarenaUnityAgent.getInstance().CheckFacebookInstalled();
  }

  /**
   * Both mode and order must be decimal integer strings. Integer.parseInt throws
   * NumberFormatException on anything else, for example "", before the agent is reached.
   */
  public static void GarenaShareToApp(String json, String mode, String imagepath, String order) throws FileNotFoundException {
    int intMode = Integer.parseInt(mode);
    int intOrder = Integer.parseInt(order);
    Log.d("GarenaShareToApp in : ", String.valueOf(intOrder));
    // Orders 1, 2, 3 and 5 all make the identical agent call with the parsed values. For example,
    // order "3" with mode "0" forwards intOrder 3 and intMode 0. Order 4, and any number not
    // listed such as 6, returns without doing anything.
    if ( intOrder == 1) {
      GarenaUnityAgent.getInstance().GarenaShareToApp(json, intMode, imagepath, intOrder);
    } else if (intOrder == 2) {
      GarenaUnityAgent.getInstance().GarenaShareToApp(json, intMode, imagepath, intOrder);
    } else if (intOrder == 3) {
      GarenaUnityAgent.getInstance().GarenaShareToApp(json, intMode, imagepath, intOrder);
    } else if (intOrder == 4) {
      // order 4 shares nothing
    } else if (intOrder == 5) {
      GarenaUnityAgent.getInstance().GarenaShareToApp(json, intMode, imagepath, intOrder);
    }
  }

}
