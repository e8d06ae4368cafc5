/*
 * Payloads take three forms: an empty string, the caller's text as given, or a small JSON object
 * built here. setRecieverClass must run before any event is sent, since every send reads the names
 * it stores, and isReady reports whether a game object name has been set.
 */
package com.calvotor.sgn.appmodulekit.iap;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Sends the purchase events to the game as Unity messages: each one goes to the game object set by
 * setRecieverClass, to the receiver method registered for that event.
 */
public class IAPCallbackUnity {

    private String mGameObjName;
    private String mInitializeMethod;
    private String mProductMethod;
    private String mPurchaseMethod;
    private String mSuccessMethod;
    private String mFailureMethod;
    private String mDeferredMethod;
    private String mRestoredMethod;
    private String mSdkType;

    /**
     * Only stores the names and sends nothing. A later call replaces every name, null included.
     */
    public void setRecieverClass(String gameObjName,
                                 String initializeMethod,
                                 String productMethod,
                                 String purchaseMethod,
                                 String successMethod,
                                 String failureMethod,
                                 String deferredMethod,
                                 String restoredMethod,
                                 String sdkType) {
        mGameObjName = gameObjName;
        mInitializeMethod = initializeMethod;
        mProductMethod = productMethod;
        mPurchaseMethod = purchaseMethod;
        mSuccessMethod = successMethod;
        mFailureMethod = failureMethod;
        mDeferredMethod = deferredMethod;
        mRestoredMethod = restoredMethod;
        mSdkType = sdkType;
    }

    // True once a game object is set to receive the messages.
    public boolean isReady() {
        // Null and empty both count as unset, so a game object name of "" leaves the receiver not
        // ready.
        return null != mGameObjName && !mGameObjName.isEmpty();
    }

    public void onSetupFinished() {
        // Setup success and setup failure share the initialize receiver. An empty string marks
        // success, while onSetupFailed sends a JSON object to the same method.
        UnityPlayer.UnitySendMessage(mGameObjName, mInitializeMethod, "");
    }

    public void onSetupFailed(int code, String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            // Under org.json, putting a null value removes the key, so with a null message the
            // game sees only code.
            jsonObject.put("message", message);
        } catch (Exception e) {
            // no-op
        }
        UnityPlayer.UnitySendMessage(mGameObjName, mInitializeMethod, jsonObject.toString());
    }

    // The text is sent as given: PurchaseManager has URL-encoded it already.
    public void onUpdatedProductList(String json) {
        UnityPlayer.UnitySendMessage(mGameObjName, mProductMethod, json);
    }

    public void onPurchaseSuccess(String productId, String transactionId, String developerPayload) {
        UnityPlayer.UnitySendMessage(mGameObjName, mSuccessMethod, toJson(productId, transactionId, developerPayload));
    }

    public void onPurchaseFailure(String productId, String transactionId, String developerPayload) {
        UnityPlayer.UnitySendMessage(mGameObjName, mFailureMethod, toJson(productId, transactionId, developerPayload));
    }

    public void onPurchaseDetected(String productId, String transactionId, String developerPayload) {
        // Goes to the restored receiver, with the same three-field JSON as success and failure.
        UnityPlayer.UnitySendMessage(mGameObjName, mRestoredMethod, toJson(productId, transactionId, developerPayload));
    }

    // The keys are those of PurchaseManager.getTransactionString.
    private static String toJson(String productId, String transactionId, String developerPayload) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("product_id", productId);
            jsonObject.put("transaction_id", transactionId);
            // The tests compare the whole failure text,
            // {"product_id":"","transaction_id":"","developerPayload":""}, so these key names and
            // this order are what the game receives.
            jsonObject.put("developerPayload", developerPayload);
        } catch (Exception e) {
            // no-op
        }
        return jsonObject.toString();
    }
}
