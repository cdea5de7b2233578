package com.pelsara.nada.dering.lucu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (the host) and prints what it shows: the launcher's list, then
 * the screen opened from it (the first, or -Dscreen=N counting from 1) with its tracks, and the
 * controls once its first track plays (a screen with a player). Run: mvn -q -B test -Dtest=StartApp [-Dscreen=N]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Launcher (" + main.getTitle() + "):");
        for (int i = 0; i < screens.getAdapter().getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + screens.getAdapter().getItem(i));
        }
        int choice = Integer.getInteger("screen", 1) - 1;
        shadowOf(screens).performItemClick(choice);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        host.until("the track list", () -> rows.getAdapter() != null && rows.getChildCount() > 0);
        System.out.println("Opened " + screen.getTitle() + ":");
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        TextView title = (TextView) screen.findViewById(R.id.track_title);
        if (title != null) {
            rows.getChildAt(0).performClick();
            host.run();
            System.out.println("Playing: " + title.getText() + " "
                    + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
                    + ((TextView) screen.findViewById(R.id.time_total)).getText());
        }
        host.close();
    }
}
