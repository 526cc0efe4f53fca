/*
 * Shows the storage picker, has it switch to the limit-reached dialog with a given message, and
 * checks that dialog's text and that the picker is gone from the fragment manager. Each looper
 * drain commits the pending fragment transactions before the next lookup by tag.
 */
package fc.manager.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LimitStorageReachedTest {

    @Test
    public void storagePickerGivesWayToTheLimitDialog() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        DialogSelectStorageFragment picker = DialogSelectStorageFragment.newInstance();
        picker.show(activity.getSupportFragmentManager(), "select_storage");
        shadowOf(Looper.getMainLooper()).idle();

        // The message passed here must appear unchanged in the new dialog's android.R.id.message
        // view.
        picker.showLimitReachedDialog("Two accounts at most");
        shadowOf(Looper.getMainLooper()).idle();

        DialogLimitStorageReachedFragment limit = (DialogLimitStorageReachedFragment) activity
                .getSupportFragmentManager().findFragmentByTag("limit_reached_dialog");
        TextView message = (TextView) limit.getDialog().findViewById(android.R.id.message);
        assertEquals("Two accounts at most", message.getText().toString());
        // Finding no fragment under the picker's tag shows the picker was dismissed when the limit
        // dialog opened.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("select_storage"));
    }
}
