/*
 * Holds the product-search options for a shopping screen: free text, a sort type and a selectable
 * set of price ranges. getProductFetchUrl turns these options into a request URL. setPriceRangeMap
 * must run before price selections are read, because getSelectedPriceRange and getProductFetchUrl
 * index priceList by position and look up values in priceRange. Positions in selectedPriceRange
 * line up with the key order of the map given to setPriceRangeMap.
 */
package com.aldevel.app.yourcloset.model;

import android.util.SparseBooleanArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ShopFilter {
    public static final String baseUrl = "/products?pid=YOUR_SHOPSTYLE_PID";
    public String apiUrl = "http://api.shopstyle.com/api/v2";  // ShoppingActivity sets it from the "shop_api_url" setting

    /**
     * sortTypeId indexes this array. An out-of-range id leaves the sort parameter out of the URL.
     */
    String[] sortTypeList = new String[]{"Popular", "Recency", "PriceLoHi", "PriceHiLo"};
    public int sortTypeId = 0;

    public Map<String, String> priceRange;
    public String[] priceList;

    public SparseBooleanArray selectedPriceRange;
    public String filterText;

    public String[] getPriceList() {
        return priceList;
    }

    /**
     * Copies the sparse selection into a dense array as long as priceList, with unset positions
     * false. Returns null when no selection has been set.
     */
    public boolean[] getSelectedPriceRange() {
        if (selectedPriceRange == null) return null;
        boolean[] tempSelectedPriceRange = new boolean[priceList.length];
        for (int i = 0; i < tempSelectedPriceRange.length; i++)
            tempSelectedPriceRange[i] = selectedPriceRange.get(i);
        return tempSelectedPriceRange;
    }


    public String getProductFetchUrl() {
        String url = apiUrl + baseUrl;
        // Free text is URL-encoded as UTF-8. The fallback only turns spaces into plus signs.
        if (filterText != null && filterText.length() > 0) {
            try {
                url += ("&fts=" + URLEncoder.encode(filterText, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                url += ("&fts=" + filterText.replaceAll("\\ ", "+"));
            }
        }
        if (sortTypeId >= 0 && sortTypeId < sortTypeList.length)
            url += ("&sort=" + sortTypeList[sortTypeId]);
        // Each selected position appends one fl parameter: "p" followed by the map value of that
        // position's key. Selecting positions 0 and 2 therefore adds two fl parameters.
        if (selectedPriceRange != null && selectedPriceRange.size() > 0) {
            for (int i = 0; i < priceList.length; i++) {
                if (selectedPriceRange.get(i))
                    url += ("&fl=p" + priceRange.get(priceList[i]));
            }
        }
        return url;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;

    }

    public void setSortTypeId(int sortTypeId) {
        this.sortTypeId = sortTypeId;

    }

    /**
     * priceList takes the map's key-iteration order, so the meaning of each selection position
     * depends on that order.
     */
    public void setPriceRangeMap(Map<String, String> priceRange) {
        this.priceRange = priceRange;
        this.priceList = new String[priceRange.size()];
        priceRange.keySet().toArray(this.priceList);  // fill the array

    }

    public void setSelectedPriceRange(SparseBooleanArray selectedPriceRange) {
        this.selectedPriceRange = selectedPriceRange;
    }

}
