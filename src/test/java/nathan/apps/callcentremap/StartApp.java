package nathan.apps.callcentremap;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app as Android would, in Robolectric (its host here), against the API stand-in,
 * and prints its title and the views of its screen, then of the main screen. No test: `mvn -q test-compile exec:exec`.
 */
public class StartApp extends ActivityTestBase {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void startTheApp() {
        CallCentreMapActivity activity = start();
        System.out.println("Title: " + activity.getTitle());
        print(activity.findViewById(R.id.rootSelectionLayout), "");

        // Main, with the first company's phone menu fetched
        click(activity, R.id.mainButton);
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.rootLayout)).getChildCount() > 0);
        print(activity.findViewById(R.id.rootMainLayout), "");
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + " ";
        String state = view instanceof CompoundButton ? " checked=" + ((CompoundButton) view).isChecked() : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + id + view.getClass().getSimpleName() + text + state);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
