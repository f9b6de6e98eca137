/*
 * Shows the outfits for one stats mode in a list or grid, filled from the closet content provider
 * through a loader. newInstance stores the mode and a column count of 3 in the arguments, and
 * onCreate copies them into fields before onCreateView uses them to choose the layout manager and
 * build the adapter. onCreateView then starts loader 0: onCreateLoader turns the mode into a
 * selection, sort order and row limit, and the finished cursor is swapped into the adapter. The
 * host activity must implement OnOutfitSelectedListener, and onAttach takes it before the adapter
 * is built so the adapter receives it.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.Outfit;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.OutfitStatsAdapter;

/**
 * Lists outfits for one stats mode and passes the query results to OutfitStatsAdapter.
 */
public final class OutfitStatsFragment
  extends android.support.v4.app.Fragment
  implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * A value of 1 or less gives a single-column list and anything larger a grid with that many
   * columns; newInstance always passes 3.
   */
  private int columnCount = 3;
  OutfitStatsAdapter adapter;
  private OutfitStatsFragment.OnOutfitSelectedListener listener;
  RecyclerView recyclerView;
  /**
   * Picks the query in onCreateLoader from 0, 1 or 2; any other value queries all outfits with no
   * filter, no sort order and no limit.
   */
  private int statsMode = 0;
  
  public static OutfitStatsFragment newInstance(int statsMode)
  {
    OutfitStatsFragment fragment = new OutfitStatsFragment();
    Bundle args = new Bundle();
    args.putInt("column-count", 3);
    args.putInt("stats-mode", statsMode);
    fragment.setArguments(args);
    return fragment;
  }
  
  // Builds the outfit list and starts loading its data.
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_item_stats_list, container, false);
    if ((view instanceof RecyclerView))
    {
      Context context = view.getContext();
      recyclerView = ((RecyclerView)view);
      if (this.columnCount <= 1) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
      } else {
        recyclerView.setLayoutManager(new GridLayoutManager(context, this.columnCount));
      }
      adapter = new OutfitStatsAdapter(getActivity(), this.listener, this.statsMode);
      recyclerView.setAdapter(adapter);
    }
    // Loader id 0 is the only one this fragment uses. If that loader already exists, the
    // LoaderManager reuses it and delivers its data again instead of calling onCreateLoader.
    getLoaderManager().initLoader(0, null, this);
    return view;
  }
  
  // The host has to implement the listener.
  @Override
  public final void onAttach(Context context)
  {
    super.onAttach(context);
    if ((context instanceof OutfitStatsFragment.OnOutfitSelectedListener))
    {
      this.listener = ((OutfitStatsFragment.OnOutfitSelectedListener)context);
      return;
    }
    throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
  }
  
  // Reads the column count and stats mode from the fragment arguments.
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (getArguments() != null)
    {
      this.columnCount = getArguments().getInt("column-count");
      this.statsMode = getArguments().getInt("stats-mode");
    }
  }
  
  // Builds the outfit query for the selected stats mode.
  @Override
  public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    // Eight outfit columns, including worn_count, which modes 0 to 2 filter or sort on.
    String[] projection = new String[8];
    projection[0] = "_id";
    projection[1] = "title";
    projection[2] = "image_location";
    projection[3] = "thumbnail_location";
    projection[4] = "background_color";
    projection[5] = "frame_width";
    projection[6] = "frame_height";
    projection[7] = "worn_count";
    String selection = null;
    Uri uri = ClosetContentProvider.outfitStatsDetailUri;
    String sortOrder = null;
    switch (this.statsMode)
    {
    // Outfits never worn, newest id first, with no row limit.
    case 0:
      sortOrder = "_id desc";
      selection = "worn_count = 0";
      break;
    // Outfits worn at least once, most worn first, capped at 25 rows by the limit query parameter.
    // For example, with 40 worn outfits only the top 25 are requested.
    case 1:
      sortOrder = "worn_count desc";
      selection = "worn_count > 0";
      uri = uri.buildUpon().appendQueryParameter("limit", "25").build();
      break;
    // All outfits, never-worn ones included, least worn first, with the same limit of 25.
    case 2:
      sortOrder = "worn_count asc";
      uri = uri.buildUpon().appendQueryParameter("limit", "25").build();
      break;
    }
    return new android.support.v4.content.CursorLoader(getActivity(), uri, projection, selection, null, sortOrder);
  }
  
  @Override
  public final void onDetach()
  {
    super.onDetach();
    // Only onAttach(Context) sets the listener again.
    this.listener = null;
  }
  
  // Hands the loaded cursor to the adapter.
  @Override
  public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor)
  {
    // The list shows the cursor held by the adapter that onCreateView built.
    this.adapter.swapCursor(cursor);
  }
  
  // Clears the adapter's cursor.
  @Override
  public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader)
  {
    // Passing null drops the adapter's reference to the old cursor, whose data the loader is about
    // to make unavailable.
    this.adapter.swapCursor(null);
  }
  
  /**
   * Implemented by the host activity. onAttach casts the context to it, and the adapter is given
   * that instance.
   */
  public interface OnOutfitSelectedListener
  {
    void onOutfitSelected(Outfit outfit);
  }
}
