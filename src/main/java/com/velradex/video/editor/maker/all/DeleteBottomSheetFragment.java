/*
 * Finds its listener through the context it attaches to and holds it only while attached. A delete
 * tap does nothing when the host doesn't implement the interface.
 */
package com.velradex.video.editor.maker.all;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Asks whether the selected videos should be deleted. Delete calls the host activity's
 * onDelete() (the host closes the sheet); cancel closes the sheet.
 */
public class DeleteBottomSheetFragment extends BottomSheetDialogFragment {

    public interface OnDeleteClickListener {
        void onDelete();
    }

    private OnDeleteClickListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface leaves listener null, so delete taps are ignored.
        if (context instanceof OnDeleteClickListener) {
            listener = (OnDeleteClickListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached sheet no longer refers to the old activity.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_bottom_sheet, container, false);
        view.findViewById(R.id.delete_sheet_delete_button).setOnClickListener(v -> {
            if (listener != null) {
                // The sheet stays open here; closing it is left to the host.
                listener.onDelete();
            }
        });
        view.findViewById(R.id.delete_sheet_cancel_button).setOnClickListener(v -> dismiss());
        return view;
    }
}
