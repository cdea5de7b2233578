package com.pelsara.nada.dering.lucu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. onCreate calls the setContentView() hook, and the action bar offers
 * Up to the first class of getParentClassNamesArray() when the screen says its parent is reachable.
 */
public class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether Up can lead somewhere: the activity names a parent that the manifest declares.
     * The style name ("material" in every caller) selects nothing else here.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        public boolean isReachable(Activity activity, String style)
        {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            Intent intent = new Intent().setClassName(activity, parents[0]);
            return intent.resolveActivityInfo(activity.getPackageManager(), 0) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    /** Sets the screen's layout; called by onCreate before the subclass looks up its views. */
    protected void setContentView()
    {
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** Colours taken from a toolbar image; -1 = none. This app has no toolbar image. */
    protected void onToolbarSwatchReady(int bgSwatchColor, int titleSwatchColor)
    {
    }

    protected String getActivityTypeForAnalytics()
    {
        return null;
    }

    protected String getActivityTitleForAnalytics()
    {
        return null;
    }

    /** Ads load through the AdHelper stand-in, which loads none. */
    public void onDelayedAdLoad()
    {
    }

    /** Class names of the screens Up leads to; the first one is used. */
    public String[] getParentClassNamesArray()
    {
        return null;
    }

    /**
     * Ends the screens' onCreateOptionsMenu. The base menu has no items of its own, so
     * addBaseItems (false in every caller) adds nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    public void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                Intent up = new Intent().setClassName(this, parents[0]);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
