package nathan.apps.callcentremap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import example.api.ApiStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as the launcher does, against the API stand-in, and waits for its background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {
    private static ApiStandIn api;

    /** Every media player that the app creates, in order */
    protected final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUpSoundsAndApi() throws IOException {
        // Robolectric plays no audio: it needs media info for the raw sounds that the app creates
        ShadowMediaPlayer.addMediaInfo(sound(R.raw.backgroundmusic), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.addMediaInfo(sound(R.raw.routingcomplete), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        if (api == null) {
            api = new ApiStandIn();
        }
        api.proxyThisJvm();
    }

    /** Points the app's requests at a closed loopback port, so that the API can't be reached. */
    protected static void closeApi() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    protected static void openApi() {
        api.proxyThisJvm();
    }

    protected static DataSource sound(int rawId) {
        return DataSource.toDataSource("android.resource://nathan.apps.callcentremap/" + rawId);
    }

    /** Whether the last player of that sound is playing */
    protected boolean playing(int rawId) {
        for (int i = players.size() - 1; i >= 0; i--) {
            if (players.get(i).getDataSource().equals(sound(rawId))) {
                return players.get(i).getState() == ShadowMediaPlayer.State.STARTED;
            }
        }
        return false;
    }

    /** Starts the app as the launcher does and waits for the selection screen */
    protected static ActivityController<CallCentreMapActivity> launch() {
        ActivityController<CallCentreMapActivity> controller = Robolectric.buildActivity(CallCentreMapActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.rootSelectionLayout) != null);
        return controller;
    }

    protected static CallCentreMapActivity start() {
        return launch().get();
    }

    /** Runs the main looper, and so the background tasks' results, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void click(CallCentreMapActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the latest dialog */
    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
    }

    /** What the spinner's drop-down shows at that position */
    protected static String label(Spinner spinner, int position) {
        return ((TextView) spinner.getAdapter().getDropDownView(position, null, spinner)).getText().toString();
    }

    /** What the spinner shows as chosen */
    protected static String shown(Spinner spinner) {
        return ((TextView) spinner.getSelectedView()).getText().toString();
    }

    protected static boolean hasBackground(View screen) {
        return shadowOf(screen.getBackground()).getCreatedFromResId() == R.drawable.background;
    }
}
