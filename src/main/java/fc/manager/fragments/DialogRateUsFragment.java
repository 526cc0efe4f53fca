/*
 * Asks the user to rate the app and records each answer as a "Rating" event. The positive button
 * opens the store listing, "Later" resets the opened-times preference to 0, the negative button
 * only records, and a cancel is recorded in onCancel.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import fc.manager.R;
import fc.manager.activities.AbstractFragmentActivity;
import fc.manager.utils.Tools;

public class DialogRateUsFragment extends DialogFragment {

	public static final String TAG = "rate_us_dialog";

	public DialogRateUsFragment() {

	}

	public static DialogRateUsFragment newInstance() {
		DialogRateUsFragment frag = new DialogRateUsFragment();
		return frag;
	}

	/**
	 * Forwards only when the host is an AbstractFragmentActivity; any exception is swallowed, so a
	 * tracking failure cannot break a button handler.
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
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_rate_title).setMessage(R.string.dialog_rate_message).setPositiveButton(R.string.button_rate_now, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The thank-you toast shares the try with openMarket, so it shows only when
					// opening the store did not throw; the event below is tracked either way.
					Tools.openMarket("fc.manager", getActivity());
					Toast.makeText(getActivity(), R.string.message_thank_you, Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {

				}
				trackEvent("Rating", "Positive");
			}
		}).setNeutralButton(R.string.button_later, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					SharedPreferences mDefaultPrefs = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					// Writes 0 under this key; commit() finishes the write on the calling thread
					// before returning, and any failure is swallowed before the event is tracked.
					mDefaultPrefs.edit().putInt("file.manager.android.PREF_OPENED_TIMES", 0).commit();
				} catch (Exception ex) {

				}
				trackEvent("Rating", "Later");
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				trackEvent("Rating", "No");
			}
		}).create();
	}

	/**
	 * The fragment sets itself as the dialog's cancel listener, so cancel is tracked here.
	 */
	@Override
	public void onCancel(DialogInterface d) {
		super.onCancel(d);
		trackEvent("Rating", "Cancel");
	}
}
