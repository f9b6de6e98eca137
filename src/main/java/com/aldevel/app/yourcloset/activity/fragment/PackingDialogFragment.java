/*
 * Builds an alert dialog that adds, renames or confirms deletion of a packing list, with the mode
 * taken from the "action" argument and the list name from "collection_name". The name field is
 * shown only for add and edit. The host activity must implement PackingDialogListener. A positive
 * click passes this fragment back to the host, and a cancel does nothing more.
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
import com.aldevel.app.yourcloset.model.Collection;

/**
 * Dialog for adding, editing or deleting a packing list.
 */
public final class PackingDialogFragment extends DialogFragment {
    //User of this dialog must implement this interface
    public interface PackingDialogListener {
        /**
         * Receives the fragment, not the field's text.
         */
        void onConfirm(DialogFragment dialog);
    }

    //Host passes an instance of this listener to be notified
    PackingDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement PackingDialogListener fails as soon as it attaches,
            // and the message names that host.
            listener = (PackingDialogListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int boxResource = R.layout.dialog_add_category_folder;
        View dialogRoot;
        String buttonText = "";
        String message = "";

        // The key names differ from the category dialogs: the list name comes from
        // "collection_name", and no position is read.
        Bundle bundle = getArguments();
        int action = bundle.getInt("action");
        String name = bundle.getString("collection_name");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogRoot = inflater.inflate(boxResource, null);
        EditText text = (EditText) dialogRoot.findViewById(R.id.new_folder_name);
        // The field is filled for every action, add included, before the action is checked.
        text.setText(name);

        dialogRoot.findViewById(R.id.dialog_layout);
        switch (action) {
            case Collection.ADD:
                message = getString(R.string.dialog_message_add_packing);
                buttonText = getString(R.string.dialog_positive_button_add);
                break;
            case Collection.EDIT:
                message = getString(R.string.dialog_message_edit_packing);
                buttonText = getString(R.string.dialog_button_update);
                break;
            case Collection.DELETE:
                // The list name is added to the end of the delete message so the user sees which
                // list is removed.
                message = getString(R.string.dialog_message_delete_packing) + name;
                buttonText = getString(R.string.dialog_button_delete);
                break;
            // An unknown action leaves the message and the positive button label empty.
            default:
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same callback serves add, edit and delete.
                listener.onConfirm(PackingDialogFragment.this);
            }
        }).setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the listener is not told about a cancel
            }
        });

        // the delete confirmation has no name field
        if (action != Collection.DELETE) {
            builder.setView(dialogRoot);
        }

        return builder.create();
    }
}
