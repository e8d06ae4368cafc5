package com.calvotor.sxc.sxcpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvotor.d2megaten.zh_hant.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    private final PrintStream mStdout = System.out;
    // What the Unity stand-in printed: the messages the game received.
    private final ByteArrayOutputStream mSent = new ByteArrayOutputStream();
    private ActivityController<MainActivity> mActivity;
    private PurchaseManager mManager;

    @Before
    public void startApp() {
        System.setOut(new PrintStream(mSent, true));
        mActivity = Robolectric.buildActivity(MainActivity.class).setup();
        mManager = PurchaseManager.getInstance();
    }

    @After
    public void restoreStdout() {
        System.setOut(mStdout);
    }

    private void initialize() {
        mManager.Initialize("Shop", "OnInit", "OnProducts", "OnPurchase", "OnSuccess", "OnFailure",
                "OnDeferred", "OnRestored", "google", true);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeConnectsAndTellsTheGame() {
        initialize();
        assertEquals(1, mManager.getInitializeStatus());
        assertEquals(1, mManager.getServiceConnectionStatus());
        assertTrue(mManager.canMakePayments());
        assertTrue(mSent.toString().contains("UnitySendMessage Shop.OnInit"));
    }
}
