/*
 * Fetches a list of companies from a REST service on a background task, then lets the user pick a
 * company and walk its phone menu through up to three chained spinners (root, child 1, child 2)
 * built from menu items fetched per company. From the chosen items it builds a dial string of the
 * root number and DTMF codes separated by commas and places the call. After the call goes off-hook
 * it waits a delay derived from that string and plays a "routing complete" sound. The background
 * tasks and the UI thread share `listOfCompanies`, `listOfItems`, `theResult` and the static
 * `total_dtmf_delay`. The company list must load before the main or edit screens open, and a
 * company's items must load before the root spinner can offer children.
 */
package nathan.apps.callcentremap;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallCentreMapActivity extends Activity {
    /**
     * REST client shared by the company-list and menu-item tasks.
     */
    private RESTFUL_Api api = new RESTFUL_Api();

    /**
     * Preferences handle for `PREFS_NAME`, reassigned each time the mute flag is read or written.
     */
    public static SharedPreferences settings;

    /**
     * Response of the most recent REST call; the startup task and the company task both overwrite
     * it.
     */
    private RESTFUL_Api.Result theResult = new RESTFUL_Api.Result();
    /**
     * Filled by `DoBootupStuff` on a successful response; a non-empty list is what lets the main
     * and edit buttons skip reloading.
     */
    private ArrayList<Company> listOfCompanies = new ArrayList<Company>();
    /**
     * Every menu item of the currently selected company, rebuilt by `GetCompany` and scanned by
     * `getChildItems` to find the children of a selection.
     */
    private ArrayList<MenuItem> listOfItems = new ArrayList<MenuItem>();

    /**
     * One dialog instance reused for the validation errors on the request and bug screens.
     */
    AlertDialog alertDialog;

    /**
     * Looping music player; `muteTbChanged` replaces it when it has to restart after a stop.
     */
    private MediaPlayer backgroundMusic;
    private Context mainContext;

    /**
     * Seconds the phone is expected to spend dialling pauses and tones, set when a call is
     * prepared and read when the call goes off-hook to time the completion sound.
     */
    public static int total_dtmf_delay = 0;
    /**
     * Dial string built by `callButtonClicked` and read later by the confirmation dialog's Yes
     * handler.
     */
    private String number = "";

    private EndCallListener callListener;
    private TelephonyManager mTM;

    private static String PREFS_NAME = "callcentremap_prefs";
    /**
     * Editor used to persist the `muteBackground` flag.
     */
    SharedPreferences.Editor editor;

    /**
     * Shows the loading layout and starts the company download, which switches to the selection
     * screen when it finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading);

        // Makes the hardware volume keys control the music stream, which carries both the
        // background music and the completion sound.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set globals
        mainContext = this;

        //
        // Set the application title and version
        //
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The title shows the numeric `versionCode`, not the version name.
            this.setTitle(getString(R.string.app_name) + " " + String.valueOf(packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //
        // Create Background music and alertDialog
        //
        backgroundMusic = MediaPlayer.create(mainContext, R.raw.backgroundmusic);
        // The player is only prepared here; it starts in `DoBootupStuff.onPostExecute` unless the
        // saved mute flag is set.
        backgroundMusic.setLooping(true);
        alertDialog = new AlertDialog.Builder(this).create();

        //
        // Do the following at bootup
        //
        new DoBootupStuff().execute(this);

    }

    /**
     * Stops audio when the application is no longer running, i.e mimized or closed.
     */
    protected void onPause() {
        // Stop the music from playing when we end the app
        if (CallCentreMapActivity.this.isFinishing()) {
            // Music stops when the activity is finishing, and also when another app's activity is
            // on top, checked below.
            backgroundMusic.stop();
        }

        // Is another application now in front of this one?
        Context context = getApplicationContext();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single most recent task is requested, and its top activity is compared with
        // this package.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if (!taskInfo.isEmpty()) {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            // A top activity from another package means the user has left the app, for example for
            // the dialer, so the music stops and the call listener reference is dropped.
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                backgroundMusic.stop();
                callListener = null;
            }
        }

        super.onPause();
    }

    /**
     * Stops or restarts the background music and stores the mute setting.
     *
     * @param view
     */
    public void muteTbChanged(View view) {
        // Runs when the mute checkbox changes; the chosen state is saved under `muteBackground`
        // for the next startup.
        CheckBox muteCb = (CheckBox) findViewById(R.id.muteTb);
        if (muteCb.isChecked()) {
            backgroundMusic.stop();
            settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            editor = settings.edit();
            editor.putBoolean("muteBackground", true);
            editor.commit();
        } else {
            // A stopped `MediaPlayer` cannot start again without being prepared, so the old player
            // is released and a new looping one is created and started.
            backgroundMusic.release();
            backgroundMusic = MediaPlayer.create(this, R.raw.backgroundmusic);
            backgroundMusic.setLooping(true);
            backgroundMusic.start();
            settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            editor = settings.edit();
            editor.putBoolean("muteBackground", false);
            editor.commit();
        }
    }

    /**
     * Generate call string with the pause characters and call company
     * @param view
     */
    public void callButtonClicked(View view) {
        // Generate number to call
        number = "";
        // Fixed base of 7 seconds; two more are added for each comma separator counted below.
        total_dtmf_delay = 7;

        // Get root menu
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
        // Each menu layout holds at most one dynamically added spinner as its first child; an
        // empty layout yields null, so that level is skipped.
        Spinner rootSpinner = (Spinner)rootLayout.getChildAt(0);
        MenuItem rootItem = rootSpinner == null ? null : (MenuItem)rootSpinner.getSelectedItem();
        if (rootItem != null) {
            // The root number is followed by two commas, so the first DTMF code comes after a
            // double pause, e.g. "100" and code "2" give "100,,2".
            number = rootItem.root_number + ",";
            number += "," + rootItem.dtmf_code;
        }

        //
        // Get child 1
        //
        LinearLayout child1layout = (LinearLayout) findViewById(R.id.child1layout);
        // Child spinners exist only when the selected parent has children, so each level adds one
        // more ",code" segment when present.
        Spinner child1spinner = (Spinner)child1layout.getChildAt(0);

        // If does exist then add and extra delay
        if (child1spinner != null) {

            MenuItem child1Item = (MenuItem)child1spinner.getSelectedItem();
            if (child1Item != null) {
                number += "," + child1Item.dtmf_code;
            }

        }

        //
        // Get child 2
        //
        LinearLayout child2layout = (LinearLayout) findViewById(R.id.child2layout);
        Spinner child2spinner = (Spinner)child2layout.getChildAt(0);

        // If does exist then add and extra delay
        if (child2spinner != null) {

            MenuItem child2Item = (MenuItem)child2spinner.getSelectedItem();
            if (child2Item != null) {
                number += "," + child2Item.dtmf_code;
            }

        }

        // Counts separators via `split`: "100,,2,3" splits into ["100","","2","3"], 4 pieces, so 3
        // commas add 6 seconds for a total of 13. Trailing empty pieces are dropped, so an empty
        // last code lowers the count, and an empty number gives 1 piece and keeps 7.
        total_dtmf_delay += ((number.split(",").length -1) * 2);

        // warning popup
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("A few things before we start");
        b.setMessage("If you click 'Yes' a call will begin and you will be automatically routed through the call center towards your destination. Please do not touch your phone until you hear the words 'Routing Complete' Once you hear these words we have taken you as close to your destination as we can, and its up to you to jump through the rest of the hoops. Please ensure your media volume is turned up or you will not hear the sound! For your convience the speaker phone is automatically enabled.");
        // Nothing is dialled until the user confirms; No just closes the dialog.
        b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AudioManager m_amAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                // Puts audio in call mode with the speaker on so the caller can hear the
                // call-centre prompts hands-free.
                m_amAudioManager.setMode(AudioManager.MODE_IN_CALL);
                m_amAudioManager.setSpeakerphoneOn(true);

                // The listener is registered before the call starts so the off-hook transition
                // that starts the completion timer is not missed.
                callListener = new EndCallListener();
                mTM = (TelephonyManager)mainContext.getSystemService(Context.TELEPHONY_SERVICE);
                mTM.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

                // Stop any audio
                backgroundMusic.stop();

                mTM.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

                // Start phone call
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + number));
                // `ACTION_CALL` dials `number` directly, commas included, without showing the
                // dialer first.
                startActivity(i);
            }
        });

        b.setNegativeButton(android.R.string.no, null);
        b.show();
    }

    /**
     * Returns to the selection screen.
     * @param view
     */
    public void backButtonClicked(View view) {
        // Recreates the selection screen; its background drawable is looked up by name at runtime
        // and applied to the root layout.
        setContentView(R.layout.selection);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootSelectionLayout);
        // The drawable named "background" is resolved by name in this package rather than through
        // a generated resource constant.
        int resourceId = getResources().getIdentifier("background", "drawable", "nathan.apps.callcentremap");
        rootLayout.setBackgroundResource(resourceId);
    }

    /**
     * Returns from the edit screen to the selection screen.
     * @param view
     */
    public void editBackButtonClicked(View view) {
        setContentView(R.layout.selection);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootSelectionLayout);
        int resourceId = getResources().getIdentifier("background", "drawable", "nathan.apps.callcentremap");
        rootLayout.setBackgroundResource(resourceId);
    }

    /**
     * Main menu
     * @param view
     */
    public void mainButtonClick(View view) {
        // Opens the main screen at once if companies are already loaded; otherwise it shows the
        // loading screen and downloads them again.
        if (listOfCompanies.size()>0) {

            loadMain();

        } else {
            setContentView(R.layout.loading);

            // With no network the user is offered the phone settings screen, but the download
            // below starts either way.
            if (!isNetworkAvailable()) {
                // Ask user to turn on data
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle("Enable Internet?");
                b.setMessage("To use this app you must enable data");
                b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName("com.android.phone", "com.android.phone.Settings");
                        startActivity(intent);
                    }});

                b.setNegativeButton(android.R.string.no, null);
                b.show();
            }

            // When this finishes it returns to the selection screen, not the main screen, so the
            // user taps Main again once companies have loaded.
            new DoBootupStuff().execute(this);
        }
    }

    /**
     * Edit menu
     * @param view
     */
    public void editButtonClick(View view) {
        // Same flow as `mainButtonClick`, ending in the edit screen when companies are already
        // loaded.
        if (listOfCompanies.size()>0) {

            loadEdit();

        } else {
            setContentView(R.layout.loading);

            if (!isNetworkAvailable()) {
                // Ask user to turn on data
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle("Enable Internet?");
                b.setMessage("To play you must enable data");
                b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName("com.android.phone", "com.android.phone.Settings");
                        startActivity(intent);
                    }});

                b.setNegativeButton(android.R.string.no, null);
                b.show();
            }

            //
            // Do the following at bootup
            //
            new DoBootupStuff().execute(this);

        }
    }

    /**
     * Request new companies
     * @param view
     */
    public void requestButtonClick(View view) {
        EditText companyNameTb = (EditText) findViewById(R.id.companyNameTb);
        String companyName = companyNameTb.getText().toString();

        // An empty company name only shows the shared error dialog; any non-empty text opens an
        // email chooser prefilled with it.
        if (companyName.equals("")) {
            alertDialog.setTitle("Error");
            alertDialog.setMessage("You must provide the companies name");
            alertDialog.show();
        }
        else {
            // Launch email application
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            String[] recipients = { "support@app.example" };
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feature Request");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, companyName);
            emailIntent.setType("text/plain");
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            // The activity finishes right after handing off to the email chooser.
            finish();
        }
    }

    /**
     * Report a bug
     * @param view
     */
    public void bugButtonClick(View view) {
        // Same flow as `requestButtonClick`: an empty description shows an error, otherwise an
        // email is prepared with the description appended to a fixed greeting.
        EditText bugDescTb = (EditText) findViewById(R.id.bugDescTb);
        String description = bugDescTb.getText().toString();

        if (description.equals("")) {
            alertDialog.setTitle("Error");
            alertDialog.setMessage("You must provide a description of the problem");
            alertDialog.show();
        }
        else {
            // Launch email application
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            String[] recipients = { "support@app.example" };
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bug or Problem Found");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi Alex, Nice app I have found the following problem though\r\n" + description);
            emailIntent.setType("text/plain");
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            finish();
        }
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true whenever any active network is reported, without checking that it is
        // actually connected.
        return activeNetworkInfo != null;
    }

    /**
     * Sets up the main screen
     */
    private void loadMain() {
        // Shows the company spinner over `listOfCompanies`. A spinner reports its first item as
        // selected once laid out, so the first company's menu starts loading without a tap.
        setContentView(R.layout.main);

        // Set background
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootMainLayout);
        int resourceId = getResources().getIdentifier("background", "drawable", "nathan.apps.callcentremap");
        rootLayout.setBackgroundResource(resourceId);

        // Setup company selection Spinner
        Spinner companySpinner = (Spinner) findViewById(R.id.companySpinner);
        MyCompanyAdapter companySpinnerAdapter = new MyCompanyAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOfCompanies);
        companySpinner.setAdapter(companySpinnerAdapter);
        companySpinner.setOnItemSelectedListener( new CompanySpinnerListener() );
    }

    /**
     * Sets up the edit screen
     */
    private void loadEdit() {
        // Shows the edit layout with the shared background; nothing on it is wired up here.
        setContentView(R.layout.edit);

        // Set background
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootEditLayout);
        int resourceId = getResources().getIdentifier("background", "drawable", "nathan.apps.callcentremap");
        rootLayout.setBackgroundResource(resourceId);
    }

    /**
     * Return and array list of MenuItems which are all children of parentItem
     * @param parentItem MenuItem we want all children of
     * @return ArrayList<MenuItem> List of all children
     */
    private ArrayList<MenuItem> getChildItems(MenuItem parentItem) {
        // Linear scan of `listOfItems` matching `parent_id` against the parent's `id`; it returns
        // an empty list when the parent has no children.
        ArrayList<MenuItem> listOfChildren = new ArrayList<MenuItem>();
        for (MenuItem aItem : listOfItems) {
            if (aItem.parent_id == parentItem.id) {
                listOfChildren.add(aItem);
            }
        }

        return listOfChildren;
    }

    /**
     * Downloads one company's menu items off the UI thread, then builds the root spinner from the
     * items whose `parent_id` is -1.
     */
    private class GetCompany extends AsyncTask<String, Integer, Integer> {
        /**
         * The code in here runs on a background thread so as the UI isnt affected or frozen
         * @param string Name of the company to load
         */
        protected Integer doInBackground(String... string) {
            String companyName = string[0];

            URI uri = null;
            try {
                // The three-argument URI constructor quotes characters that are illegal in a URI,
                // so the raw scheme-specific part is a percent-encoded name, e.g. "Acme Bank"
                // becomes "Acme%20Bank", safe to put in the request path.
                uri = new URI("http", companyName, null);
            } catch (URISyntaxException e) {e.printStackTrace();
            }

            // Cleared before the request so that a bad name, a non-200 status or a failed response
            // leaves no items from the previous company.
            listOfItems.clear();
            if (uri != null) {
                companyName = uri.getRawSchemeSpecificPart();

                try {
                    theResult = api.getRESTurl("http://api.example/callcenterbuster/index.php/api/example/items/company/" + companyName + "/format/json");
                    if (theResult.statusCode == 200) {
                        try {
                            // Items are added only when the JSON reports `success`; a JSON error
                            // partway through keeps the items parsed up to that point.
                            if (theResult.messageJSON.getBoolean("success")) {
                                JSONArray itemArray = theResult.messageJSON.getJSONArray("result");
                                listOfItems.clear();

                                for (int i = 0; i < itemArray.length(); i++) {
                                    JSONObject aItem = (JSONObject)itemArray.get(i);
                                    // Each object must carry `id`, `root_number`, `menu_item`,
                                    // `parent_id` and `dtmf_code`, or parsing stops with a JSON
                                    // error.
                                    MenuItem newItem = new MenuItem(aItem.getInt("id"),
                                                                    aItem.getString("root_number"),
                                                                    aItem.getString("menu_item"),
                                                                    aItem.getInt("parent_id"),
                                                                    aItem.getString("dtmf_code"));

                                    listOfItems.add(newItem);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread once the download ends, successful or not; with no root items the
         * spinner is added but empty.
         */
        protected void onPostExecute(Integer result) {
            ArrayList<MenuItem> rootSpinnerItems = new ArrayList<MenuItem>();

            // Find the root items
            for (MenuItem aItem : listOfItems) {
                if (aItem.parent_id == -1) {
                    rootSpinnerItems.add(aItem);
                }
            }

            // Setup root Spinner
            Spinner rootSpinner = new Spinner(mainContext);
            // Selecting a root item fills the child 1 level; the first selection fires on its own
            // once the spinner is laid out.
            rootSpinner.setOnItemSelectedListener( new RootSpinnerListener() );
            MyItemAdapter rootSpinnerAdapter = new MyItemAdapter(mainContext, R.layout.multiline_spinner_dropdown_item, rootSpinnerItems);
            rootSpinner.setAdapter(rootSpinnerAdapter);
            rootSpinner.setPrompt("Choose a division");

            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
            // The user may have left the main screen while the download ran; then the root layout
            // no longer exists and nothing is added.
            if (rootLayout == null) {
                return;
            }
            // Any earlier spinner is removed so the layout keeps exactly one child, which
            // `callButtonClicked` reads with `getChildAt(0)`.
            rootLayout.removeAllViews();
            rootLayout.addView(rootSpinner);

            // Get rid of the company loading progress bar
            ProgressBar companyLoading = (ProgressBar)findViewById(R.id.companyLoading);
            // Hides the progress bar shown by `CompanySpinnerListener` when the download started.
            companyLoading.setVisibility(View.GONE);
        }
    }


    /**
     * Handles a root selection: it rebuilds the child 1 level, shows the root number and code, and
     * resets the deeper levels.
     */
    private class RootSpinnerListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            MenuItem selectedMenuItem  = (MenuItem)parent.getItemAtPosition(pos);
            // Both child layouts are emptied first so no spinner from a previous root choice stays
            // behind when the new root has no children.
            ArrayList<MenuItem> listOfChildren = getChildItems(selectedMenuItem);

            LinearLayout child1Layout = (LinearLayout) findViewById(R.id.child1layout);
            child1Layout.removeAllViews();

            LinearLayout child2Layout = (LinearLayout) findViewById(R.id.child2layout);
            child2Layout.removeAllViews();

            // Does it have children?
            if (listOfChildren.size() != 0) {
                // Setup child 1 Spinner
                Spinner child1Spinner = new Spinner(view.getContext());
                // Selecting a child 1 item fills the child 2 level in turn.
                child1Spinner.setOnItemSelectedListener( new Child1SpinnerListener() );
                MyItemAdapter child1SpinnerAdapter = new MyItemAdapter(mainContext, R.layout.multiline_spinner_dropdown_item, listOfChildren);
                child1Spinner.setAdapter(child1SpinnerAdapter);
                child1Spinner.setPrompt("Choose sub division 1");
                child1Layout.addView(child1Spinner);
            }

            // Update phone number
            TextView rootNumber = (TextView) findViewById(R.id.rootNumber);
            rootNumber.setText(selectedMenuItem.root_number);

            // Update DTMF code
            TextView rootDtmf = (TextView) findViewById(R.id.rootDtmf);
            // Codes are shown with a leading "+" to mark them as dialled after the number.
            rootDtmf.setText("+" + selectedMenuItem.dtmf_code);

            // Clear other text boxes
            ((TextView) findViewById(R.id.child1Dtmf)).setText("");
            ((TextView) findViewById(R.id.child2Dtmf)).setText("");

        }
        
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Handles a child 1 selection by showing its code and rebuilding the child 2 level from its
     * children, if any.
     */
    private class Child1SpinnerListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            MenuItem selectedMenuItem  = (MenuItem)parent.getItemAtPosition(pos);
            ArrayList<MenuItem> listOfChildren = getChildItems(selectedMenuItem);

            LinearLayout child2Layout = (LinearLayout) findViewById(R.id.child2layout);
            // Cleared before the check so a child 1 item with no children leaves no child 2
            // spinner to be added to the dial string.
            child2Layout.removeAllViews();

            // Update DTMF code
            TextView child1Dtmf = (TextView) findViewById(R.id.child1Dtmf);
            child1Dtmf.setText("+" + selectedMenuItem.dtmf_code);

            // Clear other text boxes
            ((TextView) findViewById(R.id.child2Dtmf)).setText("");

            // Does it have children?
            if (listOfChildren.size() != 0) {
                // Setup child 2 Spinner
                Spinner child2Spinner = new Spinner(view.getContext());
                child2Spinner.setOnItemSelectedListener( new Child2SpinnerListener() );
                MyItemAdapter child2SpinnerAdapter = new MyItemAdapter(mainContext, R.layout.multiline_spinner_dropdown_item, listOfChildren);
                // Only this level also sets the dropdown view resource to the multiline layout.
                child2SpinnerAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
                child2Spinner.setAdapter(child2SpinnerAdapter);
                child2Spinner.setPrompt("Choose sub division 2");

                child2Layout.addView(child2Spinner);
            }

        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Last level: it only shows the chosen code, since nothing deeper is built.
     */
    private class Child2SpinnerListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            MenuItem selectedMenuItem  = (MenuItem)parent.getItemAtPosition(pos);

            // Update DTMF code
            TextView child2Dtmf = (TextView) findViewById(R.id.child2Dtmf);
            // The selected item's code appears here; the dial string reads it from the spinner,
            // not from this label.
            child2Dtmf.setText("+" + selectedMenuItem.dtmf_code);

        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Clears the menu spinners and loads the menu items of the selected company
     *
     */
    private class CompanySpinnerListener implements AdapterView.OnItemSelectedListener {
        /**
         * Each company choice empties all three menu levels and shows the progress bar until
         * `GetCompany` finishes.
         */
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            Company selectedCompany = (Company)parent.getItemAtPosition(pos);

            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
            rootLayout.removeAllViews();

            LinearLayout child1Layout = (LinearLayout) findViewById(R.id.child1layout);
            child1Layout.removeAllViews();

            LinearLayout child2Layout = (LinearLayout) findViewById(R.id.child2layout);
            child2Layout.removeAllViews();

            // start progress bard
            ProgressBar companyLoading = (ProgressBar)findViewById(R.id.companyLoading);
            companyLoading.setVisibility(View.VISIBLE);

            // Do some slow stuff in background while the user is held for a sec :D
            GetCompany getCompanyThread = new GetCompany();
            // The company name is sent raw; `GetCompany` percent-encodes it before building the
            // request URL.
            getCompanyThread.execute(selectedCompany.name);

        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Monitors phone state, runs when phone dials and call starts.
     */
    private class EndCallListener extends PhoneStateListener {
        /**
         * Registered just before the call is placed; only the first off-hook state is acted on.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // Play the routing complete sound once the DTMF delay has passed
                Handler myHandler = new dtmf_expired();
                Message m = new Message();
                // The sound is delayed by `total_dtmf_delay` plus one second, e.g. 13 seconds of
                // pauses schedules it after 14000 ms.
                myHandler.sendMessageDelayed(m, (total_dtmf_delay+1)*1000);

                // Stop listening any more state changes
                mTM.listen(this, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Receives the delayed message and plays the routing-complete sound once.
     */
    private class dtmf_expired extends Handler {
        public void handleMessage(Message msg) {
            // Plays the sound when the call centre is finished routing
            MediaPlayer mp = MediaPlayer.create(CallCentreMapActivity.this, R.raw.routingcomplete);
            // Each player releases itself when playback ends, since no other reference to it is
            // kept.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
    }

    /**
     * Holds code which runs while the splash screen is being displayed
     *
     */
    private class DoBootupStuff extends AsyncTask<CallCentreMapActivity, Integer, Integer> {
        /**
         * Downloads the company list and reports progress at 10, 50 and 100 percent.
         */
        protected Integer doInBackground(CallCentreMapActivity... mainHandle) {
            // Inform user we are status < 10%
            publishProgress(10);

            // Blocking request made on the background thread; its result replaces `theResult`
            // shared with `GetCompany`.
            theResult = api.getRESTurl("http://api.example/callcenterbuster/index.php/api/example/companys/format/json");

            publishProgress(50);

            // On a non-200 status or `success` false, `listOfCompanies` keeps its previous
            // contents, which may be empty, and the main button will try again.
            if (theResult.statusCode == 200) {
                try {
                    if (theResult.messageJSON.getBoolean("success")) {
                        JSONArray companyArray = theResult.messageJSON.getJSONArray("result");
                        // Cleared only after a successful response, so the list is replaced and
                        // not appended to.
                        listOfCompanies.clear();

                        for (int i = 0; i < companyArray.length(); i++) {
                            JSONObject aCompany = (JSONObject)companyArray.get(i);
                            // Only the `company` field of each entry is kept.
                            Company newCompany = new Company(aCompany.getString("company"));

                            listOfCompanies.add(newCompany);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // Inform we are 100% done
            publishProgress(100);


            return 0;
        }

        /**
         * Runs in UI thread updating the progress bar to represent the loading amount.
         * @param progress Integer between 0 and 100 %
         */
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread; the bar comes from the loading layout, which is showing while
            // this task runs.
            ProgressBar myLoadingBar = (ProgressBar)findViewById(R.id.loadingBar);
            myLoadingBar.setProgress(progress[0]);
        }

        /**
         * When the bootup method finishes this is called.
         * @param result
         */
        protected void onPostExecute(Integer result) {
            // Always switches to the selection screen, even when the download failed.
            setContentView(R.layout.selection);

            settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // The saved mute flag defaults to false, so music plays on first launch; the checkbox
            // is set to match.
            Boolean mute = settings.getBoolean("muteBackground", false);
            CheckBox muteCb = (CheckBox) findViewById(R.id.muteTb);
            muteCb.setChecked(mute);
            if (!mute) {
                backgroundMusic.start();
            }

            // Set background
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootSelectionLayout);
            int resourceId = getResources().getIdentifier("background", "drawable", "nathan.apps.callcentremap");
            rootLayout.setBackgroundResource(resourceId);
        }
    }
}
