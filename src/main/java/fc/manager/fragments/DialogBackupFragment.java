/*
 * Asks the user to confirm backing up the apps passed to `newInstance`. On OK it clears the action
 * mode of the target InstalledAppsFragment, if that fragment is still added, and then starts
 * `Tools.backupApps` with the same list.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fc.manager.R;
import fc.manager.utils.Tools;

import java.util.ArrayList;

public class DialogBackupFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public static final String TAG = "backup_apps_dialog";

    static DialogBackupFragment newInstance(final InstalledAppsFragment target, final ArrayList<ApplicationInfo> apps) {
        DialogBackupFragment dd = new DialogBackupFragment();
        // The target fragment is kept so the OK handler can reach back to InstalledAppsFragment.
        dd.setTargetFragment(target, 0);
        Bundle b = new Bundle();
        b.putParcelableArrayList("apps", apps);
        dd.setArguments(b);
        return dd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<ApplicationInfo> apps = getArguments().getParcelableArrayList("apps");
        String message;
        // Exactly one app uses the singular message. Any other size uses the plural message with
        // the count, so 3 apps gives "3" as its argument.
        if (apps.size() == 1) {
            message = getString(R.string.message_backup_app);
        } else {
            message = getString(R.string.message_backup_apps, "" + apps.size());
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The action mode is reset only when the target still exists, is added and
                        // has the expected type. The backup starts in every case.
                        if (getTargetFragment() != null && getTargetFragment().isAdded() && getTargetFragment() instanceof InstalledAppsFragment) {
                            ((InstalledAppsFragment) getTargetFragment()).resetActionMode();
                        }
                        Tools.backupApps(getActivity(), apps);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel
                    }
                })
                .create();
    }
}
