/*
 * Launches the app's launcher activity under Robolectric from a plain main method and prints its
 * visible text. main starts StandInServer with the arguments joined into one query, or a default
 * query, then runs this class through JUnitCore and exits with 0 on success or 1 on failure.
 * launch resolves the MAIN/LAUNCHER intent within the app's own package, builds and sets up that
 * activity, and walks the window's view tree. It prints each visible TextView that has text.
 */
package com.zenriria.qmw2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Starts the app in its host: Robolectric launches the launcher activity that the manifest names
 * and this prints what its screen shows. The stand-in server comes up first, so the app's searches
 * reach it. Run by `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        // The arguments are joined with single spaces, so three arguments what, is, up become
        // "what is up".
        StandInServer.start(args.length > 0 ? String.join(" ", args) : "what is a dog");
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setPackage limits the lookup to the app's own activities.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup moves the activity through create, start, resume and visible before the tree is
        // printed.
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        System.out.println("Started " + type.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are printed with the same indent, so the output is one flat list in
                // tree order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
