/*
 * Plays audio through the single MediaPlayer held in MainActivity.mediaPlayer, working from a
 * static list of tracks and the index of the current one. onNewIntent passes the chosen file to
 * loadTracks, which builds the folder's track list, and then calls play. play resets and prepares
 * the player and starts it, records the path in MainActivity.pathCannotDelete, and refreshes the
 * foreground notification. It also registers the Controls receiver once for each application
 * context. When a track finishes, the completion listener replays it or calls step. While the
 * screen is resumed, a Handler calls update every 500 ms to sync the title, pager, button, times
 * and seek bar.
 */
package fc.manager.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.adapters.AudioPageAdapter;
import fc.manager.fragments.DialogRenameFragment;
import fc.manager.services.NotificationService;
import fc.manager.storage.FileComparatorFactory;
import fc.manager.storage.IFile;
import fc.manager.utils.Constants;
import fc.manager.utils.Prefs;
import fc.manager.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Player screen for MainActivity.mediaPlayer: the track of EXTRA_FILE among its folder's tracks,
 * with album art, play/pause, previous/next, a seek bar and repeat/shuffle. The track list and the
 * receiver of the notification's buttons are static, so playback goes on while this screen is closed.
 */
public class AudioActivity extends AppCompatActivity {
	public static final String EXTRA_FILE = "fc.manager.activities.AudioActivity.EXTRA_FILE";
	/**
	 * Shared by the screen, the completion listener and Controls; loadTracks and play rewrite both
	 * tracks and current, and current is always used as an index into tracks.
	 */
	static final ArrayList<IFile> tracks = new ArrayList<IFile>();
	static int current;
	/**
	 * Application context that Controls was registered on; play compares it by reference, so the
	 * receiver is registered only the first time play runs for that context.
	 */
	private static Context registeredOn;

	private final Utils utils = new Utils();
	private final Handler handler = new Handler();
	private RecyclerView pages;
	private AudioPageAdapter adapter;
	private TextView name, time, total;
	private ImageButton play;
	private SeekBar seek;
	/**
	 * Track whose name and page are on screen; update compares it by reference, so the text and
	 * pager are redone only when tracks.get(current) is a different object, for example after
	 * loadTracks has rebuilt the list.
	 */
	private IFile shown;

	/**
	 * Reposts itself every 500 ms; onResume starts it and onPause removes it, so the timer runs
	 * only while the screen is visible.
	 */
	private final Runnable updater = new Runnable() {
		@Override
		public void run() {
			update();
			handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);
		name = findViewById(R.id.audio_name);
		time = findViewById(R.id.audio_time);
		total = findViewById(R.id.audio_total);
		play = findViewById(R.id.audio_play);
		seek = findViewById(R.id.audio_seek);
		pages = findViewById(R.id.audio_pages);
		pages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		new PagerSnapHelper().attachToRecyclerView(pages);
		adapter = new AudioPageAdapter(this, pages, tracks, findViewById(R.id.audio_root));
		pages.setAdapter(adapter);
		// Swiping the album art to another page plays that track.
		pages.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView rv, int state) {
				// Gives NO_POSITION while no page is fully shown, for example midway between two
				// pages.
				int p = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				// The check against current keeps the page that is already playing from restarting
				// when scrolling settles on it.
				if (state == RecyclerView.SCROLL_STATE_IDLE && p != RecyclerView.NO_POSITION && p != current) {
					play(AudioActivity.this, p);
				}
			}
		});
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				MediaPlayer mp = MainActivity.mediaPlayer;
				if (mp != null) {
					// Runs only when the thumb is released, so dragging does not seek on every
					// step; the bar's progress is turned back into milliseconds of the current
					// duration.
					mp.seekTo(utils.progressToTimer(seekBar.getProgress(), mp.getDuration()));
				}
			}
		});
		CheckBox repeat = findViewById(R.id.audio_repeat);
		repeat.setChecked(Prefs.isRepeat(this));
		repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean checked) {
				Prefs.setRepeat(checked, AudioActivity.this);
			}
		});
		CheckBox shuffle = findViewById(R.id.audio_shuffle);
		shuffle.setChecked(Prefs.isShuffle(this));
		shuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean checked) {
				Prefs.setShuffle(checked, AudioActivity.this);
			}
		});
		// The first launch goes through the same path as later intents.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Null when the screen is opened without a file; the tracks already loaded are then kept.
		IFile file = (IFile) intent.getSerializableExtra(EXTRA_FILE);
		// The loaded track goes on where it is (a tap on the notification); another file starts anew.
		if (file != null && (MainActivity.mediaPlayer == null
				|| !file.getAbsolutePath().equals(MainActivity.pathCannotDelete))) {
			loadTracks(this, file);
			play(this, current);
		}
		// With no file and nothing loaded there is nothing to show, so the screen closes before
		// update runs.
		if (tracks.isEmpty()) {
			finish();
			return;
		}
		update();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// post rather than postDelayed, so the views are filled straight away.
		handler.post(updater);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(updater);
		super.onPause();
	}

	public void onPlay(View v) {
		// Without a player the button does nothing.
		MediaPlayer mp = MainActivity.mediaPlayer;
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.pause();
			} else {
				mp.start();
			}
			// The notification is built again so its button shows the new state.
			showNotification(this, tracks.get(current));
			update();
		}
	}

	public void onNext(View v) {
		// step wraps around the list or picks a random track; the update call refreshes the screen
		// at once instead of at the next timer tick.
		step(this, 1);
		update();
	}

	public void onPrev(View v) {
		step(this, -1);
		update();
	}

	/**
	 * Returns early when there is no player or no track, so the index into tracks is always valid
	 * below.
	 */
	private void update() {
		MediaPlayer mp = MainActivity.mediaPlayer;
		if (mp == null || tracks.isEmpty()) {
			return;
		}
		IFile f = tracks.get(current);
		if (f != shown) {
			shown = f;
			name.setText(f.getName());
			// The whole adapter is refreshed because loadTracks may have replaced every entry in
			// the list.
			adapter.notifyDataSetChanged();
			pages.scrollToPosition(current);
		}
		play.setImageResource(mp.isPlaying() ? R.drawable.button_pause : R.drawable.button_play);
		int position = mp.getCurrentPosition(), duration = mp.getDuration();
		time.setText(utils.milliSecondsToTimer(position));
		total.setText(utils.milliSecondsToTimer(duration));
		// Seek bar progress is derived from position and duration, the inverse of what
		// onStopTrackingTouch uses.
		seek.setProgress(utils.getProgressPercentage(position, duration));
	}

	/**
	 * The audio files of file's folder in list order; the file alone when the folder gives none.
	 */
	static void loadTracks(Context c, IFile file) {
		// current is reset before the scan, so a file not found in the listing leaves it at 0 for
		// the check at the end.
		tracks.clear();
		current = 0;
		// A null folder or a null listing leaves tracks empty, which the fallback below handles.
		IFile folder = IFile.getFile(file.getParent(c));
		IFile[] list = folder != null ? folder.getFiles(c) : null;
		if (list != null) {
			// Uses the same comparator as the folder's list, so next and previous follow the order
			// the user sees.
			Arrays.sort(list, FileComparatorFactory.getFileComparator(c, folder.getAbsolutePath()));
			for (IFile f : list) {
				// A MIME type such as "audio/mpeg" matches; folders and files without a MIME type
				// are skipped.
				if (f.isFile() && f.getMime() != null && f.getMime().contains("audio")) {
					if (f.getAbsolutePath().equals(file.getAbsolutePath())) {
						// The index is taken before the add, so if the file is the third audio
						// track, current becomes 2.
						current = tracks.size();
					}
					tracks.add(f);
				}
			}
		}
		// Fallback for a file missing from the listing or not typed as audio: the list holds only
		// that file, at index 0.
		if (tracks.isEmpty() || !tracks.get(current).getAbsolutePath().equals(file.getAbsolutePath())) {
			tracks.clear();
			tracks.add(file);
			current = 0;
		}
	}

	static void play(Context c, int index) {
		// The application context is used by the listener and the receiver, so neither keeps this
		// screen alive.
		final Context app = c.getApplicationContext();
		// current is set before the player is prepared, so after a failure it points at the failed
		// track.
		current = index;
		IFile f = tracks.get(index);
		try {
			// The player is created once and shared; the completion listener is attached only here
			// and reads current when each track ends.
			if (MainActivity.mediaPlayer == null) {
				MainActivity.mediaPlayer = new MediaPlayer();
				MainActivity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (Prefs.isRepeat(app)) {
							play(app, current);
						} else {
							step(app, 1);
						}
					}
				});
			}
			MediaPlayer mp = MainActivity.mediaPlayer;
			// reset puts the player back to idle so that setDataSource is accepted after an
			// earlier track; prepare runs synchronously on the calling thread.
			mp.reset();
			mp.setDataSource(c, f.getUri());
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(c, R.string.message_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// onNewIntent compares this path to tell a reopen of the loaded track from a new file.
		MainActivity.pathCannotDelete = f.getAbsolutePath();
		showNotification(c, f);
		// The filter covers notification buttons, the main action and renames; Controls handles
		// all of them.
		if (registeredOn != app) {
			IntentFilter filter = new IntentFilter(Constants.ACTION.NEXT_ACTION);
			filter.addAction(Constants.ACTION.PREV_ACTION);
			filter.addAction(Constants.ACTION.MAIN_ACTION);
			filter.addAction(DialogRenameFragment.RENAME_FILE);
			app.registerReceiver(new Controls(), filter);
			registeredOn = app;
		}
	}

	static void step(Context c, int step) {
		int n = tracks.size();
		if (n > 0) {
			// Wraps around both ends: with 5 tracks, current 0 and step -1 gives (0-1+5)%5 = 4,
			// and current 4 with step 1 gives 0. Shuffle can pick the same track again. An empty
			// list does nothing.
			play(c, Prefs.isShuffle(c) ? new Random().nextInt(n) : (current + step + n) % n);
		}
	}

	static void showNotification(Context c, IFile f) {
		// The file travels as a Serializable extra keyed by the same action string that the intent
		// carries.
		Intent i = new Intent(c, NotificationService.class);
		i.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
		i.putExtra(Constants.ACTION.STARTFOREGROUND_ACTION, (Serializable) f);
		c.startService(i);
	}

	/**
	 * Next/previous from the notification; a rename (the renamed audio file, or nothing for other
	 * files) or a cut re-reads the loaded track's folder, and a renamed loaded track keeps its place.
	 */
	static class Controls extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Runs on the context the receiver was registered on, which is the application context
			// from play.
			String action = intent.getAction();
			if (Constants.ACTION.NEXT_ACTION.equals(action)) {
				step(c, 1);
			} else if (Constants.ACTION.PREV_ACTION.equals(action)) {
				step(c, -1);
			} else if (MainActivity.pathCannotDelete != null) {
				IFile loaded = IFile.getFile(MainActivity.pathCannotDelete);
				IFile renamed = (IFile) intent.getSerializableExtra(DialogRenameFragment.RENAME_FILE);
				// A loaded track that no longer exists at its path, together with a renamed file
				// in the same folder, is taken to be that track under its new name.
				if (renamed != null && !loaded.exists()
						&& renamed.getParent(c).equals(loaded.getParent(c))) {
					loaded = renamed;
					MainActivity.pathCannotDelete = renamed.getAbsolutePath();
					showNotification(c, renamed);
				}
				// The list is rebuilt from the folder so that the order and names match it again.
				loadTracks(c, loaded);
			}
		}
	}
}
