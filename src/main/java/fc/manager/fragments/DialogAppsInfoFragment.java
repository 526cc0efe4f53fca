/*
 * Shows a dialog titled with the apps string, giving the app count passed to `newInstance` and a
 * single OK button. The count is stored in the arguments, so it survives the fragment being
 * recreated.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fc.manager.R;

public class DialogAppsInfoFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public static final String TAG = "apps_info_dialog";

    public static DialogAppsInfoFragment newInstance(final int num_apps) {
        DialogAppsInfoFragment dd = new DialogAppsInfoFragment();
        Bundle b = new Bundle();
        b.putInt("num_apps", num_apps);
        dd.setArguments(b);
        return dd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to 0 when the argument is missing.
        final int num_apps = getArguments().getInt("num_apps", 0);
        View dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_apps_info, null);
        TextView path = dialogInfo.findViewById(R.id.apps_info_number_textview);
        // The count is turned into a string first. `setText(int)` would treat the number as a
        // resource id.
        path.setText("" + num_apps);
        AlertDialog result = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.apps)
                .setView(dialogInfo)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Sets the same view again after `create()`, this time with zero spacing on all four
        // sides.
        result.setView(dialogInfo, 0, 0, 0, 0);
        return result;
    }
}
