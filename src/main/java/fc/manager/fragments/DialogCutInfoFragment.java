package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fc.manager.R;

/**
 * Shown once, after the first cut: the items are marked and are moved when pasted.
 */
public class DialogCutInfoFragment extends DialogFragment {

	public static DialogCutInfoFragment newInstance() {
		return new DialogCutInfoFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_cut_info_title)
				.setMessage(R.string.dialog_cut_info_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
