/*
 * Shows outfit suggestions built from the closet items of categories the user picks. The screen
 * launches EditItemCategoryActivity in multi-select mode; onActivityResult stores the chosen ids,
 * and onResume, which runs after it, subscribes to an sqlbrite query on the item table for those
 * categories. Each emission is turned into closet items by CursorItemMapper, expanded by
 * buildOutfitCombinations into combinations of one item per group, and delivered on the main
 * thread as a fresh OutfitAdapter. onPause disposes the subscription and onResume creates it
 * again, so the list updates only while the screen is in front.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.ActivityKt;
import com.aldevel.app.yourcloset.Resources;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.query.ClosetItemQueries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.Intrinsics;

public final class GenerateOutfitActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Set by the injection call in onCreate; onResume throws if it is still unset when a query is
     * needed.
     */
    public com.squareup.sqlbrite2.BriteDatabase db;

    /**
     * The live query subscription; it is non-null only between an onResume that has a selection
     * and the next onPause.
     */
    private io.reactivex.disposables.Disposable subscription;
    private OutfitAdapter adapter;

    /**
     * Category ids chosen in the picker; null means nothing has been chosen yet, which makes
     * onResume open the picker.
     */
    private int[] selectedCategoryIds;

    /**
     * Request code shared by launchCategoryPicker and onActivityResult to recognise the picker's
     * result.
     */
    private int categoryRequestCode;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_generate_outfit);
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Fills db from the app's dependency component; this must happen before onResume queries
        // it.
        ActivityKt.getApp(this).getClosetUpComponent().inject(this);
        RecyclerView generatedOutfitList = (RecyclerView) this.findCachedViewById(Resources.Ids.generatedOutfitList);
        Intrinsics.checkExpressionValueIsNotNull(generatedOutfitList, "generatedOutfitList");
        generatedOutfitList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_auto_outfits, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Integer id = item != null ? item.getItemId() : null;
        // Home goes back and reports the item as handled; the category action reopens the picker,
        // but the method still returns false for it.
        if (id == null || id != android.R.id.home) {
            if (id != null && id == R.id.action_select_category) {
                launchCategoryPicker();
            }
        } else {
            this.onBackPressed();
            result = true;
        }
        return result;
    }

    private void launchCategoryPicker() {
        Intent intent = new Intent(this, EditItemCategoryActivity.class);
        // The picker returns its choice in the int array extra category_id_list.
        intent.putExtra("action", "multi_select");
        this.startActivityForResult(intent, categoryRequestCode);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful result without extras still leaves the selection null, so
        // onResume reopens the picker.
        if (requestCode == this.categoryRequestCode && resultCode == RESULT_OK) {
            int[] categoryIds;
            if (data != null ) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    categoryIds = bundle.getIntArray("category_id_list");
                } else {
                    categoryIds = null;
                }
            } else {
                categoryIds = null;
            }

            this.selectedCategoryIds = categoryIds;
        }

        // Cancelling the picker closes this screen only when no earlier selection exists;
        // otherwise the previous selection is kept and queried again in onResume.
        if (requestCode == this.categoryRequestCode && resultCode != RESULT_OK && this.selectedCategoryIds == null) {
            this.finish();
        }

    }

    @Override
    protected final void onResume() {
        super.onResume();
        int[] selectedIds = this.selectedCategoryIds;
        if (selectedIds == null) {
            this.launchCategoryPicker();
        } else {
            com.squareup.sqlbrite2.BriteDatabase db = this.db;
            if (db == null) {
                Intrinsics.throwUninitializedPropertyAccessException("db");
            }

            // sqlbrite emits again whenever the item table changes through this database, so the
            // combinations are rebuilt while the subscription is active.
            this.subscription = db.createQuery("item", ClosetItemQueries.buildCategoryQuery(selectedIds)).mapToList(CursorItemMapper.INSTANCE).map(new io.reactivex.functions.Function() {
                @Override
                public final Object apply(Object o) throws Exception {
                    List result = (List) o;
                    Intrinsics.checkParameterIsNotNull(result, "result");
                    return buildOutfitCombinations(result);
                }
            }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer() {
                @Override
                public final void accept(Object o) {
                    // Runs on the main thread; each emission installs a new adapter instead of
                    // updating the old one.
                    List result = (List) o;
                    Intrinsics.checkExpressionValueIsNotNull(result, "result");
                    adapter = new OutfitAdapter(GenerateOutfitActivity.this, result);
                    RecyclerView generatedOutfitList = (RecyclerView) GenerateOutfitActivity.this.findCachedViewById(Resources.Ids.generatedOutfitList);
                    Intrinsics.checkExpressionValueIsNotNull(generatedOutfitList, "generatedOutfitList");
                    generatedOutfitList.setAdapter(adapter);
                }
            });
        }

    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Disposing stops query emissions while the screen is paused; the field is cleared so
        // onResume starts a new subscription.
        io.reactivex.disposables.Disposable current = this.subscription;
        if (current != null) {
            current.dispose();
        }

        this.subscription = null;
    }

    // groups the items by parent category (or by category when there is only one parent category)
    // and returns every combination of one item per group that holds more than one item
    public static final List buildOutfitCombinations(List list) throws Exception {
        // Both groupings use LinkedHashMap, so groups keep the order in which their first item
        // appears in the list.
        Map byParentCategory = new LinkedHashMap();
        for (Object element : list) {
            String parentCategoryName = ((ClosetItem) element).parentCategoryName;
            Object group = byParentCategory.get(parentCategoryName);
            if (group == null) {
                group = new ArrayList();
                byParentCategory.put(parentCategoryName, group);
            }
            ((List) group).add(element);
        }
        Collection parentGroups = byParentCategory.values();

        Map byCategory = new LinkedHashMap();
        for (Object element : list) {
            String categoryName = ((ClosetItem) element).categoryName;
            Object group = byCategory.get(categoryName);
            if (group == null) {
                group = new ArrayList();
                byCategory.put(categoryName, group);
            }
            ((List) group).add(element);
        }
        Collection categoryGroups = byCategory.values();

        // Example: items top1 and top2 with parent Tops and pants1 with parent Bottoms give two
        // parent groups, [[top1, top2], [pants1]], which are used; with a single parent, the item
        // categories are grouped instead.
        Collection groups = parentGroups.size() > 1 ? parentGroups : categoryGroups;
        Iterable<List<ClosetItem>> combinations = cartesianProduct(new ArrayList(),
                kotlin.collections.CollectionsKt.plus((Collection) new ArrayList(), (Iterable) groups));
        Collection result = (Collection) new ArrayList();
        for (Object combination : combinations) {
            // Single-item combinations are dropped, so if only one group exists the result is
            // empty. In the example above the result is [top1, pants1] and [top2, pants1].
            if (((List) combination).size() > 1) {
                result.add(combination);
            }
        }
        return (List) result;
    }

    /**
     * Builds every combination of one item from each list, taking the lists front to back and
     * starting from seed, which is empty here. Example: [[a1, a2], [b1, b2]] gives [[a1, b1], [a2,
     * b1], [a1, b2], [a2, b2]], where items of the later list vary slowest. With no lists it
     * returns seed unchanged.
     */
    private static List<List<ClosetItem>> cartesianProduct(List<? extends List<? extends ClosetItem>> seed,
            List<? extends List<? extends ClosetItem>> lists) throws Exception {
        List remaining = lists;
        List result = seed;
        while (!remaining.isEmpty()) {
            Iterable remainingGroups = remaining;
            Intrinsics.checkParameterIsNotNull(remainingGroups, "$receiver");

            // take the first of the remaining lists
            List taken;
            // remaining is always a List, so only the Collection branches below run; each yields a
            // one-element list holding the first remaining group.
            if (!(remainingGroups instanceof Collection)) {
                int count = 0;
                ArrayList list = new ArrayList(1);
                Iterator takeIterator = remainingGroups.iterator();

                while(takeIterator.hasNext()) {
                    Object item = takeIterator.next();
                    int it = count++;
                    if (it == 1) {
                        break;
                    }

                    list.add(item);
                }

                taken = kotlin.collections.CollectionsKt.optimizeReadOnlyList((List)list);
            } else if (1 >= ((Collection) remainingGroups).size()) {
                taken = kotlin.collections.CollectionsKt.toList(remainingGroups);
            } else {
                Intrinsics.checkParameterIsNotNull(remainingGroups, "$receiver");
                Object item;
                if (remainingGroups instanceof List) {
                    List list1 = (List) remainingGroups;
                    Intrinsics.checkParameterIsNotNull(list1, "$receiver");
                    if (list1.isEmpty()) {
                        throw new NoSuchElementException("List is empty.");
                    }

                    item = list1.get(0);
                } else {
                    Iterator iterator = remainingGroups.iterator();
                    if (!iterator.hasNext()) {
                        throw new NoSuchElementException("Collection is empty.");
                    }
                    item = iterator.next();
                }

                taken = kotlin.collections.CollectionsKt.listOf(item);
            }

            List head = taken;

            // drop the first of the remaining lists
            Iterable rest = (Iterable) remaining;
            // Copies every group except the first, so each pass shortens remaining by one and the
            // loop makes one pass per group.
            Collection list2 = (Collection) (new ArrayList());
            int count = 0;
            Iterator restIterator = rest.iterator();

            while(restIterator.hasNext()) {
                Object item = restIterator.next();
                int it = count++;
                if (it > 0) {
                    list2.add(item);
                }
            }

            remaining = (List) list2;
            if (!head.isEmpty()) {
                List combined;
                Iterator iterator;
                // An empty result means no group has been processed yet, so the first group seeds
                // one single-item combination per item.
                if (result.isEmpty()) {
                    // start with one single-item combination per item of the first list
                    Iterable firstGroup = (Iterable) head.get(0);
                    Collection destination = (Collection) (new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(firstGroup, 10)));
                    iterator = firstGroup.iterator();

                    while(iterator.hasNext()) {
                        ClosetItem t = (ClosetItem) iterator.next();
                        ArrayList list3 = new ArrayList();
                        list3.add(t);
                        destination.add(list3);
                    }

                    combined = (List) destination;
                    result = combined;
                } else {
                    // extend every existing combination with each item of the next list
                    Iterable nextGroup = (Iterable) head.get(0);
                    Collection destination = (Collection) (new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(nextGroup, 10)));
                    iterator = nextGroup.iterator();

                    while(iterator.hasNext()) {
                        ClosetItem t = (ClosetItem) iterator.next();
                        Iterable existing = result;
                        Collection extended = (Collection) (new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(existing, 10)));
                        Iterator combinationIterator = existing.iterator();

                        while(combinationIterator.hasNext()) {
                            List item = (List) combinationIterator.next();
                            extended.add(kotlin.collections.CollectionsKt.plus((Collection) item, t));
                        }

                        destination.add((List) extended);
                    }

                    // The per-item lists are concatenated in order; an empty group would leave
                    // nothing to concatenate and throw here, but every group built in
                    // buildOutfitCombinations holds at least one item.
                    Iterator item = destination.iterator();
                    if (!item.hasNext()) {
                        throw new UnsupportedOperationException("Empty collection can't be reduced.");
                    }

                    Object accumulated = item.next();

                    while(item.hasNext()) {
                        List accumulatedList = (List) accumulated;
                        List nextList = (List) item.next();
                        accumulated = kotlin.collections.CollectionsKt.plus((Collection) accumulatedList, (Iterable) nextList);
                    }

                    combined = (List) accumulated;
                    result = combined;
                }
            }
        }

        return result;
    }

    /**
     * Looks up a view once and caches it by id; a lookup that returns null is stored as null and
     * so is repeated on the next call.
     */
    public final View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Created lazily on the first lookup.
     */
    private HashMap viewCache;
}
