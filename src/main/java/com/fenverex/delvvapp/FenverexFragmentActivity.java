/*
 * Builds the shared frame for fragment screens: set inflates the given layout into view_frame
 * inside view_frames, makes that the content view, and wraps it in a left MenuDrawer whose menu
 * rows start the app's main screens. attachDrawer is static, so the plain and list base activities
 * call it too and get the same drawer. The drawer's lockscreen switch starts LockScreenService
 * each time it is toggled. Subclasses call set after super.onCreate, as FeedViewActivity does.
 */
package com.fenverex.delvvapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.fenverex.lockscreen.LockScreenService;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Base of the fragment screens: set(layout) puts the layout in view_frame inside view_full_frame
 * and wraps it in the left navigation drawer.
 */
public class FenverexFragmentActivity extends FragmentActivity {
	protected String TAG = getClass().getSimpleName();
	public MenuDrawer mDrawer;
	public MenuDrawer mRightDrawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Keeps the returned drawer in mDrawer so subclasses can open or close it.
	 */
	public void set(int layoutResID) {
		mDrawer = attachDrawer(this, layoutResID);
	}

	/** Content in view_frame inside view_full_frame, in the left drawer whose menu opens the app's screens. */
	static MenuDrawer attachDrawer(final Activity activity, int layoutResID) {
		// Inflated with no parent, so the root takes no layout params from a container; the
		// screen's own layout goes inside its view_frame.
		FrameLayout full = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.view_frames, null);
		ViewGroup frame = (ViewGroup) full.findViewById(R.id.view_frame);
		// attachToRoot is true, so the inflated layout is added to view_frame directly.
		activity.getLayoutInflater().inflate(layoutResID, frame, true);
		activity.setContentView(full);
		// The drawer is attached after setContentView and given the same full view as its content,
		// so the inflated screen sits inside the drawer.
		final MenuDrawer drawer = MenuDrawer.attach(activity, Position.LEFT);
		drawer.setContentView(full);
		drawer.setMenuView(R.layout.menu_left);

		// One listener serves all five menu rows and picks the target screen from the clicked
		// view's id.
		View.OnClickListener open = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i;
				int id = v.getId();
				if (id == R.id.menu_home) {
					// Home opens the class in showcase_variants at the user's variant index; all
					// three entries are HomeFragmentPagerActivity, so variants 0, 1 and 2 all land
					// there.
					i = new Intent(activity, FenverexGlobals.showcase_variants[FenverexGlobals.getInstance().user_variant]);
				} else if (id == R.id.menu_search) {
					i = new Intent(activity, SearchFragmentPagerActivity.class);
				} else if (id == R.id.menu_collections) {
					i = new Intent(activity, CollectionViewLoader.class);
				} else if (id == R.id.menu_keywords) {
					i = new Intent(activity, KeywordViewLoader.class);
				} else {
					// Any other id reaches this branch; of the rows wired below, that is only
					// menu_chat, which opens ChatActivity with the user's first name as the name
					// extra.
					i = new Intent(activity, ChatActivity.class);
					i.putExtra("name", LocalPreferences.getFirstName(activity));
				}
				// The drawer is closed before the new screen starts, so it is shut when the user
				// comes back.
				drawer.closeMenu();
				activity.startActivity(i);
			}
		};
		drawer.findViewById(R.id.menu_home).setOnClickListener(open);
		drawer.findViewById(R.id.menu_search).setOnClickListener(open);
		drawer.findViewById(R.id.menu_collections).setOnClickListener(open);
		drawer.findViewById(R.id.menu_keywords).setOnClickListener(open);
		drawer.findViewById(R.id.menu_chat).setOnClickListener(open);

		Switch lockscreen = (Switch) drawer.findViewById(R.id.menu_lockscreen);
		// The switch first shows the stored setting; the listener is attached afterwards, so this
		// setChecked does not start the service.
		lockscreen.setChecked(LocalPreferences.getLockscreenEnabled(activity));
		lockscreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent i = new Intent(activity, LockScreenService.class);
				// The service receives 1 to enable the lock screen and 0 to disable it.
				i.putExtra("isEnabled", isChecked ? 1 : 0);
				activity.startService(i);
			}
		});
		return drawer;
	}
}
