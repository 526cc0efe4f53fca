package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fc.manager.R;

/**
 * Tells the user that no more storage accounts can be added; the text comes from the caller.
 */
public class DialogLimitStorageReachedFragment extends DialogFragment {

	public static DialogLimitStorageReachedFragment newInstance(String alert) {
		DialogLimitStorageReachedFragment dd = new DialogLimitStorageReachedFragment();
		Bundle b = new Bundle();
		b.putString("alert", alert);
		dd.setArguments(b);
		return dd;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_limit_storage_title)
				.setMessage(getArguments().getString("alert"))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
