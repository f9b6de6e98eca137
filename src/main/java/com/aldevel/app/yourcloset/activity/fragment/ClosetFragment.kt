/*
 * Shows the closet items that match a filter in a RecyclerView, which updates whenever the queried
 * item tables change. onAttach injects the database and requires the host to implement the
 * interaction listener, and onCreate reads the column count and filter from the arguments.
 * onCreateView then picks a list or a grid layout. onResume subscribes to a reactive query whose
 * rows are converted, narrowed by color in memory and handed on the main thread to a new adapter.
 * onPause disposes that subscription, so updates stop while paused and start again with a fresh
 * query on the next resume.
 */
package com.aldevel.app.yourcloset.activity.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldevel.app.freecloset.R
import com.aldevel.app.yourcloset.ClosetUpApp
import com.aldevel.app.yourcloset.model.ClosetFilter
import com.aldevel.app.yourcloset.model.ClosetItem
import com.aldevel.app.yourcloset.query.ClosetItemQueries
import com.aldevel.app.yourcloset.view.adapter.ClosetItemAdapter
import javax.inject.Inject

/**
 * A fragment representing a list of Items.
 *
 * Activities containing this fragment MUST implement the
 * [OnListFragmentInteractionListener] interface.
 */
class ClosetFragment : Fragment() {

    @Inject
    lateinit var db: com.squareup.sqlbrite2.BriteDatabase

    /**
     * A value of 1 or less selects a single-column list, and any larger value selects a grid.
     */
    private var columnCount = 1

    private var listener: OnListFragmentInteractionListener? = null

    private var filter: ClosetFilter? = null

    private lateinit var recyclerView: RecyclerView

    private var adapter: ClosetItemAdapter? = null

    /**
     * Set only between onResume and onPause, and null otherwise.
     */
    private var subscription: io.reactivex.disposables.Disposable? = null

    override fun onPause() {
        super.onPause()
        this.subscription?.dispose()
        this.subscription = null
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_closet_list, container, false)

        // Set the adapter
        if (view is RecyclerView) {
            with(view) {
                // The grid's span count comes from the column_count resource, not from
                // columnCount, which only decides between list and grid.
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, this@ClosetFragment.resources.getInteger(R.integer.column_count))
                }
            }

            this.recyclerView = view
            // Fixed size lets RecyclerView avoid re-measuring itself when the adapter contents
            // change.
            this.recyclerView.setHasFixedSize(true)
        }
        return view
    }


    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Injection runs here so that db is set before onResume queries it.
        val app = activity!!.application as ClosetUpApp
        app.getClosetUpComponent().inject(this)

        // A host that does not implement the listener fails at once with a RuntimeException.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Without arguments, columnCount stays 1 and filter stays null.
        this.arguments?.let {
            columnCount = it.getInt(KEY_COLUMN_COUNT)
            filter = it.getParcelable(KEY_FILTER) as ClosetFilter? ?: ClosetFilter()
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Leaving selection mode clears the selected ids, and every row is rebound so the change
     * shows. Before the first query result arrives there is no adapter, so the call does nothing.
     */
    fun setSelectionMode(mode: Boolean) {
        this.adapter?.let {
            if (it.selectionMode && !mode)
                it.selectedIds.clear()

            it.selectionMode = mode
            it.notifyDataSetChanged()
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment; it receives the items the user interacts with.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: ClosetItem)
    }

    override fun onResume() {
        super.onResume()

        // newInstance stores no filter when given null; onCreate then takes an empty filter, which
        // shows all items.
        val query = ClosetItemQueries.buildFilterQuery(filter!!)
        val args = ClosetItem.buildSelectionArgs(filter)

        // The table list tells BriteDatabase which tables' changes re-run the query, so each
        // change emits a new list. Color matching runs on the mapped items after the SQL
        // filtering. Each emission replaces the adapter instead of updating the existing one.
        subscription = this.db.createQuery("item, item_category, item_parent_category", query, *args)
                .mapToList { cursor -> ClosetItemQueries.fromCursor(cursor) }
                .map { items -> items.filter { item -> ClosetItemQueries.matchesColor(item, filter!!) } }
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe { result ->
                    // set up the RecyclerView
                    val context: Context = this.activity!!
                    adapter = ClosetItemAdapter(context, result, listener!!)
                    recyclerView.adapter = adapter
                }
    }

    companion object {

        private val KEY_COLUMN_COUNT = "column-count"
        private val KEY_ACTIVITY_STATE = "activity-state"
        private val KEY_FILTER = "filter"

        @get:JvmName("getTag") val TAG = "ClosetFragment"

        fun newInstance(columnCount: Int, filter: ClosetFilter?): ClosetFragment {
            val fragment = ClosetFragment()
            val args = Bundle()
            args.putInt(KEY_COLUMN_COUNT, 3)
            args.putInt(KEY_ACTIVITY_STATE, columnCount) // Closet item activity state
            if (filter != null)
                args.putParcelable(KEY_FILTER, filter)
            fragment.arguments = args
            return fragment
        }
    }

}
