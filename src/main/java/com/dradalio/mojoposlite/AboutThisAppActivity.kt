/*
 * Shows the about-this-app screen and fills its detail TextView with an HTML string resource
 * rendered as styled text.
 */
package com.dradalio.mojoposlite

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class AboutThisAppActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_this_app_activity)

        // API 24 (N) added the overload that takes flags. Older devices use the one-argument form,
        // and its deprecation warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.v_about_app_detail).text = Html.fromHtml(
                getString(R.string.about_this_app_detail),
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            @Suppress("DEPRECATION") findViewById<TextView>(R.id.v_about_app_detail).text =
                Html.fromHtml(getString(R.string.about_this_app_detail))
        }

    }
}
