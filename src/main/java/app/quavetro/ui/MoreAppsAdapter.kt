/*
 * Binds MoreAppItem entries to list rows, each showing the item's title and an icon. The icon
 * comes either from a drawable named by item.image for local items, or is loaded by Picasso from
 * item.image. getView inflates a row only when no recycled view is offered. It keeps the row's two
 * child views in a ViewHolder stored in the view's tag, so recycled rows skip findViewById.
 */
package app.quavetro.ui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

class MoreAppsAdapter(context: Context, private val layoutResId: Int, private val items: ArrayList<MoreAppItem>) : ArrayAdapter<MoreAppItem>(context, layoutResId, items) {

    private val resources: Resources = context.resources
    class ViewHolder {
        var titleView: TextView? = null
        var iconView: ImageView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view: View
        val holder: ViewHolder

        if (convertView == null) {

            // The adapter's context must be an Activity, or this cast throws when the first row is
            // inflated.
            val inflater = (context as Activity).layoutInflater
            view = inflater.inflate(layoutResId, parent, false)

            holder = ViewHolder()
            holder.titleView = view.findViewById<TextView>(R.id.tvAppName)
            holder.iconView = view.findViewById<ImageView>(R.id.ivAppIcon)

            view.tag = holder

        } else {
            view = convertView
            // A recycled view always carries a ViewHolder here, because every inflated row gets
            // one in its tag above.
            holder = convertView.tag as ViewHolder
        }

        val item = items[position]
        holder.titleView?.text = item.title

        if (item.isLocal)
        {
            // For local items, image is a drawable name; getIdentifier returns 0 when no drawable
            // has that name, and getDrawable throws for 0. A load still pending for a recycled
            // row is cancelled first, so it cannot replace the local icon.
            Picasso.get().cancelRequest(holder.iconView!!)
            val id = resources.getIdentifier(item.image, "drawable", context.packageName)
            holder.iconView!!.setImageDrawable(ContextCompat.getDrawable(context, id))
        }
        else {
            // NO_CACHE skips the memory-cache lookup, so each bind of a remote row requests the
            // image again instead of reusing a bitmap already held in memory.
            Picasso.get().load(item.image)
                .memoryPolicy(MemoryPolicy.NO_CACHE).into(holder.iconView)
        }
        return view
    }
}
