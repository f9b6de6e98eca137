/*
 * Builds an alert dialog with one text field for adding or renaming a category or sub category,
 * with the mode read from the "action" argument. The host activity attaches as
 * NoticeDialogListener. Only the positive button calls it back, and it passes this fragment itself
 * rather than the text. Arguments must be set before the dialog is created.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.Category;

/**
 * Dialog for editing or adding categories and subcategories.
 */

public final class CategoryDialogFragment extends DialogFragment {
    //User of this dialog must implement this interface
    public interface NoticeDialogListener {
        /**
         * Gets the dialog fragment itself, not the entered text.
         */
        void onConfirm(DialogFragment dialog);
    }

    //Host passes an instance this this listener to be notified
    NoticeDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is thrown again with the host's name in the message, so a host without
            // the interface fails as soon as it attaches.
            listener = (NoticeDialogListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        int boxResource = R.layout.dialog_add_category_folder;
        View dialogRoot;

        // getArguments must not be null here, because the values are read from it directly; "name"
        // is used only by the two edit actions.
        Bundle bundle = getArguments();
        int action = bundle.getInt("action");
        int position = bundle.getInt("position");
        String name = bundle.getString("name");

        String message = "";
        String buttonText = "";

        LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because AlertDialog.Builder.setView adds it to the dialog.
		dialogRoot = inflater.inflate(boxResource, null);
        EditText text = (EditText) dialogRoot.findViewById(R.id.new_folder_name);

        // Add actions show a hint in an empty field, and edit actions fill the field with the
        // current name. An action that matches no case leaves the message and the button text
        // empty.
        switch (action) {
            //main category add
            case Category.ADD_CATEGORY:
                message = getString(R.string.dialog_message_add_category);
                buttonText = getString(R.string.dialog_positive_button_add);
                text.setHint(R.string.dialog_hint_category_name);
                break;
            //sub category add
            case Category.ADD_SUB_CATEGORY:
                message = getString(R.string.dialog_message_add_sub_category);
                buttonText = getString(R.string.dialog_positive_button_add);
                text.setHint(R.string.dialog_hint_sub_category_name);
                break;
            //edit category
            case Category.EDIT_CATEGORY:
                message = getString(R.string.dialog_message_edit_category);
                buttonText = getString(R.string.dialog_button_update);
                text.setText(name);
                break;
            //edit sub category
            case Category.EDIT_SUB_CATEGORY:
                message = getString(R.string.dialog_message_edit_sub_category);
                buttonText = getString(R.string.dialog_button_update);
                text.setText(name);
                break;
        }

        builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogRoot)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog closes itself after a button click, so the host is called
                        // while the dialog is closing.
                        listener.onConfirm(CategoryDialogFragment.this);
                    }
                })
               .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // the listener is not told about a cancel
                    }
                });
        return builder.create();
    }
}
