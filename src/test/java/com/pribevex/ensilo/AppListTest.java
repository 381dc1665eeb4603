/*
 * Checks that the app-picker screen lists an installed app that has a launcher activity, leaves
 * out a system app, and that a tap on that row starts the activity, closes the screen and records
 * the pick. Both packages and the launcher filter are set up through Robolectric's package manager
 * shadow. Row labels are read straight from the list adapter, and the saved record is compared
 * through PhoneListTest.lastSaved.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Test
    public void launchableAppIsListedByLabelAndTapStartsIt() {
        EnSiloApp app = (EnSiloApp) RuntimeEnvironment.getApplication();
        // chkDB prepares the app's databases, as the other test classes that read lastSaved also
        // do, before any screen writes to them.
        Robolectric.buildActivity(MainActivity.class).get().chkDB();
        // strEnglish holds the spoken command, and it is expected back unchanged as the second
        // field of the saved row.
        app.strEnglish = "open notes";

        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(notes);
        PackageInfo clock = new PackageInfo();
        clock.packageName = "com.android.clock";
        clock.applicationInfo = new ApplicationInfo();
        clock.applicationInfo.packageName = clock.packageName;
        clock.applicationInfo.nonLocalizedLabel = "Clock";
        // FLAG_SYSTEM marks Clock as a system app, which the list must not show.
        clock.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(clock);
        ComponentName launcher = new ComponentName(notes.packageName, "com.example.notes.Main");
        // Only Notes gets an activity with a MAIN/LAUNCHER filter, and the started intent must
        // name exactly this component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        AppList screen = Robolectric.buildActivity(AppList.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        // getView is called for each position with no recycled view, so each row is inflated fresh
        // before its app_name label is read.
        for (int i = 0; i < list.getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_name)).getText().toString());
        assertFalse("a system app is not listed", names.contains("Clock"));
        int position = names.indexOf("Notes");
        assertTrue(names.toString(), position >= 0);
        View row = list.getAdapter().getView(position, null, list);
        // performItemClick with id 0 runs the list's item click listener as a tap would.
        list.performItemClick(row, position, 0);

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertTrue(screen.isFinishing());
        // The saved row reads type|korean|app_name|package_name. Type 1 is expected from this
        // screen, while the other tests expect 3 for contacts and 2 for music.
        assertEquals("1|open notes|Notes|com.example.notes", PhoneListTest.lastSaved(app));
    }
}
