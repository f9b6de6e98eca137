/*
 * Shows shop products in a list or grid through a ShopAdapter built from a shopping URL.
 * newInstance puts the URL and a column count of 3 in the arguments, onCreate copies them into
 * fields, and onCreateView builds the layout and adapter from them. Once the view exists,
 * setShoppingUrl swaps in a fresh adapter for a new URL. The host activity must implement
 * OnShopProductSelectedListener, which onAttach stores and passes to each adapter.
 */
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
import com.aldevel.app.yourcloset.model.ShopFilter;
import com.aldevel.app.yourcloset.model.ShopProduct;
import com.aldevel.app.yourcloset.view.adapter.ShopAdapter;

public final class ShopProductsFragment
  extends android.support.v4.app.Fragment
{
  /**
   * The default of 1 gives a plain list when there are no arguments. Only whether the value
   * exceeds 1 matters, because the grid's span count comes from the column_count resource.
   */
  private int columnCount = 1;
  private ShopProductsFragment.OnShopProductSelectedListener listener;
  RecyclerView recyclerView;
  /**
   * Used only when the fragment has no arguments; onCreate replaces it with the shopping-url
   * argument.
   */
  private String shoppingUrl = new ShopFilter().apiUrl + ShopFilter.baseUrl;
  
  public static ShopProductsFragment newInstance(String shoppingUrl)
  {
    ShopProductsFragment fragment = new ShopProductsFragment();
    Bundle args = new Bundle();
    args.putInt("column-count", 3);
    args.putString("shopping-url", shoppingUrl);
    fragment.setArguments(args);
    return fragment;
  }
  
  // Builds the product list for the current shopping URL.
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_shop_products_list, container, false);
    if ((view instanceof RecyclerView))
    {
      Context context = view.getContext();
      recyclerView = ((RecyclerView)view);
      if (this.columnCount <= 1) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
      } else {
        GridLayoutManager layoutManager = new GridLayoutManager(context, getResources().getInteger(R.integer.column_count));
        recyclerView.setLayoutManager(layoutManager);
      }
      // The adapter is given the application context, not the activity.
      recyclerView.setAdapter(new ShopAdapter(getActivity().getApplicationContext(), this.shoppingUrl, this.listener));
    }
    return view;
  }
  
  // The host has to implement the listener.
  @Override
  public final void onAttach(Context context)
  {
    super.onAttach(context);
    if ((context instanceof ShopProductsFragment.OnShopProductSelectedListener))
    {
      this.listener = ((ShopProductsFragment.OnShopProductSelectedListener)context);
      return;
    }
    throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
  }
  
  // Reads the column count and shopping URL from the fragment arguments.
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (getArguments() != null)
    {
      this.columnCount = getArguments().getInt("column-count");
      this.shoppingUrl = getArguments().getString("shopping-url");
    }
  }
  
  @Override
  public final void onDetach()
  {
    super.onDetach();
    this.listener = null;
  }
  
  /**
   * Replacing the whole adapter makes the list rebuild from the new URL. Before the view exists
   * only the field changes and onCreateView uses it, but an onCreate that runs afterwards
   * overwrites it with the argument.
   */
  public final void setShoppingUrl(String url)
  {
    this.shoppingUrl = url;
    if (this.recyclerView != null) {
      this.recyclerView.setAdapter(new ShopAdapter(getActivity().getApplicationContext(), this.shoppingUrl, this.listener));
    }
  }
  
  public interface OnShopProductSelectedListener
  {
    void onShopProductSelected(ShopProduct product);
  }
}
