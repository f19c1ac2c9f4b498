/*
 * Gives the audio screens a shared lifecycle and Up navigation. Each screen supplies its layout,
 * its toolbar switch and its parent class names through abstract hooks, and the base class calls
 * them in a fixed order. onCreate builds the view and sets up the action bar. onPostCreate passes
 * the theme colours on and then lets the screen load its ad. The Up button finds the parent
 * activity through ParentChecker and returns to it.
 */
package com.branodor.syubbanulmuslimin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. The app theme gives the window an action bar, which serves as the
 * screens' toolbar. onCreate sets the screen's layout through the no-argument setContentView()
 * hook and readies the action bar, so setToolbarTitle works right after super.onCreate.
 * Once the screen's own onCreate has run, onPostCreate hands the toolbar colours to
 * onToolbarSwatchReady and then calls onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Sets the screen's layout; called by onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** True when Up can lead to one of the classes named by getParentClassNamesArray. */
	protected abstract boolean isParentReachable();

	/**
	 * Order counts: findParent tries the names first to last, and the first one the package
	 * manager resolves becomes the Up target.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/**
	 * False hides the action bar in onCreate, but the Up setting is still applied to the hidden
	 * bar.
	 */
	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called once the screen is built with the toolbar colour and its title text colour; -1 in
	 * either means that colour is not known.
	 */
	protected abstract void onToolbarSwatchReady(int color, int titleTextColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the theme is applied, and before the action bar is
		// touched.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (!isToolbarEnabled()) {
			actionBar.hide();
		}
		// This is the same condition onOptionsItemSelected checks before it handles Up, so the
		// arrow only appears when pressing it will be acted on.
		actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	/**
	 * Runs after the subclass's onCreate, so views it inflated there (the music controls) are in
	 * place when onToolbarSwatchReady looks them up.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The title is drawn in the action bar theme's primary text colour.
		int actionBarTheme = ThemeUtils.resolveResourceId(this, R.attr.actionBarTheme);
		// A theme without actionBarTheme resolves to 0, and the title colour is then reported as
		// unknown (-1).
		int titleTextColor = actionBarTheme != 0
				? ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, actionBarTheme))
				: -1;
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), titleTextColor);
		onDelayedAdLoad();
	}

	/** The screens load their ad here; the base class has nothing to load. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(@StringRes int resId) {
		getSupportActionBar().setTitle(resId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu) after it has inflated its items. It hands the menu
	 * to AppCompatActivity's onCreateOptionsMenu(Menu), not to this class's, which would call the
	 * screen's again. The screens always pass false as the last argument; nothing here depends on
	 * it.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = ParentChecker.findParent(this);
			// If the parent is already on the back stack, the screens above it are cleared and
			// that instance receives the intent instead of a new one being created.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			// Finishing keeps this screen from staying behind the parent it returned to.
			finish();
			return true;
		}
		// Any other item, or Up with no reachable parent, goes to AppCompatActivity's handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether Up can reach a parent: one of the screen's parent class names must be an
	 * activity this app declares.
	 */
	public static class ParentChecker {

		/**
		 * The screens pass "material", the navigation style in which Up leads to the parent
		 * screen; the check is the same for it.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			return findParent(activity) != null;
		}

		/** An intent for the first declared parent activity, or null when there is none. */
		static Intent findParent(AndromoActivity activity) {
			// An empty array gives null. With {"A", "B"} where only B is declared, the returned
			// intent names B.
			for (String className : activity.getParentClassNamesArray()) {
				Intent intent = new Intent().setClassName(activity, className);
				if (intent.resolveActivity(activity.getPackageManager()) != null) {
					return intent;
				}
			}
			return null;
		}
	}
}
