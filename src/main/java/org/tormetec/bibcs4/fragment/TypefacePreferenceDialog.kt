/*
 * Lets the user pick a font for a TypefacePreference from a radio-button list that fills in as a
 * background task loads each typeface from the app's assets. The task publishes one name and
 * typeface pair at a time, and the adapter appends it. When loading ends, the task hides the
 * progress view, checks the pending name, and enables Accept only if at least one font loaded.
 * nameToSet holds a name restored after recreation until loading finishes and is then cleared. A
 * positive close writes the checked entry's name back to the preference.
 */
package org.tormetec.bibcs4.fragment

import android.content.Context
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.widget.TypefacePreference

/**
 * Preference dialog class to choose typeface from typeface preference
 */
class TypefacePreferenceDialog : PreferenceDialogFragmentCompat() {
    //Views
    private lateinit var progress: View
    private lateinit var list: RecyclerView
    //Data
    private var nameToSet = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without saved state this is "", and a blank name makes onPostExecute fall back to the
        // preference's stored typeface.
        nameToSet = savedInstanceState?.getString("typeface").orEmpty()
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        progress = view.findViewById(R.id.fontname_picker_progress)
        list = view.findViewById(R.id.fontname_picker_list)
        list.adapter = TypefaceAdapter(context!!)
        // The task holds only a weak reference, so a dismissed fragment can be collected while
        // fonts are still loading.
        LoadFontsTask(this).execute()
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val preference = preference as TypefacePreference
            // With no font loaded or none checked, the stored name stays.
            (list.adapter as TypefaceAdapter).selectedName?.let { preference.typeface = it }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // selectedName is null when nothing is loaded or checked, so a null string can be saved.
        outState.putString("typeface", (list.adapter as TypefaceAdapter).selectedName)
        super.onSaveInstanceState(outState)
    }

    //**********************************//
    //*         Inner classes          *//
    //**********************************//
    internal class TypefaceAdapter(private val context: Context)
        : RecyclerView.Adapter<TypefaceAdapter.Holder>() {
        private var items: MutableList<Pair<String, Typeface>> = mutableListOf()
        /**
         * Every change redraws all rows, so the previously checked radio button clears. The value
         * can become -1 through updateSelection.
         */
        private var selection: Int = 0
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        /**
         * getOrNull returns null both for -1 and for an index into an empty list.
         */
        val selectedName
            get() = items.getOrNull(selection)?.first

        fun updateSelection(name: String): Int {
            // Example: with items Serif and Mono, the name Mono gives 1. An unknown name gives -1,
            // so no row is checked.
            selection = items.map { it.first }.indexOf(name)
            return selection
        }

        fun addItem(data: Pair<String, Typeface>) {
            items.add(data)
            // The new item is always appended, so the inserted position is the last index.
            notifyItemInserted(items.size - 1)
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(context).inflate(R.layout.set_typeface_preference_item, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val (nameFull, typeface) = items[position]
            holder.name.text = nameFull
            holder.name.typeface = typeface
            holder.name.isChecked = position == selection
        }

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val name : RadioButton = itemView.findViewById(R.id.text)
            init {
                itemView.setOnClickListener {
                    // A tap on any part of the row checks it, not only a tap on the radio button.
                    selection = adapterPosition
                }
            }
        }
    }

    private class LoadFontsTask(fragment: TypefacePreferenceDialog)
        : AsyncTask<Void, Pair<String, Typeface>, Boolean>() {
        //Data
        private val fragment = WeakReference<TypefacePreferenceDialog>(fragment)
        //Lifecycle
        override fun onPreExecute() {
            fragment.get()?.progress?.visibility = View.VISIBLE
        }

        override fun onProgressUpdate(vararg values: Pair<String, Typeface>) {
            val adapter = fragment.get()?.list?.adapter as? TypefaceAdapter
            // Each publishProgress call passes exactly one pair, so first() is the whole update.
            adapter?.addItem(values.first())
        }
        //Main task
        override fun doInBackground(vararg params: Void?): Boolean {
            try {
                // If the fragment is gone or detached, the !! throws, the catch returns false, and
                // nothing is loaded.
                val assetMgr = fragment.get()!!.activity!!.assets
                val preference = fragment.get()!!.preference as TypefacePreference
                // Taking the minimum keeps index access in bounds when the arrays differ in
                // length. For example, 3 names and 2 asset paths load 2 fonts.
                for (i in 0 until minOf(preference.entries.size, preference.entryValues.size)) {
                    publishProgress(
                        Pair(preference.entries[i].toString(), Typeface.createFromAsset(assetMgr, preference.entryValues[i].toString()))
                    )
                }
            } catch (e: Exception) {
                // A failure on one asset stops the loop, but fonts published before it stay in the
                // list.
                return false
            }
            return true
        }

        override fun onPostExecute(result: Boolean) {
            fragment.get()?.let {
                it.progress.visibility = View.GONE
                if (result) {
                    val adapter = it.list.adapter as TypefaceAdapter
                    // Example: a name restored after rotation wins over the stored preference; on
                    // a fresh open nameToSet is blank, so the stored typeface is preselected.
                    val name = if (it.nameToSet.isNotBlank()) it.nameToSet else (it.preference as TypefacePreference).typeface
                    val position = adapter.updateSelection(name)
                    if (position > -1) {
                        it.list.layoutManager?.scrollToPosition(position)
                    }
                    // Cleared so that any later load uses the preference value instead of a stale
                    // restored name.
                    it.nameToSet = ""
                }
                (it.dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                    // Accept stays disabled when no font loaded, which also runs after a failed
                    // load.
                    isEnabled = it.list.adapter!!.itemCount > 0
                }
            }
        }
    }

    //**********************************//
    //*           Static API           *//
    //**********************************//
    companion object {
        /**
         * The key goes in the "key" argument, which PreferenceDialogFragmentCompat reads to find
         * its preference.
         */
        fun newInstance(key: String): TypefacePreferenceDialog {
            val fragment = TypefacePreferenceDialog()
            fragment.arguments = Bundle().apply {
                putString("key", key)
            }
            return fragment
        }
    }
}
