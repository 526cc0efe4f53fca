/*
 * Asks the user to confirm unlinking a USB storage, identified by a path and a display label, and
 * on confirmation clears the tree URI stored for that path. show builds the fragment with both
 * values in its arguments and adds it under a fixed tag, committing with state loss allowed. Any
 * failure while showing is swallowed.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;

import fc.manager.R;
import fc.manager.storage.FileTools;

public class DialogUnlinkUSBFragment extends DialogFragment implements DialogInterface.OnCancelListener {
	public static final String TAG = "unlink_USB_dialog";
	
	public static void show(FragmentManager fm, String path, String label) {
		try {
			if (fm == null) {
				return;
			}
    		// A fragment already present under this tag means the dialog is showing, so repeated
    		// calls do not stack a second one.
    		if (fm.findFragmentByTag(TAG) != null) {
    			return;
    		}
    		DialogUnlinkUSBFragment f = new DialogUnlinkUSBFragment();
    		Bundle bundle = new Bundle();
    		bundle.putString("path", path);
    		bundle.putString("name", label);
    		f.setArguments(bundle);
    		FragmentTransaction ft = fm.beginTransaction();
    		ft.add(f, TAG);
    		ft.commitAllowingStateLoss();
    	} catch (Exception ignore) {
    	}
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String path = getArguments().getString("path");
		String label = getArguments().getString("name");

		// The label is HTML-escaped before being wrapped in bold tags, so characters such as < or
		// & in a device name show literally; a null label becomes the text "null" through the
		// string concatenation.
		CharSequence text = Html.fromHtml(getString(R.string.message_unlink_USB, "<b>" + 
				TextUtils.htmlEncode("" + label) + "</b>"));

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).
                setTitle(R.string.dialog_unlink_USB).setMessage(text).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
        				// Passing null as the URI removes the tree URI stored for this path.
        				FileTools.setTreeUri(path, null, getActivity());
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // No leaves the stored URI unchanged and only closes the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        return dialog;
    }
	
}
