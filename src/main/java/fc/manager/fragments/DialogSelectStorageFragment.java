/*
 * Shows a list of cloud storage providers in a plain Dialog and, when a row is tapped, asks
 * MainActivity to start adding that kind of account, then closes. Rows are bound by position, with
 * positions 0 to 4 each tied to one provider's icon, title and add-account method; the string
 * array only decides how many rows there are. A second array is chosen when a Facebook bookmark
 * already exists. Taps and limit dialogs are recorded as events through the host activity.
 */
package fc.manager.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.activities.AbstractFragmentActivity;
import fc.manager.adapters.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class DialogSelectStorageFragment extends DialogFragment implements DialogInterface.OnCancelListener {

	public static final String TAG = "storage_dialog";

	private Dialog dialog;

	public DialogSelectStorageFragment() {

	}

	public static DialogSelectStorageFragment newInstance() {
		DialogSelectStorageFragment frag = new DialogSelectStorageFragment();
		return frag;
	}

	/**
	 * Forwards only when the host is an AbstractFragmentActivity; exceptions are swallowed so
	 * tracking cannot interrupt a tap.
	 */
	private void trackEvent(String event_name, String value) {
		try {
			if (getActivity() != null) {
				if (getActivity() instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity) getActivity()).trackEvent(event_name, value);
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.dialog_add_store, null);
		dialog = new Dialog(getActivity());
		dialog.setContentView(view);
		// Tapping outside the dialog closes it as a cancel.
		dialog.setCanceledOnTouchOutside(true);
		// A transparent window background leaves only the layout's own drawing visible, and the
		// window is sized to its content.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ListView listView = dialog.findViewById(R.id.listView);
		ImageView btnClose = dialog.findViewById(R.id.btn_close);

		String[] menuStr = getResources().getStringArray(R.array.cloud_storage);
		List<Bookmark> fbBookmarksStorages = Bookmark.getFacebookBookmarks(Bookmark.getCloudBookmarks(getActivity()));
		// A non-empty list of Facebook bookmarks picks the alternative array; since rows are bound
		// by position, a shorter array drops rows from the end of the 0 to 4 mapping.
		if (fbBookmarksStorages.size() > 0) {
			menuStr = getResources().getStringArray(R.array.cloud_storage_no_facebook);
		}

		final List<String> list = new ArrayList<String>();
		for (int i = 0; i < menuStr.length; i++) {
			list.add(menuStr[i]);
		}
		final StoreAdapter adapter = new StoreAdapter(getActivity(), list);
		listView.setAdapter(adapter);

		// enable button close
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// close dialog
				dismissAllowingStateLoss();
			}
		});

		return dialog;
	}

	/**
	 * Each row's icon, title and action come from its position; the strings passed in only set the
	 * row count and are not drawn by getView.
	 */
	private class StoreAdapter extends ArrayAdapter<String> {
		private Context context;
		private List<String> lists;

		public StoreAdapter(Context context, List<String> lists) {
			super(context, R.layout.item_add_store, lists);
			this.lists = lists;
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// For positions 0 to 4 every call resets the icon, the title and the click listener,
			// so a recycled row shows its current position and not the one it was built for.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// reuse views
			if (convertView == null) {
				// inflate the layout
				convertView = inflater.inflate(R.layout.item_add_store, null);
			}
			ImageView img = convertView.findViewById(R.id.icon_store);
			TextView txtName_store = convertView.findViewById(R.id.txt_name_store);
			LinearLayout btnClick = convertView.findViewById(R.id.btn_click);
			if (position == 0) {
				// google drive
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_google_drive));
				txtName_store.setText(R.string.storage_drive);

			} else if (position == 1) {
				// dropbox
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_dropbox_drive));
				txtName_store.setText(R.string.storage_dropbox);

			} else if (position == 2) {
				// one drive
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_one_drive));
				txtName_store.setText(R.string.storage_onedrive);
			} else if (position == 3) {
				// box drive
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_box_drive));
				txtName_store.setText(R.string.storage_box);
			} else if (position == 4) {
				// face book
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_face_book));
				txtName_store.setText(R.string.storage_facebook);
			}

			// The listener captures this call's position; setting it anew on each bind keeps a
			// recycled row tied to its new position.
			btnClick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tracked before the action, so it is recorded even when adding the account
					// fails.
					trackEvent("StorageSelected", null);
					try {
						Bookmark.getCloudBookmarks(getActivity());
						// Each start method is called only when the host is MainActivity; with
						// another host a tap only tracks and closes, and any exception, including
						// one from getCloudBookmarks above, shows the cannot-add-storage toast.
						if (position == 0) {
							// create drive
							if (getActivity() instanceof MainActivity) {
								((MainActivity) getActivity()).startAddingDriveAccount();
							}
						} else if (position == 1) {
							// create dropbox
							if (getActivity() instanceof MainActivity) {
								((MainActivity) getActivity()).startAddingDropboxAccount();
							}
						} else if (position == 2) {
							// create onedrive

							if (getActivity() instanceof MainActivity) {
								((MainActivity) getActivity()).startAddingOneDriveAccount();
							}
						} else if (position == 3) {
							// box drive
							if (getActivity() instanceof MainActivity) {
								((MainActivity) getActivity()).startAddingBoxDriveAccount();
							}
						} else if (position == 4) {
							// face book
							if (getActivity() instanceof MainActivity) {
								((MainActivity) getActivity()).startAddingFacebookAccount();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), R.string.message_cannot_add_storage, Toast.LENGTH_SHORT).show();
					}
					// dismiss Dialog
					dismissAllowingStateLoss();

				}
			});
			return convertView;
		}

	}

	/**
	 * The fragment must be attached, since getActivity() supplies the fragment manager; the limit
	 * dialog is shown under "limit_reached_dialog" before this dialog is dismissed.
	 */
	public void showLimitReachedDialog(String alert) {
		trackEvent("ShowStorageLimitReached", null);
		DialogLimitStorageReachedFragment dialogLimitStorage = DialogLimitStorageReachedFragment.newInstance(alert);
		dialogLimitStorage.show(getActivity().getSupportFragmentManager(), "limit_reached_dialog");
		dismissAllowingStateLoss();
	}

}
