/*
 * Adapts a list of Locale objects to a Spinner, showing the locale's language name instead of the
 * default row text in both the closed and the drop-down rows.
 */
package app.settings.language

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import java.util.Locale

/**
 * Spinner adapter of locales, each shown by its language's display name.
 */
class LocaleAdapter(context: Context, locales: MutableList<Locale>) :
    ArrayAdapter<Locale>(context, android.R.layout.simple_spinner_item, locales) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        label(super.getView(position, convertView, parent), position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        label(super.getDropDownView(position, convertView, parent), position)

    /**
     * Both framework spinner layouts used here have a TextView root, so the cast holds; a null
     * item leaves the row blank.
     */
    private fun label(view: View, position: Int): View {
        (view as TextView).text = getItem(position)?.displayLanguage
        return view
    }
}
