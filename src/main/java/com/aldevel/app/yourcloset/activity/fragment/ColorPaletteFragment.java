package com.aldevel.app.yourcloset.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.ColorPalette;
import com.aldevel.app.yourcloset.view.adapter.ColorPaletteAdapter;

/**
 * A fragment representing a list of Items.
 */
public final class ColorPaletteFragment extends android.support.v4.app.Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private OnColorSelectedListener listener;
    /**
     * 4 applies only when no arguments are set. newInstance always supplies 6.
     */
    private int columnCount = 4;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ColorPaletteFragment() {
    }

    public static ColorPaletteFragment newInstance() {
        ColorPaletteFragment fragment = new ColorPaletteFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, 6);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color_palette_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // One column or fewer gives a list. Otherwise it is a grid with columnCount columns,
            // for example 6 from newInstance.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            // The palette comes from the static ColorPalette.ITEMS, so this fragment runs no
            // query.
            recyclerView.setAdapter(new ColorPaletteAdapter(ColorPalette.ITEMS, listener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnColorSelectedListener, or attaching throws.
        if (context instanceof OnColorSelectedListener) {
            listener = (OnColorSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(String hex);
    }
}
