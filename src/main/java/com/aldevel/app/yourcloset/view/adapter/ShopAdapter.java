/*
 * Shows a remote product catalogue, fetched in pages of 50 through the Volley queue from
 * ImageLoaderHolder. The constructor requests page 0 at once, and its response sets totalCount,
 * which is the item count, so the list stays empty until then. Later pages are fetched lazily from
 * getProduct when a bind lands on a page not yet in the pages map. Rows without data bind blank
 * and fill in when a response calls notifyDataSetChanged. FetchingShoppingDataEvent and
 * ReceivedShoppingDataEvent on the default EventBus mark the start and end of the first load.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.ShopProductsFragment;
import com.aldevel.app.yourcloset.event.ReceivedShoppingDataEvent;
import com.aldevel.app.yourcloset.event.FetchingShoppingDataEvent;
import com.aldevel.app.yourcloset.model.ShopProduct;
import com.aldevel.app.yourcloset.storage.ImageLoaderHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShopAdapter extends RecyclerView.Adapter {

    /**
     * Set from metadata.total in the first response. While it is 0, no rows are bound and no
     * further pages are requested.
     */
    int totalCount = 0;
    final ShopProductsFragment.OnShopProductSelectedListener listener;
    /**
     * Keyed by page index, where page p covers positions p*50 to p*50+49. A missing or null entry
     * means not requested. An empty list means a request is in flight, or the page came back with
     * no parseable products.
     */
    private SparseArray<List<ShopProduct>> pages = new SparseArray<List<ShopProduct>>();       //存放连接到的服务器的数据
    private RequestQueue requestQueue;
    private String baseUrl;

    public ShopAdapter(Context context, String baseUrl, ShopProductsFragment.OnShopProductSelectedListener listener) {
        this.listener =  listener;
        requestQueue = ImageLoaderHolder.getInstance(context).getRequestQueue();
        this.baseUrl = baseUrl;
        // The offset and limit are appended with "&", so baseUrl must already contain a query
        // string.
        JsonObjectRequest request = new JsonObjectRequest(this.baseUrl + "&offset=0&limit=50", null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        try {
                            List<ShopProduct> products = new ArrayList<ShopProduct>();
                            JSONArray array = response.getJSONArray("products");
                            // A product that fails to parse is logged and skipped, so a page can
                            // end up with fewer than 50 entries.
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    products.add(parseProduct(array.getJSONObject(i)));
                                } catch (JSONException ex) {
                                    Log.e("ShopRecyclerViewAdapter", ex.getMessage());
                                }
                            }
                            pages.put(0, products);
                            // A missing metadata total throws here after page 0 is stored. Then
                            // totalCount stays 0, and neither the event nor the refresh below
                            // runs.
                            totalCount = response.getJSONObject("metadata").getInt("total");
                            EventBus.getDefault().post(new ReceivedShoppingDataEvent());
                            //通知当前AdapterView对应的视图去更新，比如说adapter中添加或删除某项数据，就会导致视图更新
                            //此时应该调用两种方法
                            //1.调正adapter中数据
                            //2.调用notifyDataSetChanged()去更新
                            ShopAdapter.this.notifyDataSetChanged();
                        } catch (JSONException e) {
                            // nothing
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // A failed first page ends the loading as well, and says so.
                EventBus.getDefault().post(new ReceivedShoppingDataEvent());
                Toast.makeText(context, R.string.toast_message_unknown_error, Toast.LENGTH_SHORT).show();
            }
        });
        // The started event is posted before enqueueing. The finished event follows a successful
        // parse of the first page or its failed request.
        EventBus.getDefault().post(new FetchingShoppingDataEvent());
        // The started event is posted first, so any response comes after it.
        requestQueue.add(request);
    }

    /**
     * Any missing required field throws JSONException: id, the IPhone and Original image URLs,
     * clickUrl, unbrandedName or priceLabel. Only brand is optional.
     */
    static ShopProduct parseProduct(JSONObject object) throws JSONException {
        ShopProduct product = new ShopProduct();
        product.id = object.getLong("id");
        product.thumbnailUrl = object.getJSONObject("image").getJSONObject("sizes").
                getJSONObject("IPhone").getString("url");
        product.originalImageUrl = object.getJSONObject("image").getJSONObject("sizes").
                getJSONObject("Original").getString("url");
        product.clickUrl = object.getString("clickUrl");
        product.name = object.getString("unbrandedName");
        // isNull is true both for an absent key and for a JSON null, and both give an empty brand.
        if (!object.isNull("brand")) {
            JSONObject brandObject = object.getJSONObject("brand");
            product.brand = (brandObject == null) ? "" : brandObject.getString("name");
        } else {
            product.brand = "";
        }
        product.priceLabel = object.getString("priceLabel");
        return product;
    }

    /**
     * Maps a list position to its page and returns null whenever the product is not yet loaded. A
     * null return tells onBindViewHolder to draw a blank row.
     */
    private synchronized ShopProduct getProduct(final int position) {
        // Position 123 gives page 2 and index 23, and the request for it uses offset=100.
        final int pageIndex = position / 50;
        int withinPageIndex = position % 50;
        ShopProduct ret;
        if (pages.get(pageIndex) == null) {
            // The empty list marks the page as requested, so binds of other rows on the same page
            // do not send duplicate requests.
            pages.put(pageIndex, new ArrayList<ShopProduct>());     //创建空的list集合，用来准备添加连接之后的列表数据
            JsonObjectRequest request = new JsonObjectRequest(this.baseUrl + "&offset=" + pageIndex * 50 + "&limit=50", null,
                    new Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject response) {
                            try {
                                List<ShopProduct> products = new ArrayList<ShopProduct>();
                                JSONArray array = response.getJSONArray("products");
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        products.add(parseProduct(array.getJSONObject(i)));
                                    } catch (JSONException ex) {
                                        Log.e("ShopRecyclerViewAdapter", ex.getMessage());
                                    }
                                }
                                // Swaps the placeholder for the parsed products. The notify below
                                // then rebinds the rows that were drawn blank.
                                pages.put(pageIndex, products);
                            } catch (JSONException e) {
                                Log.e("ShopRecyclerViewAdapter", e.getMessage());
                                // Removing the page lets a later bind request it again.
                                pages.put(pageIndex, null);
                            }
                            ShopAdapter.this.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // On failure the placeholder is dropped as well, so the page is retried on a
                    // later bind. Nothing is rebound now, or the shown rows would retry at once,
                    // again and again.
                    pages.put(pageIndex, null);
                }
            });
            requestQueue.add(request);        //将该request请求放入requestQueue中去请求数据
            ret = null;
        } else if (pages.get(pageIndex).size() == 0) {
            ret = null;
        } else if (withinPageIndex < pages.get(pageIndex).size()) {
            ret = pages.get(pageIndex).get(withinPageIndex);
        } else {
            ret = null;
        }
        return ret;
    }

    @Override
    public int getItemCount() {
        // Uses the server's reported total rather than the loaded products, so rows can be bound
        // before their page arrives.
        return totalCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater =  LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.fragment_shop_products, viewGroup, false);
        return new ShopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolders, int i) {
        final ShopViewHolder holder = (ShopViewHolder)viewHolders;
        // getProduct may start a page request as a side effect of binding.
        holder.product = getProduct(i);
        if (holder.product != null) {
            // The views are looked up on every bind because the holder's constructor does not
            // cache them.
            holder.price = (TextView) holder.root.findViewById(R.id.product_price);
            holder.price.setText(holder.product.priceLabel);
            holder.image = (ImageView) holder.root.findViewById(R.id.product_image);
            Picasso picasso = Picasso.with(holder.root.getContext());
            String thumbnailUrl = holder.product.thumbnailUrl;
            RequestCreator imageRequest;
            // A blank thumbnail URL loads no image, as a missing one does.
            if (thumbnailUrl == null || thumbnailUrl.trim().length() == 0) {
                // Picasso gets a null Uri, so it starts no load into this view.
                imageRequest = picasso.load((Uri) null);
            } else {
                imageRequest = picasso.load(Uri.parse(thumbnailUrl));
            }
            imageRequest.into(holder.image, null);
        } else {
            holder.price = (TextView) holder.root.findViewById(R.id.product_price);
            holder.price.setText("");
            holder.image = (ImageView) holder.root.findViewById(R.id.product_image);
            // Clearing stops a recycled row from showing an old product until its own page
            // arrives.
            holder.image.setImageDrawable(null);
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // holder.product is read at click time, so a tap on a row still waiting for its
                // page does nothing.
                if (listener != null && holder.product != null) {
                    listener.onShopProductSelected(holder.product);
                }
            }
        });
    }

    /**
     * View Holder that contains a shop product view
     */
    public final class ShopViewHolder extends RecyclerView.ViewHolder {
        public final View root;                     //根布局
        public ImageView image;                     //item布局中与display相关的控件
        public TextView price;                      //同上
        public ShopProduct product;

        public ShopViewHolder(View root) {
            super(root);
            this.root = root;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
