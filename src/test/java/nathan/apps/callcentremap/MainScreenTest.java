/*
 * Robolectric tests of the main screen. A company spinner and up to three nested menu spinners
 * there build a phone number with DTMF codes. openMain launches the app, opens main and waits
 * until the first division spinner is added, which shows the first company's menu has loaded from
 * ApiStandIn. The menu spinners are made at run time, so spinnerIn finds each one as the first
 * child of its level's layout. The tests check labels, codes, the call dialog and intent, music
 * and speakerphone, and the timed routing sound. They also cover a load that fails, a slow load,
 * and no network.
 */
package nathan.apps.callcentremap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MainScreenTest extends ActivityTestBase {
    /**
     * Kept in a field so that a test can pause the activity after openMain has returned it.
     */
    private ActivityController<CallCentreMapActivity> controller;

    /** Main, then the first company (Bluefin Water) with its menu loaded */
    private CallCentreMapActivity openMain() {
        controller = launch();
        CallCentreMapActivity activity = controller.get();
        click(activity, R.id.mainButton);
        // Waiting on the first division's layout rather than the root's means the whole first
        // branch is built before any assertion runs.
        waitFor(() -> ((LinearLayout) activity.findViewById(R.id.child1layout)).getChildCount() == 1);
        return activity;
    }

    private static Spinner spinnerIn(CallCentreMapActivity activity, int layoutId) {
        // getChildAt(0) gives null for an empty layout, which the tests use to assert that a menu
        // level is absent.
        return (Spinner) ((LinearLayout) activity.findViewById(layoutId)).getChildAt(0);
    }

    private static String text(CallCentreMapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void browsesACompanyMenuThreeLevelsDown() {
        CallCentreMapActivity activity = openMain();
        assertEquals(View.GONE, activity.findViewById(R.id.companyLoading).getVisibility());

        Spinner root = spinnerIn(activity, R.id.rootLayout);
        // The expected counts, labels, numbers and codes are rows of the ApiStandIn data file for
        // Bluefin Water, not values the app derives.
        assertEquals(3, root.getCount());
        assertEquals("Billing and payments", shown(root));
        assertEquals("New connections", label(root, 2));
        assertEquals("08005550101", text(activity, R.id.rootNumber));
        assertEquals("+1", text(activity, R.id.rootDtmf));

        Spinner division = spinnerIn(activity, R.id.child1layout);
        assertEquals("Query a charge", label(division, 1));
        select(division, 1);
        assertEquals("+2", text(activity, R.id.child1Dtmf));

        Spinner subDivision = spinnerIn(activity, R.id.child2layout);
        assertEquals(2, subDivision.getCount());
        assertEquals("Hear your balance", label(subDivision, 1));
        select(subDivision, 1);
        // Each level's Dtmf view shows a plus sign and that level's code; the three picks here
        // give +1, +2 and +*.
        assertEquals("+*", text(activity, R.id.child2Dtmf));

        // A root item without children leaves no sub division, and the number shows its code alone
        select(root, 1);
        assertNull(spinnerIn(activity, R.id.child1layout));
        assertNull(spinnerIn(activity, R.id.child2layout));
        assertEquals("+2", text(activity, R.id.rootDtmf));
        // Joining both texts checks in one assert that each view was cleared.
        assertEquals("", text(activity, R.id.child1Dtmf) + text(activity, R.id.child2Dtmf));
    }

    @Test
    public void callsAndRoutesThroughTheChosenLevels() {
        CallCentreMapActivity activity = openMain();
        select(spinnerIn(activity, R.id.child1layout), 1);
        select(spinnerIn(activity, R.id.child2layout), 1);

        click(activity, R.id.callButton);
        // Cancelling the confirm dialog must start no activity.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, R.id.callButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The URI is the root number, two commas, then each chosen level's code with a comma
        // before it: 08005550101, then 1, 2 and * give 08005550101,,1,2,* with four commas in all.
        assertEquals("tel://08005550101,,1,2,*", call.getData().toString());
        assertFalse(playing(R.raw.backgroundmusic));
        assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // The dialer comes to the front
        ActivityManager.RunningTaskInfo dialer = new ActivityManager.RunningTaskInfo();
        dialer.topActivity = new ComponentName("com.android.dialer", "com.android.dialer.InCallActivity");
        // The shadow now reports the dialer in front, so the pause below takes the app out of the
        // foreground rather than the call screen.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(dialer));
        controller.pause();

        // 7 s, 2 s for each of the 4 pauses, and one more second after the call goes off-hook
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The wait adds up to 7 + 4 × 2 + 1 = 16 s, or 16000 ms. Idling 15999 ms leaves the sound
        // one millisecond short, and the 1 ms idle reaches the exact moment.
        shadowOf(Looper.getMainLooper()).idleFor(15999, TimeUnit.MILLISECONDS);
        assertFalse(playing(R.raw.routingcomplete));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertTrue(playing(R.raw.routingcomplete));

        // The app stopped listening: a later call plays no sound
        int created = players.size();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Counting players rather than asking playing(): any new routing sound would create a
        // player, so an unchanged count after 20 s shows nothing reacted to the second off-hook.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        assertEquals(created, players.size());
    }

    @Test
    public void aCompanyThatFailsToLoadShowsNoMenuAndCallStillAsks() throws Exception {
        CallCentreMapActivity activity = openMain();
        // Closed only after openMain, so the company list and the first menu are already loaded
        // and only the next fetch fails.
        closeApi();
        select(activity.findViewById(R.id.companySpinner), 1);
        // The loading view going away marks the failed fetch as done; the root spinner is then
        // present but holds no items.
        waitFor(() -> activity.findViewById(R.id.companyLoading).getVisibility() == View.GONE);
        assertEquals(0, spinnerIn(activity, R.id.rootLayout).getCount());

        // With no menu loaded, call must still ask first; the answer is no, so no call intent is
        // started.
        click(activity, R.id.callButton);
        answer(AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void callAndBackWhileTheCompanyLoads() {
        CallCentreMapActivity activity = start();
        PausedExecutorService background = new PausedExecutorService();
        // Background AsyncTask work now queues on a paused executor, so the company load stays
        // unfinished while the test clicks call and back.
        ShadowPausedAsyncTask.overrideExecutor(background);
        click(activity, R.id.mainButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.companyLoading).getVisibility());
        click(activity, R.id.callButton);
        answer(AlertDialog.BUTTON_NEGATIVE);

        // The load ends on the selection screen
        click(activity, R.id.backButton);
        // runAll runs the queued load, and idling the main looper then delivers its result, which
        // must leave the selection screen showing.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasBackground(activity.findViewById(R.id.rootSelectionLayout)));
    }

    @Test
    public void backReturnsToTheSelectionScreen() {
        CallCentreMapActivity activity = openMain();
        click(activity, R.id.backButton);
        assertTrue(hasBackground(activity.findViewById(R.id.rootSelectionLayout)));
    }

    @Test
    public void withoutCompaniesOrNetworkMainAsksForDataThenLoadsThem() throws Exception {
        // The API is closed at start, so the companies fetched at launch come back empty; the API
        // is then reopened after the shadow has been set to report no active network.
        closeApi();
        CallCentreMapActivity activity = start();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        openApi();

        // Clicked without idling the looper, so the loading bar and the dialog must already exist
        // when the click returns.
        activity.findViewById(R.id.mainButton).performClick();
        assertTrue(activity.findViewById(R.id.loadingBar) != null);
        assertEquals("Enable Internet?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.android.phone.Settings", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once the companies load again the app returns to the selection screen, and main now
        // lists all three.
        waitFor(() -> activity.findViewById(R.id.rootSelectionLayout) != null);
        click(activity, R.id.mainButton);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.companySpinner)).getCount());
    }
}
