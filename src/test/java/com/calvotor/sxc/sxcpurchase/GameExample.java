/*
 * Plays the whole purchase flow once under Robolectric. It builds the activity, initializes,
 * queues and fetches the product ids, prints each product's details, buys the first in-app id,
 * then prints the manager's status and tears the activity down. Nothing is asserted; the printed
 * output is the result.
 */
package com.calvotor.sxc.sxcpurchase;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvotor.d2megaten.zh_hant.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's part, as its C# side would play it through PurchaseManager.getInstance(). The ids
 * come from the system properties inapp and subs (comma-separated). The README's start command
 * runs it; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() {
        // setup() runs onCreate through onResume, so MainActivity's onCreate has created the
        // PurchaseManager before getInstance asks for it.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        PurchaseManager manager = PurchaseManager.getInstance();

        manager.Initialize("Shop", "OnInit", "OnProducts", "OnPurchase", "OnSuccess", "OnFailure",
                "OnDeferred", "OnRestored", "google", true);
        // Initialize only starts the connection; BillingClient's 50 ms delayed setup answer
        // arrives during this frame.
        frame();
        // Without the property a single default id is used. An empty value splits into one empty
        // id.
        String[] inApp = System.getProperty("inapp", "gem_pack_small").split(",");
        String[] subs = System.getProperty("subs", "monthly_pass").split(",");
        for (String id : inApp) {
            manager.addRequestInAppProductInfo(id);
        }
        for (String id : subs) {
            manager.addRequestSubsProductInfo(id);
        }
        // Each request gets its own frame, so both answers have arrived before the getters are
        // read.
        manager.requestInAppProductInfo();
        frame();
        manager.requestSubsProductInfo();
        frame();
        for (String[] ids : new String[][] {inApp, subs}) {
            for (String id : ids) {
                System.out.println(id + ": price=" + manager.getPrice(id) + " title=" + manager.getTitle(id)
                        + " content=" + manager.getContent(id) + " currency=" + manager.getPriceCurrencyCode(id)
                        + " type=" + manager.getProductType(id) + " micros=" + manager.getPriceAmountMicros(id));
            }
        }

        // This class never sets BillingClient.purchaseAnswer, so with its default of 0 the
        // purchase comes back unpaid.
        manager.buy(inApp[0], "account-1", "profile-1", null, null);
        frame();
        System.out.println("initialize=" + manager.getInitializeStatus()
                + " productInfo=" + manager.getRequestProductInfoStatus()
                + " purchase=" + manager.getPurchaseStatus()
                + " pending=" + manager.hasPendingPurchase()
                + " transactions=" + manager.getTransactionNum()
                + " error=" + manager.isError() + " errorCode=" + manager.getErrorCode());
        activity.pause().stop().destroy();
    }

    // Gives the main thread its time, as the game's frame loop would.
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
