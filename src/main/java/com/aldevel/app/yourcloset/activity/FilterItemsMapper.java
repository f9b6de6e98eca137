/*
 * Narrows the item list from the filter query to the items that ClosetItemQueries.matchesColor
 * accepts for the held filter. It keeps the input order and returns a new list, and only reads the
 * input. It runs in the activity's filter stream after rows become items.
 */
package com.aldevel.app.yourcloset.activity;

import com.aldevel.app.yourcloset.model.ClosetFilter;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.query.ClosetItemQueries;

import java.util.ArrayList;
import java.util.List;

final class FilterItemsMapper implements io.reactivex.functions.Function {
    final ClosetFilter filter;

    FilterItemsMapper(ClosetFilter closetFilter) {
        this.filter = closetFilter;
    }

    @Override
    public final Object apply(Object itemsObject) {
        List<ClosetItem> items = (List) itemsObject;
        List destination = new ArrayList();
        for (Object element : items) {
            ClosetItem closetItem = (ClosetItem) element;
            if (ClosetItemQueries.matchesColor(closetItem, this.filter)) {
                destination.add(element);
            }
        }
        return destination;
    }
}
