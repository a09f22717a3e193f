package com.mivorio.dev341420.app698346;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, installs its toolbar as the action bar,
 * offers Up when a parent screen can be reached, and hands the toolbar's colours to the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Tells whether Up can reach one of a screen's parent screens. */
	public static class ParentChecker {
		public ParentChecker() {
		}

		public boolean isReachable(Activity activity, String style) {
			if (activity instanceof MivorioActivity) {
				for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
					try {
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
						return true;
					} catch (PackageManager.NameNotFoundException e) {
						// not a screen of this app
					}
				}
			}
			return false;
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/** Runs once the screen is showing, for ads that are loaded late. */
	public void onDelayedAdLoad() {
	}

	/** The toolbar's colour and a colour that reads on it; -1 for none. */
	protected void onToolbarSwatchReady(int toolbarColor, int contrastColor) {
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/** The screens call this once they have filled the options menu; true shows it. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
