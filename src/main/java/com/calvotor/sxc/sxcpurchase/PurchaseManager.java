/*
 * Wraps the Android billing client so a caller can register product ids, fetch product details,
 * start purchases and then either poll integer status codes or receive pushed events through an
 * IAPCallbackUnity. Each billing operation starts with startConnectionIfNeeded, a Completable that
 * builds and connects the client on the main thread, and chains the real work after it with
 * andThen. Purchases that are complete are stored in mPurchases and pending ones in
 * mPendingPurchases, both keyed by order id or, if there is none, by purchase token. Fetched
 * product details are cached in mSkuDetailsMap. The connection state has its own lock, while the
 * status fields are plain fields written by callbacks and read by the polling getters.
 */
package com.calvotor.sxc.sxcpurchase;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calvotor.sgn.appmodulekit.iap.IAPCallbackUnity;
import com.calvotor.sgn.appmodulekit.iap.billing.util.Base64;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPlugin;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnCreate;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnDestroy;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnResume;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnStart;
import com.calvotor.sxc.sxccommon.DebugUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.CompletableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the purchase listener for the billing client and hooks into the activity lifecycle:
 * onStart runs the setup again and reloads owned purchases, onResume may do the same, and
 * onDestroy ends the connection.
 */
public class PurchaseManager extends ActivityPlugin implements PurchasesUpdatedListener, CallbackOnCreate, CallbackOnStart, CallbackOnResume, CallbackOnDestroy {

    /**
     * Log tag used for every DebugUtil message in this class.
     */
    private static final String TAG = "Purchase";

    /**
     * The ordinal is the value callers see: None 0, Success 1, Failed 2. Reordering these
     * constants changes the numbers callers receive.
     */
    public enum Status {
        None,
        Success,
        Failed
    }

    /**
     * Ordinals are None 0, Success 1, Canceled 2, Failed 3. Canceled is set only for a
     * USER_CANCELED response in onPurchasesUpdated.
     */
    public enum PurchaseStatus {
        None,
        Success,
        Canceled,
        Failed
    }

    /**
     * Set by the constructor, so the most recently built manager wins. startConnectionIfNeeded
     * registers this instance as the client's purchase listener.
     */
    static PurchaseManager instance;

    /**
     * Returns null until a PurchaseManager has been constructed.
     */
    public static PurchaseManager getInstance(){
        return instance;
    }

    /**
     * Stores the hook in a static field, makes this object the singleton and creates the callback
     * bridge. It then sets the billing library version string that getTransactionString reports.
     */
    public PurchaseManager(ActivityPluginHook pluginHook){
        super(pluginHook);

        mPluginHook = pluginHook;

        DebugUtil.Log.d(TAG, "===========PurchaseManager()");

        // Must be set before any connection starts, because startConnectionIfNeeded passes
        // getInstance() to the client builder as the purchase listener.
        instance = this;

        mCallback = new IAPCallbackUnity();

        mGPBLVersion = "3.0.3";
        // The properties lookup runs only while the version is still null. It tries the key
        // "version" first, then "billing_client", and skips empty values. Any load or parse error
        // just leaves the version null.
        if (mGPBLVersion == null) {
            // Fallback: read the billing version from billing.properties.
            Properties prop = new Properties();
            // Declared outside the try so the finally block can close the stream even when load
            // throws. Errors from close are ignored.
            InputStream in = null;
            try {
                in = getClass().getClassLoader().getResourceAsStream("billing.properties");
                if (in != null) {
                    prop.load(in);
                }
            } catch (Exception e) {
                // no-op
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    // no-op
                }
            }
            try {
                if (mGPBLVersion == null) {
                    String ver = prop.getProperty("version", null);
                    if (ver != null && !ver.isEmpty()) {
                        mGPBLVersion = ver;
                    }
                }
                if (mGPBLVersion == null) {
                    String ver = prop.getProperty("billing_client", null);
                    if (ver != null && !ver.isEmpty()) {
                        mGPBLVersion = ver;
                    }
                }
            } catch (Exception e) {
                // no-op
            }
        }
    }

    /**
     * Only ends the current client's connection, sets the client to null and the connection state
     * to Disconnected. The static instance stays set, so getInstance still returns it and a later
     * operation builds a new client.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.dispose();
        }
    }

    /**
     * Static, so the hook from the most recently constructed manager is shared. Its activity is
     * used to build the client and to launch the purchase flow.
     */
    static ActivityPluginHook mPluginHook;

    /**
     * Every notification is guarded by isReady(), so events that happen before receivers are set
     * are skipped, not queued.
     */
    private IAPCallbackUnity mCallback;


    private BillingClient mBillingClient;
    /**
     * Holds the latest non-OK response code. The int default 0 equals BillingResponseCode.OK, so
     * isError is false until a failure is recorded. Only clearError resets it, which
     * setupBillingClient calls before the queries that its isError check judges.
     */
    private int mLastErrorCode;
    /**
     * Set by Initialize. When true, onResume runs setup again, but only if the client is already
     * connected and initialized.
     */
    private boolean mQueryPurchaseOnResume;
    /**
     * Ids queued by addRequestInAppProductInfo. Duplicates are kept. The list is also the filter
     * that decides which cached details go into the product JSON.
     */
    private List<String> mSkuInAppList;
    /**
     * Ids queued by addRequestSubsProductInfo. They take part in the same JSON filter as the
     * in-app list.
     */
    private List<String> mSkuSubsList;
    /**
     * Dedicated monitor that guards mServiceConnectionStatus only. The purchase and details maps
     * use themselves as locks.
     */
    private Object mLockServiceConnectionStatus;

    /**
     * Ordinals Disconnected 0, Connected 1, InProcessing 2 are what getServiceConnectionStatus
     * returns.
     */
    public enum ServiceConnectionStatus {
        Disconnected,
        Connected,
        InProcessing,
    }

    /**
     * Moves from Disconnected to InProcessing when a connection starts, to Connected on an OK
     * setup, and back to Disconnected on a failed setup, a service disconnect or dispose.
     */
    private ServiceConnectionStatus mServiceConnectionStatus;
    /**
     * Emitters of operations that started while a connection was in progress, guarded by
     * mLockServiceConnectionStatus. The setup callback completes or fails them with that
     * connection.
     */
    private List<CompletableEmitter> mConnectionWaiters;
    /**
     * Keyed by sku. Details build up across requests of both types until clearRequestProductInfo
     * empties the map. The map is also its own lock.
     */
    private Map<String, SkuDetails> mSkuDetailsMap;
    private Status mInitializeStatus;
    private Status mDownloadStatus;
    private PurchaseStatus mPurchaseStatus;
    private Status mConsumeStatus;
    /**
     * Keyed by the transaction id from getTransactionId. LinkedHashMap keeps insertion order, so
     * an index passed to getTransactionId(int) points to the same purchase as long as the map is
     * unchanged.
     */
    private Map<String, Purchase> mPurchases;
    /**
     * Purchases in PENDING state. handlePurchase removes an entry when the same id comes back as
     * PURCHASED.
     */
    private Map<String, Purchase> mPendingPurchases;
    static String mGPBLVersion;


    {
        // The instance initializer runs before the constructor body, so these collections and
        // status values exist before anything else uses them.
        mSkuInAppList = new ArrayList<>();
        mSkuSubsList = new ArrayList<>();
        mLockServiceConnectionStatus = new Object();
        mServiceConnectionStatus = ServiceConnectionStatus.Disconnected;
        mConnectionWaiters = new ArrayList<>();
        mSkuDetailsMap = new HashMap<>();
        mInitializeStatus = Status.None;
        mDownloadStatus = Status.None;
        mPurchaseStatus = PurchaseStatus.None;
        mConsumeStatus = Status.None;
        mPurchases = new LinkedHashMap<>();
        mPendingPurchases = new LinkedHashMap<>();
    }



    /**
     * Starts the connection and owned-purchase reload. Results appear later through
     * getInitializeStatus and the callbacks.
     */
    public void initialize() {
        setupBillingClient();
    }

    /**
     * Setting the client to null makes the next startConnectionIfNeeded build and connect a new
     * one.
     */
    private void dispose() {
        if (null != mBillingClient) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        synchronized (mLockServiceConnectionStatus) {
            mServiceConnectionStatus = ServiceConnectionStatus.Disconnected;
        }
    }

    //
    // Status reporters.
    //

    public int getInitializeStatus() {
        // Returns the ordinal, for example 1 once setup has succeeded.
        return mInitializeStatus.ordinal();
    }

    public int getRequestProductInfoStatus() {
        return mDownloadStatus.ordinal();
    }

    public int getPurchaseStatus() {
        return mPurchaseStatus.ordinal();
    }

    public int getConsumeStatus() {
        return mConsumeStatus.ordinal();
    }

    public int getServiceConnectionStatus() {
        // Reads under the same lock that the connection callbacks write under.
        synchronized (mLockServiceConnectionStatus) {
            return mServiceConnectionStatus.ordinal();
        }
    }

    public boolean hasPendingPurchase() {
        // True when at least one purchase is waiting in PENDING state.
        synchronized (mPendingPurchases) {
            return mPendingPurchases.size() > 0;
        }
    }

    //
    // Initialize process.
    //

    private void setupBillingClient() {
        DebugUtil.Log.d(TAG,"setupBillingClient");
        // Skips the whole setup if a connection is already being started, so overlapping calls,
        // such as onStart and onResume together, do not start a second attempt.
        synchronized (mLockServiceConnectionStatus) {
            if (ServiceConnectionStatus.InProcessing == mServiceConnectionStatus) {
                // In process.
                return;
            }
        }
        // Reset before the asynchronous chain, so a polling caller sees None until the chain
        // either finishes its work or fails.
        mInitializeStatus = Status.None;
        // First connect, then, on the main thread, reload owned purchases. Any connection failure
        // reaches onError below.
        startConnectionIfNeeded().andThen(Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                // Check service connection status.
                synchronized (mLockServiceConnectionStatus) {
                    // Checked again, because another connection may have started since this one
                    // finished. In that case nothing is reloaded and the status stays None.
                    if (ServiceConnectionStatus.InProcessing == mServiceConnectionStatus) {
                        // Still connecting.
                        return;
                    }
                }

                // Clearing both maps first means they hold only what the two queries below return.
                // A purchase that is still owned is simply added again.
                synchronized (mPurchases) {
                    mPurchases.clear();
                }
                synchronized (mPendingPurchases) {
                    mPendingPurchases.clear();
                }
                // queryOwned is a synchronous cache query and needs the connected client. In-app
                // items are loaded before subscriptions, and each failure stores its own response
                // code.
                clearError();
                queryOwned(BillingClient.SkuType.INAPP);
                queryOwned(BillingClient.SkuType.SUBS);
                // isError reads mLastErrorCode, which clearError above emptied of codes from
                // earlier operations.
                if (isError()) {
                    mInitializeStatus = Status.Failed;
                } else {
                    mInitializeStatus = Status.Success;
                }

                // Report each owned purchase through onPurchaseDetected.
                synchronized (mPurchases) {
                    // Each owned purchase is reported once per setup, in map order. An exception
                    // for one purchase is swallowed so the remaining purchases are still reported.
                    if (0 < mPurchases.size()) {
                        if (null != mCallback && mCallback.isReady()) {
                            for (Map.Entry<String, Purchase> entry : mPurchases.entrySet()) {
                                final Purchase purchase = entry.getValue();
                                try {
                                    String transactionId = getTransactionId(purchase);
                                    mCallback.onPurchaseDetected(purchase.getSku(),
                                            transactionId,
                                            purchase.getDeveloperPayload());
                                } catch (Exception e) {
                                    // no-op
                                }
                            }
                        }
                    }
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread())).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                // Reached when setup fails or the service disconnects before the chain finishes.
                mInitializeStatus = Status.Failed;
            }
        });
        // End initialized process
    }

    private Completable startConnectionIfNeeded() {
        // Three cases: another connection is already starting, so wait for it; a ready client
        // exists, so complete at once; otherwise build a client, connect, and complete or fail
        // from the setup callback.
        Completable completable = Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) {
                // Check service connection status.
                synchronized (mLockServiceConnectionStatus) {
                    // When a connection is already in progress this waits for it. If the state is
                    // Connected, it is left as is and the readiness check below decides what
                    // happens.
                    if (ServiceConnectionStatus.InProcessing == mServiceConnectionStatus) {
                        // Don't start another start-connection process because it is in progress.
                        mConnectionWaiters.add(emitter);
                        return;
                    } else if (ServiceConnectionStatus.Disconnected == mServiceConnectionStatus) {
                        // Start the start-connection process.
                        mServiceConnectionStatus = ServiceConnectionStatus.InProcessing;
                    }
                }

                // A client that exists but is not ready is ended and discarded, so a new one is
                // built below.
                if (mBillingClient != null && !mBillingClient.isReady()) {
                    mBillingClient.endConnection();
                    mBillingClient = null;
                }

                if (null == mBillingClient) {
                    final Activity activity = mPluginHook.getActivity();
                    // enablePendingPurchases lets the library return purchases in PENDING state,
                    // which handlePurchase sorts into mPendingPurchases.
                    mBillingClient = BillingClient.newBuilder(activity)
                            .setListener(PurchaseManager.getInstance())
                            .enablePendingPurchases()
                            .build();
                    DebugUtil.Log.d(TAG, "mBillingClient=" + mBillingClient);

                    // startConnection returns at once. The emitter is completed or failed later,
                    // from one of these listener methods.
                    mBillingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            DebugUtil.Log.d(TAG, "onBillingSetupFinished. res="+ billingResult.getResponseCode() + " msg=" + billingResult.getDebugMessage());
                            final int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                synchronized (mLockServiceConnectionStatus) {
                                    mServiceConnectionStatus = ServiceConnectionStatus.Connected;
                                }
                                emitter.onComplete();
                                releaseConnectionWaiters(null);
                                if (mCallback != null && mCallback.isReady()) {
                                    mCallback.onSetupFinished();
                                }
                            } else {
                                // Response code == Failed
                                mLastErrorCode = responseCode;
                                if (mCallback != null && mCallback.isReady()) {
                                    mCallback.onSetupFailed(responseCode, billingResult.getDebugMessage());
                                }
                                synchronized (mLockServiceConnectionStatus) {
                                    mServiceConnectionStatus = ServiceConnectionStatus.Disconnected;
                                }
                                // tryOnError is used because the emitter may already be finished.
                                // RxJava then drops the error instead of reporting it as
                                // undeliverable.
                                RuntimeException error = new RuntimeException("billing setup failed. responseCode = " + responseCode);
                                emitter.tryOnError(error);
                                releaseConnectionWaiters(error);
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            DebugUtil.Log.d(TAG, "onBillingServiceDisconnected.");
                            synchronized (mLockServiceConnectionStatus) {
                                mServiceConnectionStatus = ServiceConnectionStatus.Disconnected;
                            }
                            // A disconnect can arrive long after a successful setup, when the
                            // emitter has already completed. tryOnError then does nothing.
                            RuntimeException error = new RuntimeException("billing service disconnected");
                            emitter.tryOnError(error);
                            releaseConnectionWaiters(error);
                        }
                    });
                } else {
                    // The client is present and ready, so the chained work runs right away.
                    emitter.onComplete();
                }
            }
        });

        // Subscribing on the main thread means the client is built and startConnection is called
        // from the main thread.
        return completable.subscribeOn(AndroidSchedulers.mainThread());
    }

    // Completes the operations that waited for the connection, or fails them with the error.
    private void releaseConnectionWaiters(Throwable error) {
        List<CompletableEmitter> waiters;
        synchronized (mLockServiceConnectionStatus) {
            waiters = new ArrayList<>(mConnectionWaiters);
            mConnectionWaiters.clear();
        }
        for (CompletableEmitter waiter : waiters) {
            if (null == error) {
                waiter.onComplete();
            } else {
                waiter.tryOnError(error);
            }
        }
    }

    //
    // Product Information
    //

    public void clearRequestProductInfo() {
        // Empties both id lists and the cached details, so getPrice and the other getters return
        // null until a new request succeeds.
        DebugUtil.Log.d(TAG, "clearRequestProductInfo.");
        mSkuInAppList.clear();
        mSkuSubsList.clear();
        synchronized (mSkuDetailsMap) {
            mSkuDetailsMap.clear();
        }
    }

    public void addRequestInAppProductInfo(String productId) {
        // Does not start a request. Call requestInAppProductInfo after queuing the ids.
        mSkuInAppList.add(productId);
    }

    public void addRequestSubsProductInfo(String productId) {
        mSkuSubsList.add(productId);
    }

    public void requestInAppProductInfo() {
        requestProductInfo(BillingClient.SkuType.INAPP);
    }

    public void requestSubsProductInfo() {
        requestProductInfo(BillingClient.SkuType.SUBS);
    }

    /**
     * Queries details for the list of the given type, merges the results into the cache and sends
     * a URL-encoded JSON summary through onUpdatedProductList.
     */
    private void requestProductInfo(final String skuType) {
        DebugUtil.Log.d(TAG, "requestInAppProductInfo");
        mDownloadStatus = Status.None;

        // INAPP selects the in-app id list; any other type selects the subscription list.
        final List<String> skuList = (skuType == BillingClient.SkuType.INAPP) ? mSkuInAppList : mSkuSubsList;

        startConnectionIfNeeded().andThen(Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                // The list object is passed as it stands when this step runs, so ids added before
                // then are part of the query.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuList).build();
                mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        final int responseCode = billingResult.getResponseCode();
                        // A failed query sets Failed, stores the code and reuses the onSetupFailed
                        // callback. onUpdatedProductList is not called.
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            mDownloadStatus = Status.Failed;
                            mLastErrorCode = responseCode;
                            if (mCallback != null && mCallback.isReady()) {
                                mCallback.onSetupFailed(responseCode, billingResult.getDebugMessage());
                            }
                            return;
                        }
                        synchronized (mSkuDetailsMap) {
                            // Merging keeps details from earlier requests. For example, after an
                            // in-app request and then a subscription request, both sets of
                            // products are in the map.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            }
                        }
                        mDownloadStatus = Status.Success;


                        String json = "{}";
                        synchronized (mSkuDetailsMap) {
                            try {
                                JSONArray jsonArray = new JSONArray();
                                JSONObject jsonObject;

                                for (Map.Entry<String, SkuDetails> entry : mSkuDetailsMap.entrySet()) {

                                    if(entry == null) continue;

                                    String key = entry.getKey();

                                    // Cached entries whose id is in neither list are logged and
                                    // left out of the JSON.
                                    if (!mSkuInAppList.contains(key) && !mSkuSubsList.contains(key)) {
                                        DebugUtil.Log.d(TAG, "Not in list" + key + "\n" + entry.getValue());
                                        continue;
                                    }

                                    SkuDetails skuDetail = entry.getValue();
                                    if(skuDetail == null) continue;

                                    DebugUtil.Log.d(TAG, String.format("%s:%s:%s", skuDetail.getSku(), skuDetail.getTitle(), skuDetail.getPrice()));

                                    jsonObject = new JSONObject();
                                    jsonObject.put("product_id", skuDetail.getSku());
                                    jsonObject.put("name", skuDetail.getTitle());
                                    jsonObject.put("price", skuDetail.getPrice());
                                    // Converts micros to a decimal string. For example, 1990000
                                    // micros gives "1.99" and 120000000 gives "120.0".
                                    jsonObject.put("amount", Double.valueOf(((double)skuDetail.getPriceAmountMicros()) / 1000000.0f).toString());
                                    jsonObject.put("currency_code", skuDetail.getPriceCurrencyCode());
                                    jsonArray.put(jsonObject);
                                }

                                JSONObject jsonObjectRoot = new JSONObject();
                                jsonObjectRoot.put("detail", jsonArray);
                                // The whole JSON text is URL-encoded, so the receiver must decode
                                // it. If any step throws, json stays the plain "{}".
                                json = URLEncoder.encode(jsonObjectRoot.toString(), "UTF-8");
                            } catch (Exception e) {
                                DebugUtil.Log.d(TAG, "", e);
                            }
                        }

                        if (mCallback != null && mCallback.isReady()) {
                            // Runs even when building the JSON failed; the receiver then gets
                            // "{}".
                            mCallback.onUpdatedProductList(json);
                        }
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread())).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                // Connection failure before the query could be sent.
                mDownloadStatus = Status.Failed;
            }
        });
    }

    // Returns null if not found.
    private SkuDetails getSkuDetails(String productId) {
        // Returns null for a null or empty id, or for an id with no cached details. Details are
        // cached only by a successful product request.
        if (null == productId || productId.isEmpty()) {
            return null;
        }

        synchronized (mSkuDetailsMap) {
            return mSkuDetailsMap.get(productId);
        }
    }

    /**
     * Like the getters that follow, this returns null when the id is empty or its details have not
     * been fetched.
     */
    public String getPrice(String productId) {
        if (null == productId || productId.isEmpty()) {
            return null;
        }
        SkuDetails skuDetails = getSkuDetails(productId);
        if (null != skuDetails) {
            return skuDetails.getPrice();
        }
        return null;
    }

    public String getTitle(String productId) {
        if (null == productId || productId.isEmpty()) {
            return null;
        }
        SkuDetails skuDetails = getSkuDetails(productId);
        if (null != skuDetails) {
            return skuDetails.getTitle();
        }
        return null;
    }

    public String getContent(String productId) {
        if (null == productId || productId.isEmpty()) {
            return null;
        }
        SkuDetails skuDetails = getSkuDetails(productId);
        if (null != skuDetails) {
            return skuDetails.getDescription();
        }
        return null;
    }

    public String getPriceCurrencyCode(String productId) {
        if (null == productId || productId.isEmpty()) {
            return null;
        }
        SkuDetails skuDetails = getSkuDetails(productId);
        if (null != skuDetails) {
            return skuDetails.getPriceCurrencyCode();
        }
        return null;
    }

    public String getProductType(String productId) {
        if (null == productId || productId.isEmpty()) {
            return null;
        }
        SkuDetails skuDetails = getSkuDetails(productId);
        if (null != skuDetails) {
            return skuDetails.getType();
        }
        return null;
    }


    /**
     * Returns 0 rather than null when the details are missing, so 0 cannot be told apart from a
     * free product.
     */
    public long getPriceAmountMicros(String productId) {
        if (null == productId || productId.isEmpty()) {
            return 0;
        }
        SkuDetails skuDetails = getSkuDetails(productId);
        if (null != skuDetails) {
            return skuDetails.getPriceAmountMicros();
        }
        return 0;
    }


    //
    // Purchase
    //

    public void buy(String productId, final String obfuscatedAccountId,
                    final String obfuscatedProfileId,
                    final String oldSku, final String purchaseToken) {
        // Reset first. A missing SkuDetails then fails the purchase synchronously, before any
        // connection is made.
        mPurchaseStatus = PurchaseStatus.None;

        final SkuDetails details = getSkuDetails(productId);
        if (null == details) {
            DebugUtil.Log.d(TAG, "buy: " + productId + " SkuDetails null");
            mPurchaseStatus = PurchaseStatus.Failed;
            return;
        }

        startConnectionIfNeeded().andThen(Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                Activity activity = mPluginHook.getActivity();
                // The cached SkuDetails object is required by the flow builder, which is why buy
                // needs a successful product request first.
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                        .setSkuDetails(details);
                // Null or empty account and profile ids are treated as absent and not set.
                if (null != obfuscatedAccountId && !obfuscatedAccountId.isEmpty()) {
                    builder.setObfuscatedAccountId(obfuscatedAccountId);
                }
                if (null != obfuscatedProfileId && !obfuscatedProfileId.isEmpty()) {
                    builder.setObfuscatedProfileId(obfuscatedProfileId);
                }
                // The old sku and its purchase token are set only when both are non-empty. If
                // either is missing, this is a plain purchase.
                if (null != oldSku && !oldSku.isEmpty()
                        && null != purchaseToken && !purchaseToken.isEmpty()) {
                    builder.setOldSku(oldSku, purchaseToken);
                }
                BillingFlowParams params = builder.build();

                // OK means only that the purchase screen was launched. The final Success, Canceled
                // or Failed comes later through onPurchasesUpdated, and until then the status
                // stays None.
                int responseCode = mBillingClient.launchBillingFlow(activity, params).getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    mPurchaseStatus = PurchaseStatus.Failed;
                    mLastErrorCode = responseCode;
                    return;
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread())).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                mPurchaseStatus = PurchaseStatus.Failed;
            }
        });
    }

    /**
     * Works in two passes: the first sets the status and files each purchase, the second sends a
     * callback for each purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Success is set even when the list is null or empty.
            mPurchaseStatus = PurchaseStatus.Success;
            if (null != purchases && !purchases.isEmpty()) {
                for (final Purchase purchase : purchases) {
                    // handlePurchase puts PURCHASED items into mPurchases and PENDING items into
                    // mPendingPurchases. The second pass still sends onPurchaseSuccess for both,
                    // so receivers can check hasPendingPurchase.
                    handlePurchase(purchase);
                }
            }
        } else {
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                mPurchaseStatus = PurchaseStatus.Canceled;
            } else {
                mPurchaseStatus = PurchaseStatus.Failed;
                mLastErrorCode = responseCode;
            }
        }

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (null != mCallback && mCallback.isReady()) {
                if (null != purchases) {
                    for (final Purchase purchase : purchases) {
                        if (null == purchase) {
                            continue;
                        }

                        String transactionId = getTransactionId(purchase);
                        mCallback.onPurchaseSuccess(purchase.getSku(),
                                transactionId,
                                purchase.getDeveloperPayload());
                    }
                } else {
                    // An OK result with a null list is reported as a failure with three empty
                    // strings.
                    mCallback.onPurchaseFailure("", "", "");
                }
            }
        } else {
            if (null != mCallback && mCallback.isReady()) {
                if (null != purchases) {
                    for (final Purchase purchase : purchases) {
                        if (null == purchase) {
                            continue;
                        }

                        String transactionId = getTransactionId(purchase);
                        // For a cancel or error, each purchase still in the list is reported as a
                        // failure with its own sku and id.
                        mCallback.onPurchaseFailure(purchase.getSku(),
                                transactionId,
                                purchase.getDeveloperPayload());
                    }
                } else {
                    mCallback.onPurchaseFailure("", "", "");
                }
            }
        }

    }

    /**
     * Files a purchase by state under its transaction id. Purchases without an order id or token
     * are ignored.
     */
    private void handlePurchase(Purchase purchase) {
        String transactionId = getTransactionId(purchase);
        if (null == transactionId || transactionId.isEmpty()) {
            // invalid transaction. ignore it.
            return;
        }

        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED: {
                // Move from pending list to purchase list
                synchronized (mPurchases) {
                    // put replaces any entry with the same id, and removing it from the pending
                    // map completes a move from PENDING to PURCHASED.
                    mPurchases.put(transactionId, purchase);
                }
                synchronized (mPendingPurchases) {
                    mPendingPurchases.remove(transactionId);
                }
                break;
            }
            case Purchase.PurchaseState.PENDING: {
                // Move to pending list
                synchronized (mPendingPurchases) {
                    mPendingPurchases.put(transactionId, purchase);
                }
                break;
            }
            // Any other state, such as unspecified, changes neither map.
            default:
                break;
        }
    }

    private void queryOwned(final String skuType) {
        // A synchronous call that needs an initialized client. A non-OK response records the error
        // code and adds nothing to the maps.
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(skuType);
        int responseCode = purchasesResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            mLastErrorCode = responseCode;
            return;
        }
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        if (null != purchases && !purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    // Returns the order id, or the purchase token if there is no order id. Otherwise null.
    private String getTransactionId(Purchase purchase) {
        // Example: a normal purchase returns its order id. A promotion code purchase has no order
        // id, so its token is returned. If both are missing the result is null.
        String transactionId = purchase.getOrderId();
        if (null != transactionId && !transactionId.isEmpty()) {
            return transactionId;
        }

        // Use purchase token as key to support Promotion Code.
        transactionId = purchase.getPurchaseToken();
        if (null != transactionId && !transactionId.isEmpty()) {
            // Use token.
            return transactionId;
        }

        // No transaction id. This is invalid purchase.
        return null;
    }

    public int getTransactionNum() {
        // Counts completed purchases only; pending ones are not included.
        synchronized (mPurchases) {
            return mPurchases.size();
        }
    }

    public String getTransactionId(int index) {
        synchronized (mPurchases) {
            // Copies the values in insertion order. Valid indexes run from 0 to
            // getTransactionNum() - 1, and an index too large returns null.
            List<Purchase> purchaseList = new ArrayList<Purchase>(mPurchases.values());
            if (index < purchaseList.size()) {
                return getTransactionId(purchaseList.get(index));
            }
        }
        return null;
    }

    // Returns null if not found.
    public String getProductId(String transactionId) {
        // Looks up by the same id that getTransactionId returns, which may be an order id or a
        // purchase token.
        synchronized (mPurchases) {
            final Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                return purchase.getSku();
            }
        }
        return null;
    }

    // Returns null if not found.
    public String getReceipt(String transactionId) {
        // Looks up only completed purchases; pending ones are not found here.
        synchronized (mPurchases) {
            final Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                // Return whole json data that is returned from Google Play.
                return purchase.getOriginalJson();
            }
        }
        return null;
    }

    public String getSignature(String transactionId) {
        synchronized (mPurchases) {
            final Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                // A missing purchase returns an empty string here, unlike the neighbouring
                // getters, which return null.
                return purchase.getSignature();
            }
        }
        return "";
    }

    // Returns null if not found.
    public String getObfuscatedAccountId(String transactionId) {
        // Returns null when the purchase is unknown or has no account identifiers.
        synchronized (mPurchases) {
            final Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (null != accountIdentifiers) {
                    return accountIdentifiers.getObfuscatedAccountId();
                }
            }
        }
        return null;
    }

    // Returns null if not found.
    public String getObfuscatedProfileId(String transactionId) {
        // Same lookup as the account id, but returns the profile id.
        synchronized (mPurchases) {
            final Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (null != accountIdentifiers) {
                    return accountIdentifiers.getObfuscatedProfileId();
                }
            }
        }
        return null;
    }

    public Boolean isPromotionCode(String transactionId) {
        // True only for a stored purchase with no order id, which means it is keyed by token. An
        // unknown id returns false.
        synchronized (mPurchases) {
            final Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                String orderId = purchase.getOrderId();
                if (null == orderId || orderId.isEmpty()) {
                    // no order id means this transaction id is purchase token.
                    return true;
                }
            }
        }
        return false;
    }

    //
    // Consume purchase
    //

    public void consumePurchase(String transactionId) {
        // Consumes the stored purchase by its token. The status is Failed synchronously when the
        // id is unknown or the token is null; otherwise the consume callback sets it later.
        mConsumeStatus = Status.None;
        final String token;
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (null == purchase) {
                mConsumeStatus = Status.Failed;
                return;
            }
            token = purchase.getPurchaseToken();
        }

        if (null == token) {
            mConsumeStatus = Status.Failed;
            return;
        }

        startConnectionIfNeeded().andThen(Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        final int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            mLastErrorCode = responseCode;
                            mConsumeStatus = Status.Failed;
                            return;
                        }
                        synchronized (mPurchases) {
                            // The purchase is removed only after a successful consume, so after a
                            // failure it stays in the map and the consume can be tried again.
                            mPurchases.remove(transactionId);
                        }
                        mConsumeStatus = Status.Success;
                    }
                };

                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
            }
        }).subscribeOn(AndroidSchedulers.mainThread())).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                mConsumeStatus = Status.Failed;
            }
        });
    }

    // return true if an error occurred.
    public boolean isError() {
        // True whenever the last recorded code is not OK, including a code left over from an
        // earlier operation.
        return mLastErrorCode != BillingClient.BillingResponseCode.OK;
    }

    public int getErrorCode() {
        return mLastErrorCode;
    }

    // Clear error information.
    public void clearError() {
        // Call this before an operation whose result will be judged with isError.
        mLastErrorCode = BillingClient.BillingResponseCode.OK;
    }

    //
    // App lifecycle callbacks
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {
        // Ends the connection only. The instance and the stored purchases remain.
        destroyInstance();
    }

    @Override
    public void onStart() {
        // Each start reconnects if needed, reloads owned purchases and sends onPurchaseDetected
        // again for every purchase found.
        setupBillingClient();
    }

    @Override
    public void onResume() {
        // Requires both the flag and a connected, initialized client. A first setup that failed is
        // not retried here.
        if (mQueryPurchaseOnResume) {
            if (canMakePayments()) {
                setupBillingClient();
            }
        }
    }

    //
    // Payment availability.
    //

    public boolean canMakePayments() {
        // True only when the last setup succeeded and the connection state is Connected.
        DebugUtil.Log.d(TAG, "canMakePayments: ");

        // Read without a lock; only the connection state below is read under its lock.
        boolean ret = Status.Success == mInitializeStatus;
        synchronized (mLockServiceConnectionStatus) {
            ret = ret && ServiceConnectionStatus.Connected == mServiceConnectionStatus;
        }
        return ret;
    }

    //
    // Receiver setup APIs.
    //

    public void Initialize(
            String gameObjName,
            String initializeMethod,
            String productMethod,
            String purchaseMethod,
            String successMethod,
            String failureMethod,
            String deferredMethod,
            String restoredMethod,
            String sdkType,
            boolean queryPurchaseOnResume) {
        // Ends any current connection first, so the setup started by SetRecieverClass builds a new
        // client that reaches the new receivers.
        dispose();

        SetRecieverClass(gameObjName, initializeMethod, productMethod, purchaseMethod, successMethod, failureMethod, deferredMethod, restoredMethod, sdkType);

        // Set after setup has already started. Only onResume reads it.
        mQueryPurchaseOnResume = queryPurchaseOnResume;
    }

    /**
     * Registers the receiver names and then starts setup, so calling this alone also reconnects
     * and reloads purchases.
     */
    public void SetRecieverClass(String gameObjName,
                                 String initializeMethod,
                                 String productMethod,
                                 String purchaseMethod,
                                 String successMethod,
                                 String failureMethod,
                                 String deferredMethod,
                                 String restoredMethod,
                                 String sdkType) {
        mCallback.setRecieverClass(gameObjName, initializeMethod, productMethod, purchaseMethod, successMethod, failureMethod, deferredMethod, restoredMethod, sdkType);
        initialize();
    }

    /**
     * Builds a JSON object with the Base64-encoded receipt and signature, the product, transaction
     * id, developer payload and library version. Returns null for an unknown id or when any step
     * throws.
     */
    public String getTransactionString(String transactionId) {
        synchronized (mPurchases) {
            final Purchase purchase = mPurchases.get(transactionId);
            if (purchase == null) {
                return null;
            }
            JSONObject jsonObject = new JSONObject();

            try {
                String receipt = purchase.getOriginalJson();
                String signature = purchase.getSignature();

                // getBytes uses the platform default charset. A null receipt or signature throws
                // here, the exception is caught below, and the method returns null.
                String base64 = Base64.encode(receipt.getBytes());
                String base64Signature = Base64.encode(signature.getBytes());

                jsonObject.put("data", base64);
                jsonObject.put("signature", base64Signature);

                jsonObject.put("product_id", purchase.getSku());
                jsonObject.put("transaction_id", transactionId);
                jsonObject.put("developerPayload", purchase.getDeveloperPayload());

                // The static version string set in the constructor. It is null if no version was
                // found.
                jsonObject.put("gpblVersion", mGPBLVersion);
                return jsonObject.toString();

            } catch (Exception e) {
                DebugUtil.Log.w(TAG, "", e);
            }
        }

        return null;
    }

}
