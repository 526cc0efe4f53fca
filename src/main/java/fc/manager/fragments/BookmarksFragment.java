/*
 * Shows the user's bookmarks in a list and keeps that list current. LoadBookmarksTask reads the
 * bookmarks in the background and copies them into the shared `bookmarks` list, which the adapter
 * displays. A reload happens when the activity is created and on every EventRefresh. The static
 * `requestUpdate` debounces reload requests through `handler`, which then posts EventRefresh. Each
 * EventRefresh also starts BookmarkUpdateService, and that service's EventFinished makes the
 * adapter redraw. Taps either open the storage picker, turn off the audio entry, or open
 * MainActivity at the bookmark's path. Long presses offer delete, USB unlink or a failure toast.
 */
package fc.manager.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.activities.AbstractFragmentActivity;
import fc.manager.adapters.Bookmark;
import fc.manager.adapters.BookmarksAdapter;
import fc.manager.services.BookmarkUpdateService;
import fc.manager.storage.AmazonFile;
import fc.manager.storage.BoxFile;
import fc.manager.storage.ContentFile;
import fc.manager.storage.DriveFile;
import fc.manager.storage.DropboxFile;
import fc.manager.storage.FacebookFile;
import fc.manager.storage.FileTools;
import fc.manager.storage.OneDriveFile;
import fc.manager.utils.Prefs;
import fc.manager.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * BookmarkFragment to manage the displaying of the bookmarks
 */
public class BookmarksFragment extends ListFragment implements AdapterView.OnItemLongClickListener {

    // intent extra key marking that an activity was started from the bookmarks
    public static final String EXTRA_FROM_BOOKMARKS_FRAGMENT = "fc.manager.activities.EXTRA_FROM_BOOKMARKS_FRAGMENT";
    // private handler to update the bookmark
    private static Handler handler = new Handler() {
        // Ignores the message contents and always posts one EventRefresh. Because `requestUpdate`
        // clears pending messages before sending, a burst of requests turns into a single event.
        @Override
        public void handleMessage(android.os.Message msg) {
            EventBus.getDefault().post(new EventRefresh());

        }


    };
    private LinearLayout loadingLayout;
    private ListView listView;
    // adapter of the list view to manage the displaying of the bookmarks
    private BookmarksAdapter mBookmarkAdapter;
    private ChangeScreenReceiver changeScreenReceiver;

    /**
     * The same list instance is handed to the adapter. LoadBookmarksTask replaces its contents in
     * place rather than assigning a new list, so the adapter keeps seeing the current data.
     */
    protected ArrayList<Bookmark> bookmarks = new ArrayList<>();

    /**
     * Set in `onPreExecute`, then cleared in `onPostExecute` or when `execute` throws. While it is
     * true, `refresh` starts no new task.
     */
    volatile boolean loading = false;

    /**
     * Implemented method from the Fragment super class to inflate the view of the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mRootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        loadingLayout = mRootView.findViewById(R.id.layoutLoading);
        listView = mRootView.findViewById(android.R.id.list);
        // The adapter wraps `bookmarks` itself, so changes show up only after a
        // `notifyDataSetChanged` call.
        mBookmarkAdapter = new BookmarksAdapter(getActivity(), bookmarks);
        listView.setAdapter(mBookmarkAdapter);
        listView.setOnItemLongClickListener(this);

        return mRootView;
    }

    /**
     * Implemented method from the Fragment super class to register with the EventBus
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from `onCreate` to `onDestroy`, which is longer than the view's life.
        // For that reason the event handlers below check `listView` and `mBookmarkAdapter` for
        // null.
        EventBus.getDefault().register(this);
    }

    /**
     * Implemented method from the Fragment super class to unregister from the EventBus
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Implemented method from the Fragment super class to refresh the view
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits until the activity exists, because `doInBackground` takes its
        // context from `getActivity()`.
        refresh();
    }

    /**
     * Method to refresh the bookmarks. It starts LoadBookmarkTask to update the adapter
     */
    public void refresh() {
        if (!loading) {
            try {
                // If the executor rejects the task, this refresh is skipped. onPreExecute has
                // already set loading, so it is reset for the next refresh.
                new LoadBookmarksTask().execute();
            } catch (RejectedExecutionException | NoClassDefFoundError e) {
                loading = false;
            }
        }
    }

    /**
     * Implemented method from the Fragment super class to open a bookmark
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
            // Any exception anywhere in this handler is caught below and dropped, so a failed tap
            // does nothing visible.
            Bookmark b = (Bookmark) l.getAdapter().getItem(position);
            if (b.isAddStorage()) {
                // Clears the preference flag for the add-storage entry, opens the storage picker,
                // and then redraws the list at the `notifyDataSetChanged` below.
                Prefs.setShowAddCloud(false, getActivity());
                DialogSelectStorageFragment dd = DialogSelectStorageFragment.newInstance();
                // The dialog is added only while the activity is not finishing.
                // `commitAllowingStateLoss` lets the transaction go through even after the
                // activity's state has been saved.
                if (!getActivity().isFinishing()) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(dd, DialogSelectStorageFragment.TAG)
                            .commitAllowingStateLoss();
                }
                if (getActivity() instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) getActivity()).trackEvent("OpenDialogSelectStorage", null);
                }
                mBookmarkAdapter.notifyDataSetChanged();
            } else if (b.isAudioPlayer()) {
                Prefs.setShowAudio(false, getActivity());
                mBookmarkAdapter.notifyDataSetChanged();
            } else {
                Intent i = new Intent(getActivity(), MainActivity.class);
                i.putExtra("file.manager.activities.EXTRA_PATH", b.getPath());
                i.putExtra(EXTRA_FROM_BOOKMARKS_FRAGMENT, true);
                // With SINGLE_TOP, a MainActivity already at the top of the task receives this
                // intent instead of a new instance being created.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                if (getActivity() instanceof AbstractFragmentActivity) {
                    // The first matching test picks the tracking label. For example, a path
                    // starting with `DriveFile.PROTOCOL` gives "DriveFolder". A path matching none
                    // of the prefixes gives "SDCardFolder" or "LocalFolder", depending on
                    // `isSDCard()`.
                    if (b.getPath().startsWith(ContentFile.PROTOCOL_USB)) {
                        ((AbstractFragmentActivity) getActivity()).trackEvent("BookmarkClick", "USBFolder");
                    } else if (b.getPath().startsWith(FacebookFile.PROTOCOL)) {
                        ((AbstractFragmentActivity) getActivity()).trackEvent("BookmarkClick", "FacebookFolder");
                    } else if (b.getPath().startsWith(DriveFile.PROTOCOL)) {
                        ((AbstractFragmentActivity) getActivity()).trackEvent("BookmarkClick", "DriveFolder");
                    } else if (b.getPath().startsWith(DropboxFile.PROTOCOL)) {
                        ((AbstractFragmentActivity) getActivity()).trackEvent("BookmarkClick", "DropboxFolder");
                    } else if (b.getPath().startsWith(AmazonFile.PROTOCOL)) {
                        ((AbstractFragmentActivity) getActivity()).trackEvent("BookmarkClick", "AmazonFolder");
                    } else if (b.getPath().startsWith(BoxFile.PROTOCOL)) {
                        ((AbstractFragmentActivity) getActivity()).trackEvent("BookmarkClick", "BoxFolder");
                    } else if (b.getPath().startsWith(OneDriveFile.PROTOCOL)) {
                        ((AbstractFragmentActivity) getActivity()).trackEvent("BookmarkClick", "OneDriveFolder");
                    } else if (Tools.APPS_PATH.equals(b.getPath())) {
                        ((AbstractFragmentActivity) getActivity()).trackEvent("BookmarkClick", "Apps");
                    } else if (b.isSDCard()) {
                        ((AbstractFragmentActivity) getActivity()).trackEvent("BookmarkClick", "SDCardFolder");
                    } else {
                        ((AbstractFragmentActivity) getActivity()).trackEvent("BookmarkClick", "LocalFolder");
                    }
                }
            }
        }
        catch (Exception e) {
            // fail
        }


    }

    /**
     * Method called to handle the request to update the bookmarks.
     * It takes a context as a parameter.
     */
    public static void requestUpdate(final Context context) {
        Tools.log("Requesting bookmarks update...");
        // Debounce step. Pending messages are removed, then one message is queued for 200 ms
        // later. Three calls 50 ms apart therefore produce one EventRefresh, 200 ms after the last
        // call.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(0, 200);
    }

    /**
     * Implemented method from the OnItemLongClickListener interface that allows the user
     * to delete items when long pressing the item
     * @return boolean
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        Bookmark b = (Bookmark) parent.getAdapter().getItem(position);
        // A deletable bookmark gets a confirmation dialog that is given its path and name.
        if (b.canDelete()) {
            DialogDeleteBookmarkFragment dd = DialogDeleteBookmarkFragment.newInstance(b.getPath(), b.getName());
            if (!getActivity().isFinishing()) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(dd, DialogDeleteBookmarkFragment.TAG)
                        .commitAllowingStateLoss();
            }
        } else if (b.getPath().startsWith("usb:") && !TextUtils.isEmpty(FileTools.getTreeUri(b.getPath(), getActivity()))) {
            DialogUnlinkUSBFragment.show(getActivity().getSupportFragmentManager(), b.getPath(), b.getSubtitle(getActivity()));
        } else if (b.getIconResource() != -1) {
            Toast.makeText(getActivity(), R.string.message_deleted_fail, Toast.LENGTH_SHORT).show();
        }
        // Always returns true, so the long press is consumed in every case.
        return true;
    }


    /**
     * Reloads the bookmarks and starts the bookmark update service
     * @param refresh
     */
    public void onEventMainThread(EventRefresh refresh) {
        Tools.log("EventRefresh in BookmarksFragment");
        // The list reload is skipped while the fragment has no view, has no activity, or is being
        // removed.
        if (!isRemoving() && listView != null && getActivity() != null) {
            refresh();
        }
        // The update service is started on every EventRefresh, including when the list reload
        // above was skipped.
        Intent updateBookmarks = new Intent(getActivity(), BookmarkUpdateService.class);
        getActivity().startService(updateBookmarks);
    }

    /**
     * Event when a bookmark update is finished
     * @param finished event
     */
    public void onEventMainThread(BookmarkUpdateService.EventFinished finished) {
        Tools.log("EventFinished in BookmarksFragment");
        // The adapter is null until `onCreateView` has run.
        if (mBookmarkAdapter != null) {
            mBookmarkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the installed apps bookmark
     */
    private void changeScreen(){
        // Opens MainActivity for each bookmark whose path equals `Tools.APPS_PATH`, and logs an
        // "Apps" click for it. The loop does not stop at the first match.
        for(Bookmark b : bookmarks) {
            if (Tools.APPS_PATH.equals(b.getPath())) {
                Intent i = new Intent(getActivity(), MainActivity.class);
                i.putExtra("file.manager.activities.EXTRA_PATH", b.getPath());
                i.putExtra(EXTRA_FROM_BOOKMARKS_FRAGMENT, true);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                ((AbstractFragmentActivity)getActivity()).trackEvent("BookmarkClick", "Apps");
            }
        }
    }

    /**
     * Empty marker event. `handler` posts it, and `onEventMainThread(EventRefresh)` receives it.
     */
    public static class EventRefresh {
    }

    /**
     * The BroadcastReceiver that listens for the "Change Screen" action
     */
    class ChangeScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on intents whose action is exactly "Change Screen".
            if (intent.getAction().equals("Change Screen")) {
                //call method to change current screen
                changeScreen();
            }
        }
    }

    public class LoadBookmarksTask extends AsyncTask<Void, Void, List<Bookmark>> {

        @Override
        protected void onPreExecute() {
            // `loading` is set first so the flag is raised even if `loadingLayout` is still null
            // and the visibility call throws.
            try {
                loading = true;
                loadingLayout.setVisibility(LinearLayout.VISIBLE);
            }
            catch (Exception e) {
                // fail
            }
        }

        @Override
        protected List<Bookmark> doInBackground(Void... args) {
            List<Bookmark> bookmarks = null;
            try {
                // Uses the application context and passes `true`. Any exception is printed and
                // turns into a null result.
                bookmarks = Bookmark.getBookmarks(getActivity().getApplicationContext(), true);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return bookmarks;
        }

        @Override
        protected void onPostExecute(final List<Bookmark> loaded) {
            try {
                // A null result leaves the previous bookmarks in place, but the list is still
                // redrawn and the spinner hidden.
                if (loaded != null) {
                    bookmarks.clear();
                    bookmarks.addAll(loaded);
                }

                mBookmarkAdapter.notifyDataSetChanged();
                loadingLayout.setVisibility(LinearLayout.GONE);
            }
            catch (Exception e) {
                // fail
            }
            // Cleared outside the try, so a failed UI update cannot leave `loading` stuck and
            // block every later refresh.
            loading = false;
        }
    }
}
