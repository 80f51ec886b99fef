/*
 * Shows a modal five-star rating dialog that a back press or outside touch cannot close, so only
 * its two buttons dismiss it. Tapping star n fills stars 1 to n and empties the rest. It also
 * stores n in a local rating that the button listeners read later. Exit with a rating writes 99999
 * to OPENCOUNT in the application's preferences, and for three stars or more it opens the app's
 * Play Store page. Exit without a rating only shows a toast. Cancel closes the dialog and resets
 * OPENCOUNT to 0.
 */
package app.quavetro.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import com.belveren.quavetro.MainTTSApplication

class RatingDialogHelper {
    fun show(ctx: Context)
    {
        // Zero means no star chosen yet. The listener lambdas capture this local and change it, so
        // Exit sees the latest tap.
        var rating = 0
        val dialog = Dialog(ctx, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_rate)

        // Width comes from the screen width and height from the screen height: a 1080 x 1920 px
        // screen gives a 972 x 1728 px window.
        dialog.window?.setLayout((ctx.resources.displayMetrics.widthPixels * 0.9).toInt(),(ctx.resources.displayMetrics.heightPixels * 0.9).toInt())
        val ivStar1: ImageView = dialog.findViewById(R.id.ivStar1)
        val ivStar2: ImageView = dialog.findViewById(R.id.ivStar2)
        val ivStar3: ImageView = dialog.findViewById(R.id.ivStar3)
        val ivStar4: ImageView = dialog.findViewById(R.id.ivStar4)
        val ivStar5: ImageView = dialog.findViewById(R.id.ivStar5)


        // Each star listener repaints all five stars. Tapping star 2 after star 4 therefore
        // empties stars 3 and 4 again and sets rating to 2.
        ivStar1.setOnClickListener { v : View? ->
            ivStar1.setImageResource(R.drawable.star_full)
            ivStar2.setImageResource(R.drawable.star_empty)
            ivStar3.setImageResource(R.drawable.star_empty)
            ivStar4.setImageResource(R.drawable.star_empty)
            ivStar5.setImageResource(R.drawable.star_empty)
            rating=1
        }

        ivStar2.setOnClickListener { v : View? ->
            ivStar1.setImageResource(R.drawable.star_full)
            ivStar2.setImageResource(R.drawable.star_full)
            ivStar3.setImageResource(R.drawable.star_empty)
            ivStar4.setImageResource(R.drawable.star_empty)
            ivStar5.setImageResource(R.drawable.star_empty)
            rating=2
        }

        ivStar3.setOnClickListener { v: View? ->
            ivStar1.setImageResource(R.drawable.star_full)
            ivStar2.setImageResource(R.drawable.star_full)
            ivStar3.setImageResource(R.drawable.star_full)
            ivStar4.setImageResource(R.drawable.star_empty)
            ivStar5.setImageResource(R.drawable.star_empty)
            rating=3
        }

        ivStar4.setOnClickListener { v : View? ->
            ivStar1.setImageResource(R.drawable.star_full)
            ivStar2.setImageResource(R.drawable.star_full)
            ivStar3.setImageResource(R.drawable.star_full)
            ivStar4.setImageResource(R.drawable.star_full)
            ivStar5.setImageResource(R.drawable.star_empty)
            rating=4
        }

        ivStar5.setOnClickListener { v : View? ->
            ivStar1.setImageResource(R.drawable.star_full)
            ivStar2.setImageResource(R.drawable.star_full)
            ivStar3.setImageResource(R.drawable.star_full)
            ivStar4.setImageResource(R.drawable.star_full)
            ivStar5.setImageResource(R.drawable.star_full)
            rating=5
        }


        dialog.findViewById<Button>(R.id.btnExit).setOnClickListener { v : View? ->
            if (rating > 0) {
                dialog.dismiss()
                val app = ctx.applicationContext as MainTTSApplication
                // Any rating from 1 to 5 stores 99999, even when the store page is not opened;
                // Cancel stores 0 instead.
                app.sharedPreferencesEditor.putInt("OPENCOUNT", 99999).apply()
                // For example, rating 2 only closes the dialog and saves the count, while rating 3
                // also opens the store page.
                if (rating >= 3) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The store link is built from this app's own package name, so it always
                    // points at the running app's listing.
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+ctx.packageName))
                    ctx.startActivity(intent)
                }
            }
            else
            {
                Toast.makeText(ctx,"Please select stars to rate!",Toast.LENGTH_SHORT).show()
            }
        }
        dialog.findViewById<Button>(R.id.btnCancel).setOnClickListener { v : View? ->
            dialog.dismiss()
            val app = ctx.applicationContext as MainTTSApplication
            app.sharedPreferencesEditor.putInt("OPENCOUNT", 0).apply()
        }
        dialog.show()
    }

}
