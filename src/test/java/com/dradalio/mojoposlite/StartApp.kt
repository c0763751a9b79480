package com.dradalio.mojoposlite

import android.app.AlertDialog as FrameworkAlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.pedant.SweetAlert.SweetAlertDialog
import kotlinx.android.synthetic.main.activity_cashier.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * Starts the app as Android does, with Robolectric as its host: MainApplication and the launcher
 * activity from the manifest, on a fresh data folder. Run with `mvn -q -Pstart test`; not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Robolectric's MediaPlayer plays nothing: it is told the length of each sound file it opens
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val controller = Robolectric.buildActivity(CashierActivity::class.java).setup()
        val activity = controller.get()
        println("Application: ${activity.application.javaClass.name}")

        // first run: the app asks for its permissions; the user agrees and Android grants them
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        println("Dialog: " + ask.findViewById<TextView>(android.R.id.message)!!.text)
        ask.getButton(FrameworkAlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val wanted = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*wanted.requestedPermissions)
        activity.onRequestPermissionsResult(wanted.requestCode, wanted.requestedPermissions,
                IntArray(wanted.requestedPermissions.size))
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as? SweetAlertDialog)?.let {
            println("Dialog: " + it.findViewById<TextView>(R.id.title_text).text + " - " +
                    it.findViewById<TextView>(R.id.content_text).text)
            it.dismiss()
        }

        println("Title: ${activity.title}")
        for (i in 0 until activity.tab_layout.tabCount) println("Tab: ${activity.tab_layout.getTabAt(i)!!.text}")
        println("Items: ${activity.v_item_count.text}")
        println("Total: ${activity.v_text_sum.text}")

        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/cashier.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
