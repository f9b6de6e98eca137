/*
 * Shows closet totals on one screen and opens the detailed item and outfit statistics screens.
 * onCreateView queries the item totals and outfit totals from the content provider synchronously
 * and keeps the first row of each in fields. It then writes each total into its TextView, or --
 * when the total is unknown. Each statistics entry gets a click listener that starts
 * ItemStatsActivity or OutfitStatsActivity with a fixed mode number in the intent extras.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.ItemStatsActivity;
import com.aldevel.app.yourcloset.activity.OutfitStatsActivity;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.image.AccessGuard;

import java.text.DecimalFormat;

public final class StatisticsFragment
  extends android.support.v4.app.Fragment
{
  /**
   * Every total starts at -1, meaning unknown, and its view then shows --. These fields live on
   * the instance, so a later onCreateView whose query returns no row keeps the previous values.
   */
  private float closetValue = -1.0F;
  private int clothesCount = -1;
  private int avgItemsPerOutfit = -1;
  /**
   * Prints at most two decimals and drops trailing zeros, with no grouping. For example, 1234.5
   * becomes 1234.5 and 19.999 becomes 20.
   */
  DecimalFormat priceFormat = new DecimalFormat("###.##");
  private int outfitCount = -1;
  private int neverUsedClothes = -1;
  private int neverUsedOutfits = -1;
  private int itemsInOutfits = -1;
  
  /**
   * Takes no parameters, and nothing here reads the empty argument bundle.
   */
  public static StatisticsFragment newInstance()
  {
    StatisticsFragment fragment = new StatisticsFragment();
    fragment.setArguments(new Bundle());
    return fragment;
  }
  
  // Loads the closet and outfit totals and fills in the statistics view.
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_statistics, container, false);
    String[] projection = new String[3];
    projection[0] = "count";
    projection[1] = "value";
    projection[2] = "never_used";
    // Only the first row is read: item count, total value and never-used count, in projection
    // order. The cursor is closed whether or not it had a row.
    Cursor cursor = getActivity().getContentResolver().query(ClosetContentProvider.itemStatsUri, projection, null, null, null);
    if ((cursor != null) && (cursor.moveToNext()))
    {
      this.clothesCount = cursor.getInt(0);
      this.closetValue = cursor.getFloat(1);
      this.neverUsedClothes = cursor.getInt(2);
    }
    if (cursor != null) {
      cursor.close();
    }
    projection = new String[3];
    projection[0] = "count";
    projection[1] = "item_count";
    projection[2] = "never_used";
    // Same pattern for outfits: outfit count, the total of their item counts, and the never-worn
    // count.
    cursor = getActivity().getContentResolver().query(ClosetContentProvider.outfitStatsUri, projection, null, null, null);
    if ((cursor != null) && (cursor.moveToNext()))
    {
      this.outfitCount = cursor.getInt(0);
      this.itemsInOutfits = cursor.getInt(1);
      this.neverUsedOutfits = cursor.getInt(2);
      // Integer division truncates, so 10 items over 4 outfits gives 2. With no outfits the
      // average stays -1 and shows --, which avoids dividing by zero.
      if (this.outfitCount > 0) {
        this.avgItemsPerOutfit = (this.itemsInOutfits / this.outfitCount);
      } else {
        this.avgItemsPerOutfit = -1;
      }
    }
    if (cursor != null) {
      cursor.close();
    }
    ((TextView)view.findViewById(R.id.total_value_of_closet)).setText("--");
    // The closet value also needs AccessGuard.isAllowed() to return true; otherwise -- stays even
    // when the value is known.
    if ((this.closetValue >= 0.0F) && (AccessGuard.isAllowed())) {
      ((TextView)view.findViewById(R.id.total_value_of_closet)).setText("" + this.priceFormat.format(this.closetValue));
    }
    ((TextView)view.findViewById(R.id.total_number_of_clothes)).setText("--");
    if (this.clothesCount >= 0) {
      ((TextView)view.findViewById(R.id.total_number_of_clothes)).setText("" + this.clothesCount);
    }
    ((TextView)view.findViewById(R.id.total_number_of_outfits)).setText("--");
    if (this.outfitCount >= 0) {
      ((TextView)view.findViewById(R.id.total_number_of_outfits)).setText("" + this.outfitCount);
    }
    ((TextView)view.findViewById(R.id.avg_items_per_outfit)).setText("--");
    // A truncated average of 0, from fewer items than outfits, still counts as known and is shown
    // as 0.
    if (this.avgItemsPerOutfit >= 0) {
      ((TextView)view.findViewById(R.id.avg_items_per_outfit)).setText("" + this.avgItemsPerOutfit);
    }
    ((TextView)view.findViewById(R.id.number_of_clothes_never_used)).setText("--");
    if (this.neverUsedClothes >= 0) {
      ((TextView)view.findViewById(R.id.number_of_clothes_never_used)).setText("" + this.neverUsedClothes);
    }
    ((TextView)view.findViewById(R.id.number_of_outfits_never_used)).setText("--");
    if (this.neverUsedOutfits >= 0) {
      ((TextView)view.findViewById(R.id.number_of_outfits_never_used)).setText("" + this.neverUsedOutfits);
    }
    // The item buttons set the ItemStatsActivity mode extra as follows: most worn 5, least worn 6,
    // best value 3, worst value 4, never used in outfits 0.
    view.findViewById(R.id.most_worn_clothes).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        Intent intent = new Intent(StatisticsFragment.this.getActivity(), ItemStatsActivity.class);
        intent.putExtra("item_stats_mode", 5);
        StatisticsFragment.this.startActivity(intent);
      }
    });
    view.findViewById(R.id.least_worn_clothes).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        Intent intent = new Intent(StatisticsFragment.this.getActivity(), ItemStatsActivity.class);
        intent.putExtra("item_stats_mode", 6);
        StatisticsFragment.this.startActivity(intent);
      }
    });
    view.findViewById(R.id.best_value_clothes).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        Intent intent = new Intent(StatisticsFragment.this.getActivity(), ItemStatsActivity.class);
        intent.putExtra("item_stats_mode", 3);
        StatisticsFragment.this.startActivity(intent);
      }
    });
    view.findViewById(R.id.worst_value_clothes).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        Intent intent = new Intent(StatisticsFragment.this.getActivity(), ItemStatsActivity.class);
        intent.putExtra("item_stats_mode", 4);
        StatisticsFragment.this.startActivity(intent);
      }
    });
    view.findViewById(R.id.clothes_never_used_in_outfits).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        Intent intent = new Intent(StatisticsFragment.this.getActivity(), ItemStatsActivity.class);
        intent.putExtra("item_stats_mode", 0);
        StatisticsFragment.this.startActivity(intent);
      }
    });
    view.findViewById(R.id.outfits_never_worn).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        Intent intent = new Intent(StatisticsFragment.this.getActivity(), OutfitStatsActivity.class);
        // Outfit modes 0, 1 and 2 follow the same order as the never-worn, most-worn and
        // least-worn cases in OutfitStatsFragment's query.
        intent.putExtra("outfit_stats_mode", 0);
        StatisticsFragment.this.startActivity(intent);
      }
    });
    view.findViewById(R.id.most_worn_outfits).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        Intent intent = new Intent(StatisticsFragment.this.getActivity(), OutfitStatsActivity.class);
        intent.putExtra("outfit_stats_mode", 1);
        StatisticsFragment.this.startActivity(intent);
      }
    });
    view.findViewById(R.id.least_worn_outfits).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        Intent intent = new Intent(StatisticsFragment.this.getActivity(), OutfitStatsActivity.class);
        intent.putExtra("outfit_stats_mode", 2);
        StatisticsFragment.this.startActivity(intent);
      }
    });
    return view;
  }
  
  /**
   * This override and the two after it only call through to Fragment.
   */
  @Override
  public final void onAttach(Context context)
  {
    super.onAttach(context);
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public final void onDetach()
  {
    super.onDetach();
  }
}
