/*
 * A full-screen viewer that pages through the images in the folder that holds a chosen file. The
 * file handed over by showImage, or a path restored from saved state, becomes filePath.
 * onNewIntent installs a new adapter and calls refresh. ListFilesTask then lists the folder off
 * the main thread, keeps the entries whose MIME type contains "image", sorts them and finds the
 * start index. onPostExecute replaces the shared files list, which the pager adapter, menu actions
 * and event handlers all index by the pager's current item. The loading flag blocks overlapping
 * listings. Events from the delete and wallpaper services lead to a relisting, finishing, a
 * started activity or a snackbar.
 */
package fc.manager.activities;

import android.app.Activity;
import android.content.Intent;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.box.androidsdk.content.models.BoxSession;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.greenrobot.event.EventBus;

import fc.manager.FileExplorerApp;
import fc.manager.R;
import fc.manager.fragments.DialogCutInfoFragment;
import fc.manager.fragments.DialogDeleteFilesFragment;
import fc.manager.services.DeleteService;
import fc.manager.services.SetWallpaperService;
import fc.manager.storage.AmazonFile;
import fc.manager.storage.BoxFile;
import fc.manager.storage.FileComparatorFactory;
import fc.manager.storage.FileTools;
import fc.manager.storage.IFile;
import fc.manager.storage.OneDriveFile;
import fc.manager.utils.Prefs;
import fc.manager.utils.Tools;
import fc.manager.view.TouchImageView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;

/**
 * Listens to its own pager, so each page selection sets the action bar title to that file's name.
 */
public class ScreenshotsActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Key for the absolute path of the page being shown. onSaveInstanceState writes it, and
	 * onCreate copies it into the launch intent so onNewIntent can read it back.
	 */
	public final static String EXTRA_FILE = "fc.manager.activities.ScreenshotsActivity.EXTRA_FILE";

	public final static String EXTRA_NODE = "fc.manager.activities.ScreenshotsActivity.EXTRA_NODE";

	private ScreenshotPagerAdapter mAdapter;
	private ViewPager mPager;

	private BoxSession boxSession;
	private AmazonCloudDrive mApi;

	/**
	 * Index of the page to show after a listing. doInBackground writes it on the worker thread and
	 * onPostExecute reads it. When the target file is not found in a new listing, it keeps its
	 * earlier value.
	 */
	private int pos;
	/**
	 * Either the shown image's path or, for Box and OneDrive, the folder path built in
	 * onNewIntent. It starts empty, and an empty value makes onNewIntent finish the activity.
	 */
	private String filePath = "";
	private IFile dir = null;
	/**
	 * Volatile because the worker thread runs between the writes made in onPreExecute and
	 * onPostExecute. While it is true, refresh ignores calls and the menu hides the file actions.
	 */
	volatile boolean loading = false;
	/**
	 * Backs the pager adapter and is changed only in onPostExecute on the main thread, so a pager
	 * position can be used directly as an index into it.
	 */
	protected ArrayList<IFile> files = new ArrayList<>();

	private LinearLayout loadingLayout;
	private View errorLayout;
	private TextView errorTextView;

	/**
	 * Static hand-off from showImage to the new activity, so the file object is passed without an
	 * intent extra. Like any static field it is empty again after a process restart, and the saved
	 * path is used instead.
	 */
	private static IFile iFile;

	/**
	 * Stores the file before starting the activity, because the intent carries no extras. The
	 * slide animation is the mirror of the one used in finish.
	 */
	public static void showImage(IFile iFile, Activity context) {
		ScreenshotsActivity.iFile = iFile;

		Intent i = new Intent(context, ScreenshotsActivity.class);
		context.startActivity(i);
		context.overridePendingTransition(R.anim.transition_to_right_in, R.anim.transition_to_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView. The overlay lets the transparent action bar float over
		// the image instead of pushing it down.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		DisplayMetrics displayMetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		// Priority 1001 places this subscriber ahead of lower-priority subscribers to the same
		// event types, so the wallpaper handlers below can cancel delivery to them.
		EventBus.getDefault().register(this, 1001);

		setContentView(R.layout.activity_screenshots);
		getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ab_transparent));
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.message_loading));

		getSupportActionBar().setElevation(0);

		mPager = findViewById(R.id.viewpager);
		mPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.spacing));
		// Keeps one page on each side of the current one inflated, so at most three pages hold
		// Glide loads at a time.
		mPager.setOffscreenPageLimit(1);

		loadingLayout = findViewById(R.id.layoutLoading);
		errorLayout = findViewById(R.id.layoutError);
		errorTextView = findViewById(R.id.errorTextView);

		// On recreation, the saved page path is copied into the launch intent. If the static file
		// is gone, onNewIntent falls back to this path.
		if (savedInstanceState != null) {
			Intent i = getIntent();
			if (i != null && savedInstanceState.getString(EXTRA_FILE) != null) {
				i.putExtra(EXTRA_FILE, savedInstanceState.getString(EXTRA_FILE));
			}
		}

		// Called directly, so a first launch and a later new intent go through the same setup.
		onNewIntent(getIntent());

		initializeInterstitialAd();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// If files is empty or the pager index is out of range, get throws and no path is saved.
		// In that case any path already in the intent is used on the next restore.
		try {
			outState.putString(ScreenshotsActivity.EXTRA_FILE, files.get(this.mPager.getCurrentItem()).getAbsolutePath());
		} catch (Exception ex) {
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// If the static file is null, as after the process was restarted, the path saved in
		// onSaveInstanceState is read back from the intent. Without either, filePath keeps its
		// previous value; on a first launch that value is "", which finishes the activity below.
		if (iFile != null && iFile.getAbsolutePath() != null) {
			filePath = iFile.getAbsolutePath();
		} else if (intent != null && intent.getStringExtra(EXTRA_FILE) != null) {
			filePath = intent.getStringExtra(EXTRA_FILE);
		}

		// For these cloud paths, the item id is stripped from the path and the parent is appended.
		// The listing then targets the containing folder rather than the item itself. A restored
		// path has no static file and is listed as it is.
		if (iFile != null && filePath.contains(BoxFile.PROTOCOL)) {
			BoxFile boxFile = (BoxFile) iFile;
			filePath = boxFile.getAbsolutePath().replace(boxFile.getBoxItem().getId(), "") + boxFile.getParent(this);
		} else if (iFile != null && filePath.contains(OneDriveFile.PROTOCOL)) {
			OneDriveFile oneDriveFile = (OneDriveFile) iFile;
			filePath = oneDriveFile.getAbsolutePath().replace(oneDriveFile.getItem().id, "") + oneDriveFile.getParent(this);
		}

		// With a non-empty path, each call makes a new adapter and starts a new listing of that
		// path.
		if (TextUtils.isEmpty(filePath)) {
			finish();
		} else {
			mAdapter = new ScreenshotPagerAdapter();
			mPager.setAdapter(mAdapter);
			mPager.addOnPageChangeListener(this);
			refresh(filePath);
		}
	}

	/**
	 * Takes a View so it can be bound as a click handler. It relists the current filePath.
	 */
	public void refreshFolder(View v) {
		refresh(filePath);
	}

	/**
	 * When called on the main thread, execute runs onPreExecute before it returns. So loading is
	 * already true here, and repeat calls are dropped until onPostExecute clears it.
	 */
	public void refresh(String image) {
		if (!loading) {
			ListFilesTask lft = new ListFilesTask(image);
			lft.execute();
		}
	}

	/**
	 * Loads one file into one page view. Both instantiateItem and the retry in
	 * refreshCurrentFragment use it, and they pass the page's root view.
	 */
	public void loadImage(final IFile image, final View view) {
		final TouchImageView iv = view.findViewById(R.id.screenshot1);
		final LinearLayout loadingView = view.findViewById(R.id.loadingScreenshots);
		final View errorLayout = view.findViewById(R.id.layoutError);

		// Starts in the loading state: spinner shown, image invisible, until one of the Glide
		// callbacks below switches the views.
		errorLayout.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		iv.setVisibility(View.INVISIBLE);

		// Both callbacks return false, so Glide still goes on with its own handling of the result
		// after the views are switched.
		RequestListener<IFile, GlideDrawable> listener =
				new RequestListener<IFile, GlideDrawable>() {
					@Override
					public boolean onResourceReady(GlideDrawable resource, IFile model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
						Tools.log("Glide: onResourceReady");
						errorLayout.setVisibility(View.GONE);
						loadingView.setVisibility(View.GONE);
						iv.setVisibility(View.VISIBLE);
						return false;
					}

					@Override
					public boolean onException(Exception e, IFile model, Target<GlideDrawable> target, boolean isFirstResource) {
						Tools.log("Glide: onException");
						errorLayout.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.GONE);
						iv.setVisibility(View.GONE);
						return false;
					}
				};

		// Local images load at their own size, while remote ones are limited to IMAGE_SIZE on each
		// side. The disk cache is off in both cases, so each new page load reads the source again.
		if (image.isLocal()) {
			Glide.with(this)
					.load(image)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.placeholder(R.drawable.transparent)
					.listener(listener)
					.into(iv);
		} else {
			Glide.with(this)
					.load(image)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.placeholder(R.drawable.transparent)
					.override(IFile.IMAGE_SIZE, IFile.IMAGE_SIZE)
					.listener(listener)
					.into(iv);
		}

		// Tapping the image hides or shows the action bar, so the picture can fill the screen.
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (getSupportActionBar().isShowing()) {
						getSupportActionBar().hide();
					} else {
						getSupportActionBar().show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * An index outside files throws here and is ignored, which leaves the old title.
	 */
	@Override
	public void onPageSelected(int pos) {
		try {
			getSupportActionBar().setTitle(files.get(pos).getName());
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onDestroy() {
		if (mPager != null) {
			mPager.removeOnPageChangeListener(this);
		}
		// Pairs with the register call in onCreate, so events stop reaching an activity that has
		// been destroyed.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// When an interstitial is ready and allowed, it is shown instead of finishing. handled
		// stays false, so the item also goes to super.
		if (item.getItemId() == android.R.id.home) {
			if (Prefs.canShowInterstitial(this) && mInterstitialAd != null && mInterstitialAd.isLoaded() && !isFinishing()) {
				mInterstitialAd.show();
			} else {
				finish();
			}
		}

		// A cached copy is shared at once, otherwise the download helper fetches it first. Any
		// failure, including an empty list, shows the generic error snackbar.
		if (item.getItemId() == R.id.menu_share) {
			try {
				IFile f = files.get(this.mPager.getCurrentItem());

				if (f.isCached(this)) {
					Tools.shareFile(f.getCache(this), this);
				} else {
					FileTools.downloadFileAndShare(this, f, f.getParent(this));
				}
			} catch (Exception e) {
				showSnackbar(getString(R.string.message_error), null, null);
			}
		}

		// A cached file goes straight to SetWallpaperService by its path. The result comes back as
		// the SetWallpaperService events handled below.
		if (item.getItemId() == R.id.menu_set_wallpaper) {
			try {
				IFile f = files.get(this.mPager.getCurrentItem());

				if (f.isCached(this)) {
					Intent msgIntent = new Intent(this, SetWallpaperService.class);
					msgIntent.putExtra(SetWallpaperService.EXTRA_FILE, f.getCache(this).getAbsolutePath());
					startService(msgIntent);
				} else {
					FileTools.downloadFileAndSetWallpaper(this, f, f.getParent(this));
				}
			} catch (Exception e) {
				showSnackbar(getString(R.string.message_error), null, null);
			}
		}

		if (item.getItemId() == R.id.menu_open_with) {
			try {
				IFile f = files.get(this.mPager.getCurrentItem());

				if (f.isCached(this)) {
					FileTools.openFileOtherApps(f.getCache(this), this);
				} else {
					FileTools.downloadFileAndOpenWithOtherApps(this, f, f.getParent(this));
				}
			} catch (Exception e) {
				showSnackbar(getString(R.string.message_error), null, null);
			}
		}

		// Checks existence, then write permission, before offering the dialog.
		// commitAllowingStateLoss avoids an exception when state has already been saved.
		// DeleteService reports back through the events handled below.
		if (item.getItemId() == R.id.menu_delete) {
			try {
				IFile mf = files.get(this.mPager.getCurrentItem());

				if (!mf.exists()) {
					Toast.makeText(this, R.string.message_deleted_fail, Toast.LENGTH_SHORT).show();
				} else if (!mf.canWrite()) {
					Toast.makeText(this, R.string.message_no_permission, Toast.LENGTH_SHORT).show();
				} else {
					ArrayList<IFile> selected = new ArrayList<>();
					selected.add(mf);
					DialogDeleteFilesFragment dd = DialogDeleteFilesFragment.newInstance(selected, mf.getAbsolutePath());
					if (!isFinishing()) {
						getSupportFragmentManager().beginTransaction().add(dd, DialogDeleteFilesFragment.TAG).commitAllowingStateLoss();
					}
				}
			} catch (Exception e) {
			}
		}

		// Cut needs a writable path and a readable, writable file. It replaces the app-wide paste
		// selection with this one path and marks it as a cut. The help dialog shows once, because
		// its flag is cleared before it is shown.
		if (item.getItemId() == R.id.menu_cut) {
			try {
				IFile mf = files.get(this.mPager.getCurrentItem());

				if (!(Tools.canWrite(mf.getAbsolutePath()) && mf.canRead() && mf.canWrite())) {
					Toast.makeText(ScreenshotsActivity.this, R.string.message_no_permission, Toast.LENGTH_SHORT).show();
					return true;
				}

				FileExplorerApp appState = ((FileExplorerApp) getApplicationContext());
				if (appState.getSelectedForPaste() != null) {
					appState.getSelectedForPaste().clear();
				}
				ArrayList<String> copied = new ArrayList<>();
				copied.add(mf.getAbsolutePath());
				appState.setSelectedForPaste(copied);
				appState.setIsCut(true);

				if (Prefs.showCutHelpDialog(this)) {
					Prefs.setShowCutHelpDialog(false, this);
					DialogCutInfoFragment.newInstance().show(getSupportFragmentManager(), "cut_info_dialog");
				}
			} catch (Exception e) {
			}
			handled = true;
		}

		// Copy only needs read access. It fills the same app-wide selection, marked as not a cut.
		if (item.getItemId() == R.id.menu_copy) {
			try {
				IFile mf = files.get(this.mPager.getCurrentItem());

				if (!mf.canRead()) {
					Toast.makeText(ScreenshotsActivity.this, R.string.message_no_permission, Toast.LENGTH_SHORT).show();
					return true;
				}

				FileExplorerApp appState = ((FileExplorerApp) getApplicationContext());
				if (appState.getSelectedForPaste() != null) {
					appState.getSelectedForPaste().clear();
				}
				ArrayList<String> copied = new ArrayList<>();
				copied.add(mf.getAbsolutePath());
				appState.setSelectedForPaste(copied);
				appState.setIsCut(false);
				handled = true;
			} catch (Exception e) {
			}
		}

		// Only items not marked handled above reach the base class. Cut counts as handled even
		// when it throws.
		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void finish() {
		super.finish();
		// Applied after super.finish, so closing plays the reverse of the slide used in showImage.
		overridePendingTransition(R.anim.transition_to_left_in, R.anim.transition_to_left_out);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.screenshots, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While a listing runs or there are no files, share, delete and wallpaper are hidden. Cut,
		// copy and open-with are left as they were.
		if (loading || files == null || (files != null && files.size() == 0)) {
			MenuItem share = menu.findItem(R.id.menu_share);
			if (share != null) {
				share.setVisible(false);
			}

			MenuItem delete = menu.findItem(R.id.menu_delete);
			if (delete != null) {
				delete.setVisible(false);
			}

			MenuItem set_wallpaper = menu.findItem(R.id.menu_set_wallpaper);
			if (set_wallpaper != null) {
				set_wallpaper.setVisible(false);
			}
		} else {
			// Built from filePath, which can be the image itself rather than its folder. The
			// read-only check that decides cut and delete is made on that object.
			IFile folder = IFile.getFile(filePath);


			if (folder != null && folder.isReadOnlyStorage()) {
				MenuItem cut = menu.findItem(R.id.menu_cut);
				if (cut != null) {
					cut.setVisible(false);
				}

				MenuItem delete = menu.findItem(R.id.menu_delete);
				if (delete != null) {
					delete.setVisible(false);
				}
			} else {
				MenuItem cut = menu.findItem(R.id.menu_cut);
				if (cut != null) {
					cut.setVisible(true);
				}

				MenuItem delete = menu.findItem(R.id.menu_delete);
				if (delete != null) {
					delete.setVisible(true);
				}
			}

			MenuItem share = menu.findItem(R.id.menu_share);
			if (share != null) {
				share.setVisible(true);
			}

			MenuItem set_wallpaper = menu.findItem(R.id.menu_set_wallpaper);
			if (set_wallpaper != null) {
				set_wallpaper.setVisible(true);
			}
		}


		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Retry handler: the clicked view is taken to sit three levels below the page root. That root
	 * is passed to loadImage for the current file, and any failure is ignored.
	 */
	public void refreshCurrentFragment(View v) {
		try {
			IFile image = files.get(this.mPager.getCurrentItem());

			View root = (View) v.getParent().getParent().getParent();
			loadImage(image, root);
		} catch (Exception e) {
		}
	}

	/**
	 * One page per entry of files, each inflated and loaded when the pager asks for it.
	 */
	class ScreenshotPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
		}

		@Override
		public int getCount() {
			return (files != null ? files.size() : 0);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			final IFile image = files.get(pos);

			// Inflated without a parent, then added with MATCH_PARENT in both directions so the
			// page fills the pager.
			View view = LayoutInflater.from(ScreenshotsActivity.this).inflate(R.layout.listitem_screenshot, null);
			loadImage(image, view);
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}

		@Override
		public int getItemPosition(Object object) {
			// Return position_none to destroy and recreate view
			return POSITION_NONE;
		}

	}

	/**
	 * Lists the folder for the given path on a worker thread and hands the image list to the main
	 * thread. A null result means failure.
	 */
	class ListFilesTask extends AsyncTask<Void, Void, ArrayList<IFile>> {
		String path;
		/**
		 * The generic message by default. It changes to the network message only on
		 * UnknownHostException.
		 */
		int errorMessage = R.string.message_error;

		public ListFilesTask(String path) {
			this.path = path;
		}

		@Override
		protected void onPreExecute() {
			try {
				loading = true;
				loadingLayout.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);
				getSupportActionBar().setTitle(R.string.message_loading);
				supportInvalidateOptionsMenu();
			} catch (Exception e) {
			}
		}

		@Override
		protected ArrayList<IFile> doInBackground(Void... args) {
			ArrayList<IFile> newfiles = null;
			try {
				// If the path names a file, the listing moves to its parent folder, e.g. a path
				// ending in "/Pictures/a.jpg" lists "/Pictures".
				dir = IFile.getFile(path);
				dir.update(ScreenshotsActivity.this);

				if (dir.isFile()) {
					dir = IFile.getFile(dir.getParent(ScreenshotsActivity.this));
					dir.update(ScreenshotsActivity.this);
				}

				if (dir != null && dir.exists() && dir.isDirectory()) {
					IFile[] tmpfiles;
					final boolean showHidden = Prefs.showHiddenFiles(ScreenshotsActivity.this);
					// For AmazonFile, the folder's monitor is held and the task waits up to 2
					// seconds, or less if other code notifies that same object, before listing.
					if (dir instanceof AmazonFile) {
						synchronized (dir) {
							dir.wait(2000L);
							if (showHidden) {
								tmpfiles = dir.getFiles(ScreenshotsActivity.this);
							} else {
								tmpfiles = dir.getFiles(ScreenshotsActivity.this, HiddenFileFilter.VISIBLE);
							}
						}
					} else {
						if (showHidden) {
							tmpfiles = dir.getFiles(ScreenshotsActivity.this);
						} else {
							tmpfiles = dir.getFiles(ScreenshotsActivity.this, HiddenFileFilter.VISIBLE);
						}
					}

					// Keeps entries that exist and whose MIME type contains "image". An exception
					// on one entry drops only that entry.
					if (tmpfiles != null) {
						newfiles = new ArrayList<>();
						for (int i = 0; i < tmpfiles.length; i++) {
							try {
								if (tmpfiles[i].exists() && tmpfiles[i].getMime().contains("image")) {
									newfiles.add(tmpfiles[i]);
								}
							} catch (Exception ignore) {
							}
						}
					}

					// Lists of zero or one entry need no sort. The comparator is chosen for the
					// listed path.
					if (newfiles != null && newfiles.size() > 1) {
						Collections.sort(newfiles, FileComparatorFactory.getFileComparator(ScreenshotsActivity.this, path));
					}

					// For a Box or OneDrive file opened through showImage, filePath names the
					// folder, so the match uses the static file's path. Otherwise it uses
					// filePath. The first match sets pos.
					if (iFile != null && (ScreenshotsActivity.this.filePath.contains(BoxFile.PROTOCOL) || ScreenshotsActivity.this.filePath.contains(OneDriveFile.PROTOCOL))) {
						for (int i = 0; i < newfiles.size(); i++) {
							if (newfiles.get(i).exists() && iFile.getAbsolutePath().equals(newfiles.get(i).getAbsolutePath())) {
								pos = i;
								break;
							}
						}
					} else {
						for (int i = 0; i < newfiles.size(); i++) {
							if (newfiles.get(i).exists() && filePath.equals(newfiles.get(i).getAbsolutePath())) {
								pos = i;
								break;
							}
						}
					}

				}

			} catch (UnknownHostException e) {
				// Any failure returns null, which onPostExecute treats as an error with the
				// message chosen here.
				newfiles = null;
				errorMessage = R.string.message_network_error;
				e.printStackTrace();
			} catch (Exception e) {
				newfiles = null;
				errorMessage = R.string.message_error;
				e.printStackTrace();
			}
			return newfiles;
		}

		@Override
		protected void onPostExecute(ArrayList<IFile> newfiles) {
			try {
				// On failure the old list is kept, so earlier pages stay behind the error layout.
				if (newfiles != null) {
					files.clear();
					files.addAll(newfiles);
				}
				// Called in every case, so the pager matches files before setCurrentItem runs.
				// Because of POSITION_NONE, every page is rebuilt.
				mAdapter.notifyDataSetChanged();

				if (newfiles == null) {
					errorLayout.setVisibility(View.VISIBLE);
					errorTextView.setText(errorMessage);
					getSupportActionBar().setTitle(R.string.message_error_title);
				} else {
					errorLayout.setVisibility(View.GONE);

					try {
						getSupportActionBar().setTitle(files.get(pos).getName());
					} catch (Exception ex) {
					}

					// Jumps without animation. If the target file was not found, pos may still
					// hold an earlier index.
					mPager.setCurrentItem(pos, false);

				}
				loadingLayout.setVisibility(View.GONE);
				loading = false;

				// Rebuilds the menu now that loading is false, so the file actions can appear
				// again.
				supportInvalidateOptionsMenu();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reacts only when the deleted file's folder part matches that of filePath. With one file left
	 * the viewer closes. Otherwise the next page is chosen: on the last page of 5 (index 4) it is
	 * index 3, on index 1 it is index 2. That file becomes filePath and the folder is relisted.
	 */
	public void onEventMainThread(DeleteService.EventFinished finished) {
		Tools.log("EventFinished in ScreenshotsActivity");
		String viewedFolder = FilenameUtils.getPath(filePath);
		String eventFolder = FilenameUtils.getPath(finished.dest);

		if (TextUtils.equals(viewedFolder, eventFolder)) {
			if (files.size() == 1) {
				finish();
			} else {
				int index = mPager.getCurrentItem();
				if (mPager.getCurrentItem() == files.size() - 1) {
					--index;
				} else {
					++index;
				}
				IFile f = files.get(index);
				if (f.exists()) {
					filePath = f.getAbsolutePath();
					refresh(filePath);
				} else {
					finish();
				}
			}
		}
	}

	public void onEventMainThread(DeleteService.EventError error) {
		Tools.log("EventError in ScreenshotsActivity");

		showSnackbar(getString(R.string.message_deleted_fail), null, null);
	}

	/**
	 * Runs on the posting thread, as onEvent does. Cancelling delivery there keeps lower-priority
	 * subscribers from also reporting the same result.
	 */
	public void onEvent(SetWallpaperService.EventFinished finished) {
		Tools.log("EventFinished in ScreenshotsActivity");

		showSnackbar(getString(R.string.message_success), null, null);

		EventBus.getDefault().cancelEventDelivery(finished);
	}

	public void onEvent(SetWallpaperService.EventError error) {
		Tools.log("EventError in ScreenshotsActivity");

		showSnackbar(getString(R.string.message_error), null, null);

		EventBus.getDefault().cancelEventDelivery(error);
	}

	/**
	 * Starts the intent supplied by the wallpaper service, then stops the event from going to
	 * other subscribers.
	 */
	public void onEvent(SetWallpaperService.EventIntent event) {
		Tools.log("EventError in ScreenshotsActivity");

		startActivity(event.intent);

		EventBus.getDefault().cancelEventDelivery(event);
	}

	@Override
	public void onBackPressed() {
		// The same interstitial check as the home button. Otherwise back goes through the normal
		// path, which calls the overridden finish.
		if (Prefs.canShowInterstitial(this) && mInterstitialAd != null && mInterstitialAd.isLoaded() && !isFinishing()) {
			mInterstitialAd.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void showSnackbar(String message, String dest_folder, String filePath) {
		if (!isFinishing()) {
			Snackbar.make(findViewById(R.id.rootLayout), message, Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * @return current path. Can be directory or file
	 */
	@Override
	protected String getCurrentPath() {
		return filePath;
	}
}
