/*
 * Builds HomeScreen under Robolectric and adds a ListView backed by UserAccountListViewAdapter
 * with two accounts. It runs the main looper so the list lays out. It then checks that each row's
 * name and age TextViews hold the right account's data, in list order.
 */
package com.zenriria.qmw2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenriria.qmw2.activity.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** A ListView with the accounts adapter shows one row per account with its name and age. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountListViewAdapterTest {

    @Test
    public void listShowsNameAndAgeOfEachAccount() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ListView list = new ListView(home);
        list.setAdapter(new UserAccountListViewAdapter(home,
                new ArrayList<>(Arrays.asList(new UserAccount("Ann", 7), new UserAccount("Bob", 12)))));
        home.addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // ListView creates its row views during layout, which runs from the main looper, so the
        // rows exist only after this.
        shadowOf(Looper.getMainLooper()).idle();

        // getChildCount counts the row views the list has created, so both accounts must have a
        // row.
        assertEquals(2, list.getChildCount());
        String[][] expected = {{"Ann", "7"}, {"Bob", "12"}};
        for (int i = 0; i < expected.length; i++) {
            View row = list.getChildAt(i);
            // The age is shown as its decimal string, so 12 reads "12".
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.listViewUserName)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.listViewUserAge)).getText().toString());
        }
    }
}
