/*
 * Asks the user to pick a USB drive through the system document-tree picker. show adds at most one
 * instance per fragment manager. OK starts ACTION_OPEN_DOCUMENT_TREE from the host activity with
 * request code 10090, which lets that activity tell this result apart from other picks.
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

public class DialogGrantUSBPermission extends DialogFragment{
	
	public static final String TAG = "grant_USB_permission_dialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_select_USB_drive)
				.setView(R.layout.dialog_ask_usb_write_permission)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									// Launched through the activity, so onActivityResult there
									// receives request code 10090; a failure such as no handling
									// app is only printed.
									getActivity().startActivityForResult(intent, 10090);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}).create();
	}
	
	/**
	 * Adds the dialog only when none with this tag exists, and allows state loss so a late call
	 * does not throw; any exception is ignored.
	 */
	public static void show(FragmentManager fm) {
		try {
			if (fm != null && fm
					.findFragmentByTag(TAG) == null) {
				DialogGrantUSBPermission grantUSBDrive = new DialogGrantUSBPermission();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(grantUSBDrive, TAG);
				ft.commitAllowingStateLoss();
			}
		} catch (Exception e) {

		}
	}
}
