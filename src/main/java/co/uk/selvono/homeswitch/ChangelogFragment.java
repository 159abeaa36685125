/*
 * Shows the changelog as an alert dialog with a title, the changelog text and an OK button whose
 * null listener means a tap only dismisses it; no state is kept.
 */
package co.uk.selvono.homeswitch;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class ChangelogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.changelog_title)
                .setMessage(R.string.changelog_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
