/*
 * Robolectric tests of the screen opened by the edit button and of the background-music mute
 * setting. Each test first starts the app through ActivityTestBase, which sets up the ApiStandIn
 * proxy and the media shadows. send drives both mail forms. An empty field must raise an error
 * dialog and start nothing. A filled one must start a chooser that wraps a plain-text ACTION_SEND
 * mail, and the activity must finish.
 */
package nathan.apps.callcentremap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditScreenTest extends ActivityTestBase {

    /**
     * A root layout carrying the background drawable is taken as the sign that the click really
     * switched screens.
     */
    private CallCentreMapActivity openEdit() {
        CallCentreMapActivity activity = start();
        click(activity, R.id.editButton);
        assertTrue(hasBackground(activity.findViewById(R.id.rootEditLayout)));
        return activity;
    }

    /** Presses the button with the field empty, then with the text; returns the mail that it sends */
    private Intent send(CallCentreMapActivity activity, int fieldId, int buttonId, String emptyMessage, String text) {
        click(activity, buttonId);
        // Read right after the click, because getLatestAlertDialog returns whatever dialog was
        // shown last, and the second click below may show another.
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(emptyMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // getNextStartedActivity returns null when nothing was started, so a mail sent while the
        // field is empty fails here.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(fieldId)).setText(text);
        click(activity, buttonId);
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees
        // only newer starts.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(activity.isFinishing());
        // The mail is the chooser's EXTRA_INTENT, where Intent.createChooser puts its target
        // intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertArrayEquals(new String[] {"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return mail;
    }

    @Test
    public void asksForANewCompany() {
        CallCentreMapActivity activity = openEdit();
        // A company request must send the field's text unchanged as the whole mail body.
        Intent mail = send(activity, R.id.companyNameTb, R.id.requestButton, "You must provide the companies name", "Quillfeather Gas");
        assertEquals("Feature Request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Quillfeather Gas", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportsABug() {
        CallCentreMapActivity activity = openEdit();
        Intent mail = send(activity, R.id.bugDescTb, R.id.bugButton, "You must provide a description of the problem", "Call drops");
        assertEquals("Bug or Problem Found", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the end of the bug report body is checked, CRLF then the description; anything the
        // app writes before it may change freely.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\r\nCall drops"));
    }

    @Test
    public void editBackReturnsToTheSelectionScreen() {
        CallCentreMapActivity activity = openEdit();
        click(activity, R.id.editBackButton);
        assertTrue(hasBackground(activity.findViewById(R.id.rootSelectionLayout)));
    }

    @Test
    public void muteIsSavedAndRestoredAtTheNextStart() {
        CallCentreMapActivity activity = start();
        click(activity, R.id.muteTb);
        assertFalse(playing(R.raw.backgroundmusic));
        // The default is false, so this passes only if the mute click actually wrote true under
        // muteBackground.
        assertTrue(activity.getSharedPreferences("callcentremap_prefs", Context.MODE_PRIVATE).getBoolean("muteBackground", false));

        // A second activity reads the same preferences file, so it behaves like the next start of
        // the app.
        CallCentreMapActivity next = start();
        assertTrue(((CheckBox) next.findViewById(R.id.muteTb)).isChecked());
        assertFalse(playing(R.raw.backgroundmusic));

        click(next, R.id.muteTb);
        assertTrue(playing(R.raw.backgroundmusic));
        // The default is true here, so the check proves that unmuting wrote false back.
        assertFalse(next.getSharedPreferences("callcentremap_prefs", Context.MODE_PRIVATE).getBoolean("muteBackground", true));
    }

    /**
     * The test gives the shadow ActivityManager one running task and swaps that task's top
     * activity, so each pause sees the app it chooses in front.
     */
    @Test
    public void leavingStopsTheMusic() {
        ActivityController<CallCentreMapActivity> controller = launch();
        ActivityManager tasks = (ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        shadowOf(tasks).setTasks(Collections.singletonList(front));

        // The app's own task in front: the music goes on
        front.topActivity = new ComponentName(controller.get(), CallCentreMapActivity.class);
        controller.pause().resume();
        assertTrue(playing(R.raw.backgroundmusic));

        // Finishing stops it
        controller.get().finish();
        // The app's own task is still in front here, so only finish() separates this pause from
        // the one above that kept the music on.
        controller.pause();
        assertFalse(playing(R.raw.backgroundmusic));

        // So does another app in front
        controller = launch();
        front.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        controller.pause();
        assertFalse(playing(R.raw.backgroundmusic));
    }
}
