package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio539587Test {

    @Test
    public void launcherListsTheScreensAndOpensTheTappedOne() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, screens.getAdapter().getCount());
        assertEquals(main.getString(R.string.Audio539587_activity_title), screens.getAdapter().getItem(0));
        shadowOf(screens).performItemClick(0);
        assertEquals("com.pelsara.nada.dering.lucu.Audio539587",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
