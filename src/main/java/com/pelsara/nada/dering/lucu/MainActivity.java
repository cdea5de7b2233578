/*
 * Builds its list in code with no layout file: the title resources become strings shown one per
 * row, and a tap starts the screen whose class sits at the same position.
 */
package com.pelsara.nada.dering.lucu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens by title and opens the one tapped. Each screen names this
 * class (R.array.activity_000_classes) as its parent.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * SCREENS and TITLES are parallel arrays: entry i of each is the same screen, so a screen must
     * be added to both at the same position.
     */
    private static final Class<?>[] SCREENS = {
            Audio539587.class, Audio539588.class, Audio539589.class, Audio539591.class, Audio539592.class
    };
    private static final int[] TITLES = {
            R.string.Audio539587_activity_title, R.string.Audio539588_activity_title,
            R.string.Audio539589_activity_title, R.string.Audio539591_activity_title,
            R.string.Audio539592_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row position indexes SCREENS directly, as the adapter holds the titles in TITLES
        // order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
