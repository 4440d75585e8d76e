/*
 * Checks the first screen and the startup fetch. With the API port closed the app still starts on
 * the selection screen, with its title, background, mute unticked and music playing. With the API
 * open, the companies fetched at start fill the main screen's spinner in the order ApiStandIn
 * sends them.
 */
package nathan.apps.callcentremap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;

public class StartUpTest extends ActivityTestBase {

    @Test
    public void startsOnTheSelectionScreenWithoutTheApi() throws Exception {
        // Closed before start, so the fetch made at launch fails.
        closeApi();
        CallCentreMapActivity activity = start();

        assertEquals("Call Centre Map 1", activity.getTitle().toString());
        assertTrue(hasBackground(activity.findViewById(R.id.rootSelectionLayout)));
        assertFalse(((CheckBox) activity.findViewById(R.id.muteTb)).isChecked());
        assertTrue(playing(R.raw.backgroundmusic));
    }

    @Test
    public void mainListsTheCompaniesFetchedAtStart() {
        CallCentreMapActivity activity = start();
        click(activity, R.id.mainButton);

        Spinner companies = activity.findViewById(R.id.companySpinner);
        assertEquals(3, companies.getCount());
        assertEquals("Bluefin Water", shown(companies));
        assertEquals("Zephyr Mobile Co", label(companies, 2));
    }
}
