/*
 * Base of the app's screens: onCreate calls the subclass's setContentView() hook right after
 * super.onCreate, then sets up the support action bar from what the subclass answers. The
 * remaining abstract methods are supplied by each screen; among them the base itself calls only
 * isToolbarEnabled and isParentReachable.
 */
package com.evretec.bigcat.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens. onCreate sets the screen's content view, through setContentView(),
 * before the subclass looks up its views, and sets up the toolbar from the screen's configuration.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent activity can be reached: the manifest names a parent for it.
	 */
	public static class ParentChecker {

		public ParentChecker() { }

		public boolean isReachable(Activity activity, String style) {
			// Reachable means the manifest declares a parent for the activity; the style argument
			// does not change the answer.
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	/** Type of the screen, as reported to analytics. */
	protected abstract String getActivityTypeForAnalytics();

	/** Title of the screen, as reported to analytics. */
	protected abstract String getActivityTitleForAnalytics();

	/** Whether the screen colours its window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the app's activities, relative to the package. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called with the toolbar's palette colours; -1 means no colour.
	 */
	protected abstract void onToolbarSwatchReady(int dominantSwatchColor, int mutedSwatchColor);

	/**
	 * Sets the screen's layout. Called by onCreate.
	 */
	protected abstract void setContentView();

	/**
	 * Hook for ads that load after the screen is shown.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which the content view needs, and before the action bar is
		// read below.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		// A screen without an action bar gets null here, and the toolbar settings are skipped.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The Up arrow appears only when the subclass reports that its parent can be
				// reached.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/**
	 * The menu has been filled by the subclass; the base adds no items of its own.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addParentItems) {
		// The result is the superclass answer for menu alone; inflater and addParentItems play no
		// part in it.
		return super.onCreateOptionsMenu(menu);
	}

	void setToolbarTitle(int resId) {
		setTitle(resId);
	}
}
