/*
 * Asks the user to pick the SD card through the system document-tree picker. show adds at most one
 * instance per fragment manager. OK starts ACTION_OPEN_DOCUMENT_TREE from the host activity with
 * request code 10069, so the chosen tree is delivered to that activity's onActivityResult.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import fc.manager.R;

public class DialogGrantSDCardPermission extends DialogFragment implements android.content.DialogInterface.OnCancelListener {
	
	public static final String TAG = "grant_SD_card_permission_dialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_select_sd_card)
				.setView(R.layout.dialog_ask_write_permission)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									// Started from the activity rather than the fragment, so the
									// result carries this exact request code to the activity. A
									// failure, such as no app handling the action, is only
									// printed.
									getActivity().startActivityForResult(intent, 10069);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}).create();
	}
	
	/**
	 * The tag lookup prevents a second copy while one is already added. commitAllowingStateLoss
	 * lets this run after state was saved, and any exception, including a null manager path, is
	 * ignored.
	 */
	public static void show(FragmentManager fm) {
		try {
			if (fm != null && fm
					.findFragmentByTag(TAG) == null) {
				DialogGrantSDCardPermission grantSDCard = new DialogGrantSDCardPermission();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(grantSDCard, TAG);
				ft.commitAllowingStateLoss();
			}
		} catch (Exception e) {

		}
	}
}
