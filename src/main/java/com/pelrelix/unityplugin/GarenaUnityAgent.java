/*
 * Bridges a Unity game to the GG login, social and payment SDKs on Android. Unity calls the public
 * methods of the one shared instance, and each starts an SDK request. SDK callbacks pack the
 * results into JSONObjects and pass them to GarenaUnityPlugin.callbackToUnity under a named Unity
 * method. Every login and bind request passes this object as its callback, so results land in
 * onSessionProcessed, which records loginStateValue and bindState; BindChkPass and the user-info
 * fetch read that state, and the fetch stores platformOpenId for payment results. Payment runs in
 * order: FetchCompleteDenominationData fills fetchedChannelList, GarenaPayment picks an item from
 * its first channel into productInfo, and mPayResponseCallback reports the outcome, while guest
 * login first needs external-storage write permission.
 */
package com.pelrelix.unityplugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.zalsabex.sdk.AuthMode;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.SessionStatus;
import com.zalsabex.sdk.data.DataModel;
import com.zalsabex.sdk.facebook.FBPostItem;
import com.zalsabex.sdk.line.LinePostItem;
import com.zalsabex.sdk.plugin.GGPluginCallback;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.android.PushNotificationStateListener;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.GGPayResponseCallback;
import com.ixtefen.pay.android.GoogleIapInventoryScanCallback;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SessionCallback so the instance itself receives every login and bind result; the
 * push-notification listener methods near the end have empty bodies.
 */
public class GarenaUnityAgent implements GGLoginSession.SessionCallback, PushNotificationStateListener {
	/**
	 * Request code passed with the storage-permission dialog by both guest-login paths; Android
	 * delivers the dialog's answer to the activity, not to this class.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_GUEST_LOGIN = 90;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_DELETE_GUEST = 91;
	
	private static GarenaUnityAgent instance;
	/**
	 * Server and role ids sent with the Google in-app inventory scan; both are fixed at 0.
	 */
	private static final int SERVER_ID = 0;
	private static final int ROLE_ID = 0;

	/**
	 * Creates the agent on the first call and returns that same object on every later call, so
	 * login state and payment fields persist between Unity calls.
	 */
	public static GarenaUnityAgent getInstance() {
		if (instance == null) {
			instance = new GarenaUnityAgent();
		}
		return instance;
	}
	
	/**
	 * Result code of the last login: -1 for none or failed, and on success 6 guest, 7 GARENA, 0
	 * FACEBOOK, 4 GOOGLE; GarenaInit sends 3 to Unity without storing it. onSessionProcessed
	 * resets it to -1 before deciding, and BindChkPass reads it later.
	 */
	int loginStateValue = -1;

	/**
	 * True when the last session result carried OBTAIN_BIND_SESSION_REQUEST_CODE; it decides
	 * whether results go to ReceivedCallBackBind or ReceivedCallBackGarenaInit.
	 */
	boolean bindState = false;

	/**
	 * Initializes GGPlatform with the current activity and sets both SDKs to production. With a
	 * saved session it logs in again and the outcome arrives in onSessionProcessed; without one it
	 * answers Unity at once with loginStateValue 3.
	 */
	public void GarenaInit() 
	{
		Activity activity = UnityPlayer.currentActivity;
    	// GarenaSDK setup
        GGPlatform.initialize(activity);
        GGPlatform.setAppId("YOUR_APP_ID");
		GGPlatform.GGEnableDebugLog();
		
		GGPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.PRODUCTION);
    	GGAndroidPaymentPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.PRODUCTION);
   		
    	Log.d("unity", "GarenaInit1");
    	
    	//保存されたセッションがあればログイン
    	if (GGPlatform.getLastLoginSession(activity)) {
    		Log.d("unity", "GarenaInit2");
    		// Passing this as the callback makes a restored login reach onSessionProcessed exactly
    		// like a fresh one.
    		GGPlatform.login(activity, this);
		} else {
    		Log.d("unity", "GarenaInit3");
    		JSONObject loginCallbackInfo = new JSONObject() ;
    		try {
    			//ログインしてない時
    			loginCallbackInfo.put("loginStateValue", 3);
			} catch (JSONException e) { e.printStackTrace(); }
    		GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaInit", loginCallbackInfo);
		}
	}
	

	/**
	 * Starts an interactive login with the GARENA provider; the session built here goes to
	 * GGPlatform.initialize before login, so login uses its provider and keys, and the result
	 * arrives in onSessionProcessed.
	 */
	public void loginGarena()
	{
		Log.d("unity", "loginGarena2");
    	Activity activity = UnityPlayer.currentActivity;
		Log.d("unity", "loginGarena3");
    	
    	//GARENAアカウントログイン
        GGLoginSession session = new GGLoginSession.Builder(activity)
        			.setApplicationId("YOUR_APP_ID").setApplicationKey("YOUR_APPLICATION_KEY")
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.GARENA)
                    .build();
      	Log.d("unity", "loginGarena4");
        
        GGPlatform.initialize(session);
        
        // Open session
        Log.d("unity", "loginGarena5");
        GGPlatform.login(activity, this);
      	Log.d("unity", "loginGarena6");
	}
	
	/**
	 * Returns true only when write access is already granted; otherwise it returns false at once
	 * after one of three paths. If a rationale should be shown it asks again; if the stored
	 * isFirstPermissionCheck flag is still true (its default when never written) it clears the
	 * flag and asks; otherwise it sends PermissionReChk so Unity shows its own dialog. The
	 * dialog's answer is never returned by this method.
	 */
	private boolean requestExternalStoragePermission(int requestCode) {
	        Activity activity = UnityPlayer.currentActivity;
    	    SharedPreferences sp_permission = activity.getSharedPreferences("my_sp", Activity.MODE_PRIVATE);
    	    boolean isFirstPermissionCheck = sp_permission.getBoolean("isFirstPermissionCheck", true);
            Log.d("Permission", "st" + ContextCompat.checkSelfPermission(activity,android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
    	    Log.d("Permission", "gr0");
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("Permission", "Permission1");
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                	Log.d("Permission", "Permission20");
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                } else if (isFirstPermissionCheck) {
                	//1回目の権限ダイアログか
                	sp_permission.edit().putBoolean("isFirstPermissionCheck", false).apply();
                	// The flag is cleared before asking, so a later call with no rationale goes to
                	// the Unity re-check path instead of opening another system dialog.
                	ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                	Log.d("Permission", "Permission3");
                } else {
                	//1回目の権限ダイアログでdenyボタン選択、二回目の権限ダイアログ（再確認ダイアログ）をUnityに実装
                	GarenaUnityPlugin.callbackToUnity("PermissionReChk", "PermissionReChk");
        		}
                
                return false;
            } else {
            	//権限が許可済み
            	Log.d("Permission", "Permission4");
            	return true;
            }
	}
	
	/**
	 * Opens the system app-details settings screen for the fixed package name so the user can
	 * grant the permission by hand; nothing is reported back to Unity from here.
	 */
	public void PermissionReChkCallBack() {
		Activity activity = UnityPlayer.currentActivity;
		//設定アプリからの権限許可
		Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData( Uri.parse( "package:" + "com.ixtefen.game.fant"));
        activity.startActivity( intent);
    }
	/**
	 * Only echoes PermissionChkFalse back to Unity; no permission or login state changes.
	 */
	public void PermissionChkFalse() {
		GarenaUnityPlugin.callbackToUnity("PermissionChkFalse", "PermissionChkFalse");
	}

    /**
     * With the permission missing it only sends PermissionChk to Unity and opens no system dialog;
     * the request itself happens in GarenaGuestLoginCallBack. With it granted, the helper returns
     * true too, so a guest session is built and login starts, ending in onSessionProcessed.
     */
    public void GarenaGuestLogin()
	{
    	Activity activity = UnityPlayer.currentActivity;
    	
		if (ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED) {
			GarenaUnityPlugin.callbackToUnity("PermissionChk", "PermissionChk");
		} else if (requestExternalStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_GUEST_LOGIN)) {
	        GGLoginSession session = new GGLoginSession.Builder(activity)
	    				.setApplicationId("YOUR_APP_ID").setApplicationKey("YOUR_APPLICATION_KEY")
	                    .setAuthMode(AuthMode.LEGACY_ENABLED)
	                    .setSessionProvider(GGLoginSession.SessionProvider.GUEST)
	                    .build();
	        GGPlatform.initialize(session);
	       
	        GGPlatform.login(activity, this);
		}
		
	}
    
    /**
     * If access is granted this starts the same guest login as GarenaGuestLogin; if not, the
     * helper has shown the system dialog or sent PermissionReChk, no login starts, and another
     * call is needed once the user allows access.
     */
    public void GarenaGuestLoginCallBack() {
    	Activity activity = UnityPlayer.currentActivity;
    	if (requestExternalStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_GUEST_LOGIN)) {
    		//権限確認ダイアログでOK選択した場合このアクションを行う
        	//MEMO：1回目の権限ダイアログ出現処理と全く同じ処理をする
    		
    		GGLoginSession session = new GGLoginSession.Builder(activity)
	    	            .setApplicationId("YOUR_APP_ID").setApplicationKey("YOUR_APPLICATION_KEY")
	    	            .setAuthMode(AuthMode.LEGACY_ENABLED)
	    	            .setSessionProvider(GGLoginSession.SessionProvider.GUEST)
	    	            .build();
	    		GGPlatform.initialize(session);
	    	        
	    		GGPlatform.login(activity, this);
    	}
    }

	/**
	 * Builds a FACEBOOK session with the SDK's default Facebook request code; the result arrives
	 * in onSessionProcessed.
	 */
	public void GarenaFacebookLogin() 
	{
		Activity activity = UnityPlayer.currentActivity;
        GGLoginSession session = new GGLoginSession.Builder(activity)
            .setApplicationId("YOUR_APP_ID").setApplicationKey("YOUR_APPLICATION_KEY")
            .setAuthMode(AuthMode.LEGACY_ENABLED)
            .setSessionProvider(GGLoginSession.SessionProvider.FACEBOOK)
            .setRequestCode( SDKConstants.DEFAULT_ACTIVITY_FACEBOOK_REQUEST_CODE )
            .build();
        GGPlatform.initialize(session);
        GGPlatform.login(activity, this);
	}

	/**
	 * Builds a GOOGLE session with the SDK's default Google request code; the result arrives in
	 * onSessionProcessed.
	 */
	public void GarenaGoogleLogin()
	{
    	Activity activity = UnityPlayer.currentActivity;
        GGLoginSession session = new GGLoginSession.Builder(activity)
            .setApplicationId("YOUR_APP_ID").setApplicationKey("YOUR_APPLICATION_KEY")
            .setAuthMode(AuthMode.LEGACY_ENABLED)
            .setSessionProvider(GGLoginSession.SessionProvider.GOOGLE)
            .setRequestCode(SDKConstants.DEFAULT_ACTIVITY_GOOGLE_REQUEST_CODE)
            .build();
        GGPlatform.initialize(session);
        GGPlatform.login(activity, this);
	}

	//ガレーナ
    public void GarenaSessionForBind() 
	{
    	Activity activity = UnityPlayer.currentActivity;
        // OBTAIN_BIND_SESSION_REQUEST_CODE makes onSessionProcessed treat the result as a bind: it
        // sends AccountChk with the open id from getCurrentBindSession instead of fetching user
        // info.
        GGLoginSession session = new GGLoginSession.Builder(activity)
            .setApplicationId("YOUR_APP_ID").setApplicationKey("YOUR_APPLICATION_KEY")
            .setAuthMode(AuthMode.LEGACY_ENABLED)
            .setSessionProvider(GGLoginSession.SessionProvider.GARENA)
            .setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE)
            .build();
        GGPlatform.initializeForBind(session);
        GGPlatform.GGGetSessionForBind(activity, this);
    }
    
	//フェイスブック
    public void FacebookSessionForBind() 
	{
    	Activity activity = UnityPlayer.currentActivity;
        // Same bind flow as the GARENA one, with the FACEBOOK provider.
        GGLoginSession session = new GGLoginSession.Builder(activity)
            .setApplicationId("YOUR_APP_ID").setApplicationKey("YOUR_APPLICATION_KEY")
            .setAuthMode(AuthMode.LEGACY_ENABLED)
            .setSessionProvider(GGLoginSession.SessionProvider.FACEBOOK)
            .setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE)
            .build();
        GGPlatform.initializeForBind(session);
        GGPlatform.GGGetSessionForBind(activity, this);
    }
    
	//グーグル
    public void GoogleSessionForBind() 
	{
    	Activity activity = UnityPlayer.currentActivity;
        // Same bind flow as the GARENA one, with the GOOGLE provider.
        GGLoginSession session = new GGLoginSession.Builder(activity)
            .setApplicationId("YOUR_APP_ID").setApplicationKey("YOUR_APPLICATION_KEY")
            .setAuthMode(AuthMode.LEGACY_ENABLED)
            .setSessionProvider(GGLoginSession.SessionProvider.GOOGLE)
            .setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE)
            .build();
        GGPlatform.initializeForBind(session);
        GGPlatform.GGGetSessionForBind(activity, this);
    }
    

	/**
	 * Only clears the stored login session; loginStateValue, bindState and platformOpenId keep
	 * their values and Unity gets no callback.
	 */
	public void LogOut() {
		GGLoginSession.clearSession();
	}

	/**
	 * Needs a logged-in session, since buyer id, token and platform come from getCurrentSession.
	 * Rebate id -1 and Google Play price conversion go with the channel-list request, whose answer
	 * arrives in paymentResponseCallback.
	 */
	public void FetchCompleteDenominationData() 
	{
    	Activity activity = UnityPlayer.currentActivity;
    	GGPayment.GGPaymentBuilder paymentBuilder = new GGPayment.GGPaymentBuilder();
    	paymentBuilder.setAppId("YOUR_APP_ID")
		.setBuyerId(GGLoginSession.getCurrentSession().getTokenValue().getOpenId())
		.setToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
		.setPlatform(GGLoginSession.getCurrentSession().getPlatform())
		.setRebateId(-1L)
		.setConvertGooglePlayPrices(true);
    	
    	GGAndroidPaymentPlatform.getPaymentChannelList(activity, paymentBuilder.build(), paymentResponseCallback);
	}

	/**
	 * Result of a purchase started by GarenaPayment. It reads productInfo and platformOpenId, so
	 * both must have been set before the purchase by GarenaPayment and by the user-info fetch
	 * after login.
	 */
	private GGPayResponseCallback mPayResponseCallback = new GGPayResponseCallback() {
		@Override
		public void onPaymentProcessed(TransactionStatus status, Exception exception, TransactionInfo transactionInfo) {
			// Failure is any status whose value is at or above CLOSED_WITH_ERROR's value, so this
			// depends on the enum's numeric order. GarenaPayment also calls this directly with
			// CLOSED_WITH_ERROR and a null transactionInfo, which this branch never reads.
			if ( status.getValue()  >= TransactionStatus.CLOSED_WITH_ERROR.getValue() ) {
				Log.d("GGPayResponseCallback", "Error:"+exception.getMessage());
				JSONObject garenaCallbackInfo = new JSONObject();
	     		try {
	     			// paymentState is sent as the text "false" or "true", not as a JSON boolean.
	     			garenaCallbackInfo.put("paymentState", "false");
	     		} catch (JSONException e) { e.printStackTrace(); }
	     		GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaPayment", garenaCallbackInfo);
			} else {
				JSONObject garenaCallbackInfo = new JSONObject();
				
				//DBに登録する時に必要なデータをUnityへ渡す
				Log.d("GGPayResponseCallback", "txn_id!!!!!!!!!:"+transactionInfo.getTransactionId());
				try {
					garenaCallbackInfo.put("paymentState", "true");
		     		// productInfo is the item GarenaPayment chose; platformOpenId was stored by
		     		// the user-info fetch after login.
		     		garenaCallbackInfo.put("ProductID", productInfo.getItemId());
		     		garenaCallbackInfo.put("AppItemId", productInfo.getAppItemId());
					garenaCallbackInfo.put("TransactionID", transactionInfo.getTransactionId());
					garenaCallbackInfo.put("platformToken", GGLoginSession.getCurrentSession().getTokenValue().getAuthToken());
					garenaCallbackInfo.put("PaymentInfo", transactionInfo.getPaymentRequest());
					garenaCallbackInfo.put("platformOpenId", platformOpenId);
				} catch (JSONException e) { e.printStackTrace(); }
	     		GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaPayment", garenaCallbackInfo);
			}
		}
	};

	/**
	 * Item chosen by the latest GarenaPayment call, reset to null at the start of each call;
	 * mPayResponseCallback reads it on success.
	 */
	GGPayment.Denomination productInfo;
	
	/**
	 * Open id from the last successful user-info fetch in onSessionProcessed or BindChkPass; null
	 * until one succeeds.
	 */
	String platformOpenId;
	
	@SuppressLint("DefaultLocale")
	private GGAndroidPaymentPlatform.GGPaymentOptionsCallback paymentResponseCallback = new GGAndroidPaymentPlatform.GGPaymentOptionsCallback() {
		@Override
		public void onResultObtained(List<GGPayment.PaymentChannel> channelList, Exception exception) {
			JSONObject garenaCallbackInfo = new JSONObject();
			// The list is stored before it is checked, so a failed or empty fetch replaces any
			// earlier list and GarenaPayment finds no item until a fetch succeeds.
			fetchedChannelList = channelList;
			if (exception == null && channelList != null && (channelList.size() > 0)) {
				JSONArray channelArray = new JSONArray();
				JSONArray productArray = new JSONArray();
				
				// Every channel is summarized, but product details below come only from the first
				// channel, which is also the only one GarenaPayment searches.
				for(GGPayment.PaymentChannel channel : channelList) {
					JSONObject channelObj = new JSONObject();
					try {
						channelObj.put("Id", channel.getChannelId());
						channelObj.put("Desc", channel.getDescription());
						channelObj.put("No of items", channel.getItems().size());
					} catch (JSONException e) { e.printStackTrace(); }
					channelArray.put(channelObj);
					Log.d("PaymentChannel", String.format("Id: %s, Desc: %s, No of items: %s", channel.getChannelId(), channel.getDescription(), channel.getItems().size() ));
				}

				//商品情報は先頭のチャネルのものを使う
				for (GGPayment.Denomination item : channelList.get(0).getItems()) {
					JSONObject productObj = new JSONObject();
					
					try {
						productObj.put("Id", item.getItemId());
						productObj.put("Name", item.getName());
						productObj.put("Price", item.getPrice());
						productObj.put("Value", item.getAppPoints());
						// AppItemId goes out as decimal text with Locale.US so the digits stay
						// ASCII; for 1002 Unity gets "1002", the same text GarenaPayment builds
						// with String.valueOf when matching productId.
						productObj.put("AppItemId", String.format(Locale.US, "%d", item.getAppItemId()) );
						
						Log.d("PaymentChannelAppItemId", "AppItemId"+item.getAppItemId() );
						Log.d("PaymentChannelAppItemId", "AppItemId"+String.format("%d", item.getAppItemId()) );
						
						// Subscription fields are added only for subscription items, so Unity sees
						// them on some products and not others.
						if(item.isSubscription()) {
							GGPayment.Denomination.Subscription subs = item.getSubscription();
							productObj.put("Is subscription, period", subs.getPeriod() );
							productObj.put("status", subs.getStatus() );
							productObj.put("last_payment_time", subs.getLastPaymentTime() );

							Log.d("PaymentChannel", String.format("Is subscription, period: %d, status: %d, last_payment_time: %d",  subs.getPeriod() , subs.getStatus() , subs.getLastPaymentTime()));
						}
						
					} catch (JSONException e) { e.printStackTrace(); }
					
                    productArray.put(productObj);
				}
				
				try {
					garenaCallbackInfo.put("Fetched channels", channelArray);
					garenaCallbackInfo.put("ProductInfo", productArray);
				} catch (JSONException e1) {e1.printStackTrace();}
				
				
				// Unity gets the product info before the inventory scan starts; the scan's results
				// are only logged and never sent to Unity.
				GarenaUnityPlugin.callbackToUnity("ReceivedCallBackPaymentInfo", garenaCallbackInfo);
				
				GGAndroidPaymentPlatform.scanGoogleInAppPurchaseInventory(
                        UnityPlayer.currentActivity,
                        "YOUR_APP_ID",
                        GGLoginSession.getCurrentSession().getTokenValue().getAuthToken(),
                        SERVER_ID,
                        ROLE_ID,
	                    new GoogleIapInventoryScanCallback() {
	                        @Override
	                        public void onResult(@NonNull List<GoogleIapInventoryScanCallback.Result> results) {
	                        	// An empty result list ends the scan callback without any log.
	                        	if(results.isEmpty()) {
	                        		return;
	                        	}
	                            // msg grows across all results, so each log line repeats every
	                            // earlier entry; itemCount advances only for results that carry an
	                            // item.
	                            String msg = "";
	                            int itemCount = 1;
	                            for (GoogleIapInventoryScanCallback.Result result : results) {
	                                if (result.success && result.item!=null) {
	                                    result.item.getAmount();
	                                }

	                                // 各結果をログに出力
	                                if (result.item != null) {
	                                    if (result.success) {
	                                        msg = msg + "Item #" + itemCount++ + " - Success\n";
	                                        msg = msg + "  Name: " + result.item.getItemName() + "\n";
	                                        msg = msg + "  Icon: " + result.item.getItemIcon() + "\n";
	                                        msg = msg + "  Qty: " + result.item.getAmount() + "\n";
	                                        msg = msg + "  Sku: " + result.item.getItemSku() + "\n";
	                                        msg = msg + "  Is Promotion: " + result.item.isPromotion() + "\n";
	                                        
	                                        Log.d("GarenaPayment", "success :"+msg);
	                                    } else {
	                                        msg = msg + "Item #" + itemCount++ + " - Failed (" + result.error + ")\n";
	                                        msg = msg + "  Name: " + result.item.getItemName() + "\n";
	                                        msg = msg + "  Icon: " + result.item.getItemIcon() + "\n";
	                                        msg = msg + "  Qty: " + result.item.getAmount() + "\n";
	                                        msg = msg + "  Sku: " + result.item.getItemSku() + "\n";
	                                        msg = msg + "  Is Promotion: " + result.item.isPromotion() + "\n";
	                                        
	                                        Log.d("GarenaPayment", "fail :"+msg);
	                                    }
	                                }
	                            }
	                        }
	                    }
	            );
	            
	            
			}else{
				try {
					// Reached when an exception came back or the list is null or empty; with no
					// exception the message is "no payment channels".
					garenaCallbackInfo.put("errorMsg", exception != null ? exception.getMessage() : "no payment channels");
	     		} catch (JSONException e) { e.printStackTrace();}
	     		GarenaUnityPlugin.callbackToUnity("ReceivedCallBackPaymentInfo", garenaCallbackInfo);
			}
		}
	};

	/**
	 * Channel list from the latest fetch, static so every instance shares it; null until the first
	 * fetch result arrives.
	 */
	private static List<GGPayment.PaymentChannel> fetchedChannelList;

	/**
	 * Buys the item whose AppItemId text equals productId, from the first channel of the last
	 * fetched list. Without a fetched list or a matching item, Unity hears a failed payment.
	 */
	public void GarenaPayment(String productId)
	{
    	Activity activity = UnityPlayer.currentActivity;
    	GGPayment.GGPaymentBuilder paymentBuilder = new GGPayment.GGPaymentBuilder();
    	// The builder reads the current session before any matching, so a session must exist even
    	// when no item matches.
    	paymentBuilder.setAppId("YOUR_APP_ID")
    					.setBuyerId(GGLoginSession.getCurrentSession().getTokenValue().getOpenId())
                        .setToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
                        .setPlatform(GGLoginSession.getCurrentSession().getPlatform());

		// The search stops at the first match. With no fetched channel or no match, Unity is told
		// the payment failed.
		productInfo = null;
		// Example: if the first channel's items have AppItemIds 1001 and 1002 and productId is
		// "1002", the loop stops at index 1; "01002" matches nothing, since String.valueOf gives
		// no leading zeros.
		for(int i=0; fetchedChannelList != null && !fetchedChannelList.isEmpty() && i < fetchedChannelList.get(0).getItems().size(); i++) {
			if(String.valueOf(fetchedChannelList.get(0).getItems().get(i).getAppItemId()).equals(productId)) {
				productInfo = fetchedChannelList.get(0).getItems().get(i);
				break;
			}
		}
		if (productInfo == null) {
			mPayResponseCallback.onPaymentProcessed(TransactionStatus.CLOSED_WITH_ERROR, new Exception("no item " + productId), null);
			return;
		}
				
		Log.d("GarenaPayment", "productId :"+ productId);
		Log.d("GarenaPayment", "productInfo productId :"+ productInfo.getItemId());
		Log.d("GarenaPayment", "productInfo :"+ productInfo);
        // Pays through the first channel's id, the same channel the item came from; the result
        // arrives in mPayResponseCallback.
        GGAndroidPaymentPlatform.processPaymentWithChannelItem(activity, 
					paymentBuilder.build(), mPayResponseCallback,
        		        productInfo,
				        fetchedChannelList.get(0).getChannelId(),
				        GameConfigs.PAYMENT_REQUEST_ID);
				        
	}
   
	// 招待可能な友達のグループ一覧を取得し、Unityへ返す
	public void GarenaLoadAppFriendGroups() {
		// The reply arrives asynchronously in onPluginResult; with a non-SUCCESS flag Unity still
		// gets the callback, with an empty friendId array.
		GGPlatform.GGLoadAppFriendGroups(UnityPlayer.currentActivity, new GGPlatform.FriendGroupListCallback() {
			@Override
			public void onPluginResult(DataModel.FriendGroupsRet result) {
				Log.d("FriendGroups", "result.groups"+result.groups);
				Log.d("FriendGroups", "result"+result);

				JSONObject garenaCallbackInfo = new JSONObject();
				JSONArray list = new JSONArray();
				
				try {
					if (result.flag == GGErrorCode.SUCCESS.getCode()) {
			    		for(int i = 0; i < result.groups.size(); i++ ) {
			    			DataModel.FriendGroup group = result.groups.get(i);
			    			JSONObject groupObj = new JSONObject();
			    			
			    			// Each group carries both its raw ids and an idInfoList of openId and
			    			// uid pairs.
			    			JSONArray ids = new JSONArray();
			    			for(int j = 0; j < group.ids.size(); j++ ) {
			    				ids.put(group.ids.get(j));
			    			}

			    			JSONArray idInfoList = new JSONArray();
			    			for(int k = 0; k < group.idInfoList.size(); k++ ) {
			    				JSONObject idInfoObj = new JSONObject();
			    				idInfoObj.put("openId", group.idInfoList.get(k).openId);
			    				idInfoObj.put("uid", group.idInfoList.get(k).uid);
			    				idInfoList.put(idInfoObj);
			    			}
			    			
			    			groupObj.put("platform", group.platform);
			    			groupObj.put("ids", ids);
			    			groupObj.put("idInfoList", idInfoList);
			    			list.put(groupObj);
			    		}
			    	}
					garenaCallbackInfo.put("friendId", list);
					GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaLoadAppFriendGroups", garenaCallbackInfo);
				} catch (JSONException e) { e.printStackTrace();
					
					// On a JSON error the fallback sends friendId as an empty object, not an
					// array, so its shape differs from the normal reply.
					String err = "{\"friendId\":{}}";
		     		GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaLoadAppFriendGroups", err);
		     		
				}
			}
		});
	}
	
	// openIdsを渡して友達の名前とアイコン情報を取得
	// 引数は文字列の配列（json形式）
	public void GarenaGetFriendInfo( String openIdsArray )
	{
		// openIdsArray is expected to be a JSON array of open id strings.
		Log.d("FriendGroups", "GarenaGetFriendInfo json:"+openIdsArray);
		Activity activity = UnityPlayer.currentActivity;
		List<String> openIds = new Vector<String>();
		
		try {
			//渡すのは最大50個まで
			JSONArray arr = new JSONArray( openIdsArray );
			Log.d("FriendGroups", "GarenaGetFriendInfo arr:"+arr);
			
			// At most 50 ids are sent: with 70 entries max stays 50 and the last 20 are dropped;
			// with 12 it becomes 12.
			int max = 50;
			if ( arr.length() <= max) {
				max = arr.length();
			}
			for (int i = 0; i < max; i++) {
				openIds.add(arr.getString(i));
			}
			Log.d("FriendGroups", "GarenaGetFriendInfo idList:"+openIds);
		} catch (JSONException e) {
			// A parse failure keeps any ids added before it was hit.
			Log.e("FriendGroups", "GarenaGetFriendInfo " + e.toString());
		}

		// With no ids, no request is made and Unity gets no ReceivedCallBackGarenaGetFriendInfo
		// callback at all.
		if (openIds.size() > 0) {
			GGPlatform.GGLoadGroupFriendsInfo(activity, openIds, new GGPlatform.GroupFriendInfoCallback() {
					@Override
					public void onPluginResult(DataModel.GroupFriendsInfoRet result) {
						Log.d("FriendGroups", "GarenaGetFriendInfo result.info"+result.info);
						Log.d("FriendGroups", "GarenaGetFriendInfo result"+result);
						
						JSONObject garenaCallbackInfo = new JSONObject();
						JSONArray list = new JSONArray();


						try {
							if (result.flag == GGErrorCode.SUCCESS.getCode()) {
					    		for(int i = 0; i < result.info.size(); i++ ) {
					    			DataModel.GroupUserInfo friend = result.info.get(i);
					    			JSONObject friendObj = new JSONObject();
					    			
					    			friendObj.put("platform", friend.platform);
					    			friendObj.put("openID", friend.openID);
					    			friendObj.put("nickName", friend.nickName);
					    			friendObj.put("iconURL", friend.iconURL);
					    			friendObj.put("gender", friend.gender);
					    			list.put(friendObj);
					    		}
					    	}
							garenaCallbackInfo.put("friendInfo", list);
							GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaGetFriendInfo", garenaCallbackInfo);
						} catch (JSONException e) { e.printStackTrace();
							
							// As with friend groups, the error fallback sends friendInfo as an
							// empty object rather than an array.
							String err = "{\"friendInfo\":{}}";
				     		GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaGetFriendInfo", err);
				     		
						}
					}
				}
			);
		}
	}

	/**
	 * Finishes a login or bind from the loginStateValue and bindState that onSessionProcessed
	 * left, without a new session. For a bind it first calls GGResetGuest, then fetches user info
	 * as onSessionProcessed does; with -1 it reports the stored value straight away.
	 */
	public void BindChkPass()
	{
		Activity activity = UnityPlayer.currentActivity;
		
		JSONObject loginCallbackInfo = new JSONObject();
		try {
			loginCallbackInfo.put("loginStateValue", loginStateValue);
		} catch (JSONException e1) {e1.printStackTrace();}
		
		if(loginStateValue > -1) {
			if(bindState) {
				GGPlatform.GGResetGuest(activity);
			}
			
			// bindState is copied into a final local so the asynchronous reply takes the route
			// chosen now, even if another session result changes the field before it arrives.
			final boolean finalBindState = bindState;
			GGPlatform.GGGetUserInfo(activity, new GGPlatform.UserInfoCallback() {
				@Override
				public void onPluginResult(DataModel.UserInfoRet result) {
					try {
						if (result.flag == GGErrorCode.SUCCESS.getCode()) {
							loginCallbackInfo.put("platformOpenId", result.userInfo.openID);
							platformOpenId = result.userInfo.openID;
							loginCallbackInfo.put("accToken", GGLoginSession.getCurrentSession().getTokenValue().getAuthToken());
						} else {
							// Without the user info the login is reported as failed.
							loginCallbackInfo.put("loginStateValue", -1);
							loginCallbackInfo.put("errorCode", String.format("user info failed with error %d", result.flag));
						}
					} catch (Exception e1) { e1.printStackTrace(); }
					if(finalBindState) {
						GarenaUnityPlugin.callbackToUnity("ReceivedCallBackBind", loginCallbackInfo);
					} else {
						GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaInit", loginCallbackInfo);
					}
				}
			});
		} else {
			if(bindState) {
				GarenaUnityPlugin.callbackToUnity("ReceivedCallBackBind", loginCallbackInfo);
			} else {
				GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaInit", loginCallbackInfo);
			}
		}
	}
	
	public void ItemBuy() 
	{
    	Activity activity = UnityPlayer.currentActivity;
		GGPayment.GGPaymentBuilder paymentBuilder = new GGPayment.GGPaymentBuilder();
		paymentBuilder.setAppId("YOUR_APP_ID")
					.setBuyerId(GGLoginSession.getCurrentSession().getTokenValue().getOpenId())
					.setToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
					.setPlatform(GGLoginSession.getCurrentSession().getPlatform());
	}

	@Override
	public void onSessionProcessed(GGLoginSession session, Exception error) {
		// Resetting first means any result that is not a success leaves loginStateValue at -1, and
		// bindState follows only this session's request code.
		loginStateValue = -1;
		Activity activity = UnityPlayer.currentActivity;
		
		bindState = false;
		if(session.getRequestCode() == SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE) {
			bindState = true;
		}
		
		Log.d("onSessionProcessed", "callback");
		
		JSONObject loginCallbackInfo = new JSONObject() ;
		try {
			loginCallbackInfo.put("SessionStatus", session.getSessionStatus()); //チェック用
		} catch (JSONException e1) { e1.printStackTrace(); }

			
		// An OPENING session is only logged; nothing is sent to Unity for it.
		if (session == null || session.getSessionStatus() == SessionStatus.OPENING) {
            Log.i("sample", "opening new session");
            if(session == null){
                Log.i("sample", "null session");
            }else{
                Log.i("sample", "SessionStatus" + session.getSessionStatus());
            }
            
            if(error == null){
            	Log.i("sample", "exception null");
            }else{
                Log.i("sample", "exception" + error.getMessage());
            }
            return;
        } else if (error != null) {
            // login failure
            try {
				// error is checked before status, so loginStateValue stays -1 whenever an
				// exception is passed, whatever the status.
				loginCallbackInfo.put("errorCode", String.format("session closed with error %d: %s", session.getErrorCode(), error.getMessage()));
			} catch (JSONException e) { e.printStackTrace(); }
        } else if (session.getSessionStatus() == SessionStatus.TOKEN_AVAILABLE) {
            // login succeeded
        	
        	//アプリキー設定
            GGLoginSession.getCurrentSession().setApplicationKey("YOUR_APPLICATION_KEY");
            
            // Guest success also saves has_login_guest with commit, which writes synchronously. A
            // provider not matched by any branch leaves loginStateValue at -1.
            if( session.getSessionProvider() == GGLoginSession.SessionProvider.GUEST ) {
            	SharedPreferences sp_permission = activity.getSharedPreferences("my_sp", Activity.MODE_PRIVATE);
	            SharedPreferences.Editor editor = sp_permission.edit();
	            editor.putBoolean("has_login_guest", true);
	            editor.commit();
            	loginStateValue = 6; //ゲストログインできている値
            } else if( session.getSessionProvider() == GGLoginSession.SessionProvider.GARENA ) {
        		loginStateValue = 7; //GARENAアカウントでログインできている値
        	} else if( session.getSessionProvider() == GGLoginSession.SessionProvider.FACEBOOK ) {
                loginStateValue = 0; //FBでログインできている値
            } else if( session.getSessionProvider() == GGLoginSession.SessionProvider.GOOGLE ) {
                loginStateValue = 4; //GOOGLEでログインできている値
            } 
        	
        } else if (session.getSessionStatus() == SessionStatus.CLOSED_WITH_ERROR
                   || session.getSessionStatus() == SessionStatus.CLOSED) {
            //  login failure, get error code
            int errorCode = session.getErrorCode();
            // The numeric code is turned into a GGErrorCode so its text can go into errorCode.
            GGErrorCode sessionError = GGErrorCode.getErrorFromCode(errorCode);
            
            try {
				loginCallbackInfo.put("errorCode", String.format("session closed with error %d: %s", errorCode, sessionError.getStringValue()));
			} catch (JSONException e) { e.printStackTrace(); }
        	
        }
        
		
        // A status matched by no branch above reaches here as -1 with no errorCode.
        try {
        	loginCallbackInfo.put("loginStateValue", loginStateValue);
        } catch (JSONException e1) {e1.printStackTrace();}

		if(loginStateValue > -1) {
			final boolean finalBindState = bindState;
			
			if(finalBindState) {
				// A bind stops here: Unity gets AccountChk with the bind session's open id, no
				// user info is fetched, and BindChkPass carries on from the stored state.
				JSONObject objectToSend = new JSONObject();
		    	try {
		    		objectToSend.put("loginStateValue", loginStateValue);
		    		objectToSend.put("platformOpenId", GGLoginSession.getCurrentBindSession().getOpenId());
	    		} catch (JSONException e) { e.printStackTrace(); }
				GarenaUnityPlugin.callbackToUnity("AccountChk", objectToSend);
				return;
			}
			
			//ユーザ情報を取得
			GGPlatform.GGGetUserInfo(activity, new GGPlatform.UserInfoCallback() {
				@Override
				public void onPluginResult(DataModel.UserInfoRet result) {
					try {
						// A failed user-info fetch turns a successful login into loginStateValue
						// -1 in the reply, while the field itself keeps the success code.
						if (result.flag == GGErrorCode.SUCCESS.getCode()) {
							loginCallbackInfo.put("platformOpenId", result.userInfo.openID);
							platformOpenId = result.userInfo.openID;
							loginCallbackInfo.put("accToken", GGLoginSession.getCurrentSession().getTokenValue().getAuthToken());
						} else {
							// Without the user info the login is reported as failed.
							loginCallbackInfo.put("loginStateValue", -1);
							loginCallbackInfo.put("errorCode", String.format("user info failed with error %d", result.flag));
						}
					} catch (Exception e1) { e1.printStackTrace(); }
					// finalBindState is false here, because bind sessions returned above, so this
					// reply goes to ReceivedCallBackGarenaInit.
					if(finalBindState) {
						GarenaUnityPlugin.callbackToUnity("ReceivedCallBackBind", loginCallbackInfo);
					} else {
						GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaInit", loginCallbackInfo);
					}
				}
			});
		} else {
			if(bindState) {
				GarenaUnityPlugin.callbackToUnity("ReceivedCallBackBind", loginCallbackInfo);
			} else {
				GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaInit", loginCallbackInfo);
			}
		}
		
	}
	
	/**
	 * All share callbacks report to the same Unity method; platform ("1" Facebook, "3" LINE) and
	 * trigger tell Unity which share finished, and flag and status are sent as text.
	 */
	final GGPluginCallback<PluginResult> facebookInviteCallback = new GGPluginCallback<PluginResult>() {
		@Override
		public void onPluginResult(PluginResult result) {
			JSONObject garenaCallbackInfo = new JSONObject();
			try {
				garenaCallbackInfo.put("source", result.source);
				garenaCallbackInfo.put("flag", String.valueOf(result.flag));
				garenaCallbackInfo.put("message", result.message);
				garenaCallbackInfo.put("status", String.valueOf(result.status));
				garenaCallbackInfo.put("platform", "1");
				garenaCallbackInfo.put("trigger", "InviteObject");
     		} catch (JSONException e) { e.printStackTrace(); }
     		GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaShareMessage", garenaCallbackInfo);
		}
	};
	
	/**
	 * Trigger MyTownShow marks a Facebook image share.
	 */
	final GGPluginCallback<PluginResult> facebookShareCallback = new GGPluginCallback<PluginResult>() {
		@Override
		public void onPluginResult(PluginResult result) {
			JSONObject garenaCallbackInfo = new JSONObject();
			try {
				garenaCallbackInfo.put("source", result.source);
				garenaCallbackInfo.put("flag", String.valueOf(result.flag));
				garenaCallbackInfo.put("message", result.message);
				garenaCallbackInfo.put("status", String.valueOf(result.status));
				garenaCallbackInfo.put("platform", "1");
				garenaCallbackInfo.put("trigger", "MyTownShow");
     		} catch (JSONException e) { e.printStackTrace(); }
     		GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaShareMessage", garenaCallbackInfo);
		}
	};
	
	/**
	 * Trigger LinkShare marks a Facebook link share.
	 */
	final GGPluginCallback<PluginResult> facebookLinkCallback = new GGPluginCallback<PluginResult>() {
		@Override
		public void onPluginResult(PluginResult result) {
			JSONObject garenaCallbackInfo = new JSONObject();
			try {
				garenaCallbackInfo.put("source", result.source);
				garenaCallbackInfo.put("flag", String.valueOf(result.flag));
				garenaCallbackInfo.put("message", result.message);
				garenaCallbackInfo.put("status", String.valueOf(result.status));
				garenaCallbackInfo.put("platform", "1");
				garenaCallbackInfo.put("trigger", "LinkShare");
     		} catch (JSONException e) { e.printStackTrace(); }
     		GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaShareMessage", garenaCallbackInfo);
		}
	};
	
	/**
	 * json carries the share fields. platform picks Facebook (1) or LINE (3) and applicationType
	 * the action: 1 invite, 3 image share, 5 link share, and any other value does nothing. The
	 * Facebook link image comes from the JSON's imgUrl key.
	 */
	@SuppressLint("LongLogTag")
	public void GarenaShareToApp( String json, int platform, String imgUrl , int applicationType ) throws FileNotFoundException
	{
		Activity activity = UnityPlayer.currentActivity;
		
		JSONObject shareInfo = null;
		try {
			// A parse error is only logged and leaves shareInfo null.
			shareInfo = new JSONObject(json);
		} catch (JSONException ex) { Log.e("GarenaShareToApp JSonObject : ", ex.toString()); }
		
		if( platform == 1) {//Facebook
			switch( applicationType ) {
				case 1: //招待
					GGPlatform.GGSendRequestInvitationToFacebook(activity, shareInfo.optString("title"), shareInfo.optString("text"), facebookInviteCallback);
					break;
				case 2:
					break;
				case 3: //シェア
					FBPostItem item = new FBPostItem(shareInfo.optString("title"), shareInfo.optString("caption"), shareInfo.optString("text"), shareInfo.optString("link"));
					// The file path from the JSON's uri key becomes a content URI through this
					// FileProvider authority, which must match a provider declared for the app,
					// and is then decoded to a Bitmap.
					Uri imgUri = FileProvider.getUriForFile(activity.getBaseContext(), "com.ixtefen.android.fileprovider100095", new File(shareInfo.optString("uri")));
					Bitmap bitmap = null;
	            	try {
			            bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(imgUri));
	            	} catch (Exception ex) { Log.e("BitmapFactory  : ", ex.toString() ); }
	            	
		            ByteArrayOutputStream stream = new ByteArrayOutputStream();
		            // The image is re-encoded as PNG, which is lossless, so quality 100 has no
		            // effect; the bytes become the post's data.
		            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		            item.data = stream.toByteArray();               
		            GGPlatform.GGShareToFacebook(activity, item, facebookShareCallback);

					break;
				case 4:
					break;
				case 5: //リンクシェアFacebook
					GGPlatform.GGSendLinkToFacebook(activity,
		                new FBPostItem( shareInfo.optString("title"), shareInfo.optString("caption"), shareInfo.optString("text"), shareInfo.optString("link"), shareInfo.optString("imgUrl") ),
		                facebookLinkCallback
					);
	                break;
			}
		} else if(platform == 3) {//Line
			switch( applicationType ) {
				case 1:
					break;

				case 2:
					break;
					
				case 3: //LINEで画像を共有
					Log.d("unity", "line - 3");
					// LINE takes the file path directly, without the FileProvider and Bitmap steps
					// used for Facebook.
					GGPlatform.GGShareToLine(activity,
		            		new LinePostItem.Builder( LinePostItem.PostType.IMAGE )
		            			.imagePath( shareInfo.optString("uri") )
		            			.build(),
		            		lineImageCallback
		            );
					break;
					
				case 4:
					break;

				case 5: //LINEでテキストとリンクを共有
					GGPlatform.GGShareToLine(activity,
		            		new LinePostItem.
		            			Builder( LinePostItem.PostType.TEXT_LINK )
		            			.message( shareInfo.optString("text") )
		            			.link( shareInfo.optString("link") )
		            			.build(),
		            		lineLinkCallback
		            );
					break;
			}
		}
	}
	
	final GGPluginCallback<PluginResult> lineImageCallback = new GGPluginCallback<PluginResult>() {
		@Override
		public void onPluginResult(PluginResult result) {
			JSONObject garenaCallbackInfo = new JSONObject();
			try {
				garenaCallbackInfo.put("source", result.source);
				garenaCallbackInfo.put("flag", String.valueOf(result.flag));
				garenaCallbackInfo.put("message", result.message);
				garenaCallbackInfo.put("status", String.valueOf(result.status));
				garenaCallbackInfo.put("platform", "3");
				garenaCallbackInfo.put("trigger", "MyTownShow");
     		} catch (JSONException e) { e.printStackTrace(); }
     		GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaShareMessage", garenaCallbackInfo);
		}
	};
	
	final GGPluginCallback<PluginResult> lineLinkCallback = new GGPluginCallback<PluginResult>() {
		@Override
		public void onPluginResult(PluginResult result) {
			JSONObject garenaCallbackInfo = new JSONObject();
			try {
				garenaCallbackInfo.put("source", result.source);
				garenaCallbackInfo.put("flag", String.valueOf(result.flag));
				garenaCallbackInfo.put("message", result.message);
				garenaCallbackInfo.put("status", String.valueOf(result.status));
				garenaCallbackInfo.put("platform", "3");
				garenaCallbackInfo.put("trigger", "LinkShare");
     		} catch (JSONException e) { e.printStackTrace(); }
     		GarenaUnityPlugin.callbackToUnity("ReceivedCallBackGarenaShareMessage", garenaCallbackInfo);
		}
	};


	/**
	 * Push-registration events are accepted and ignored.
	 */
	@Override public void onRegistered(String registrationId) {}
	@Override public void onUnregistered() {}
	@Override public void onRegisteredWithPlatform(String pushToken) {}
	@Override public void onUnRegisteredWithPlatform() {}
	
    /**
     * Reports to Unity whether LINE is installed, with the boolean as the text "true" or "false".
     */
    public void CheckLineInstalled() {
    	boolean isLineInstalled =  GGPlatform.GGCheckLineInstalled(UnityPlayer.currentActivity);
    	JSONObject garenaCallbackInfo = new JSONObject();
    	try {
    		garenaCallbackInfo.put("flag", String.valueOf(isLineInstalled) );
    		garenaCallbackInfo.put("trigger", "CheckLineInstalled");
     	} catch (JSONException e) { e.printStackTrace(); }
     	GarenaUnityPlugin.callbackToUnity("ReceivedCallBackCheckLineInstalled", garenaCallbackInfo);
	}

    /**
     * Same check for Facebook, through the generic installed check with the FACEBOOK provider's
     * value.
     */
    public void CheckFacebookInstalled() {
    	boolean isFacebookInstalled = GGPlatform.GGIsPlatformInstalled(UnityPlayer.currentActivity, GGLoginSession.SessionProvider.FACEBOOK.getValue());
    	JSONObject garenaCallbackInfo = new JSONObject();
    	try {
    		garenaCallbackInfo.put("flag", String.valueOf(isFacebookInstalled) );
    		garenaCallbackInfo.put("trigger", "CheckFacebookInstalled" );
     	} catch (JSONException e) { e.printStackTrace(); }
     	GarenaUnityPlugin.callbackToUnity("ReceivedCallBackCheckFacebookInstalled", garenaCallbackInfo);
    }
    
	public void FBShareLink() {
	}
    
}
