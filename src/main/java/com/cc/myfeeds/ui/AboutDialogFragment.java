/*
 * Builds the About dialog: an alert dialog with a fixed title, a body inflated from the about
 * layout, and one OK button that closes it.
 */
package com.cc.myfeeds.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.cc.myfeeds.R;

public class AboutDialogFragment extends DialogFragment { 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 

		// Use the Builder class for convenient dialog construction
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The inflated layout's root must be a LinearLayout, or this cast throws; with no parent
		// given, the root's own layout parameters are not applied.
		LinearLayout v = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.dialog_about, null);
		builder.setView(v);
		builder.setTitle(R.string.about_dialog_title);
		builder.setPositiveButton(R.string.about_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
