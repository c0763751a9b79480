/*
 * Robolectric tests drive the cashier's navigation drawer and the screens it opens. They check
 * which activity or link each entry starts and with which request code, and that preferences saved
 * on the settings screen are read back through AppSetting. They also check that a keypad or column
 * change makes the cashier finish and restart with the new layout, that the coin screen's video
 * adds one coin, and that every manifest activity inflates some content. Started intents are read
 * from the launching activity's shadow, and results are fed back with receiveResult so the
 * cashier's own result handling runs.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.text.Html
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.mojoposlite.components.Cart
import com.dradalio.mojoposlite.database.Bill
import com.dradalio.mojoposlite.database.Category
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.ui.cashier.ProductPadFragment
import kotlinx.android.synthetic.main.activity_cashier.*
import kotlinx.android.synthetic.main.activity_coin.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    private fun startCashier(intent: Intent? = null): CashierActivity {
        // Every data source gets a 300 ms track with no preparation delay, because the shadow
        // player has no media of its own; the provider is set before the cashier is built so a
        // player it prepares during setup is covered.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // The optional intent lets a test replay the restart intent a finishing cashier started,
        // as the keypad test does.
        return Robolectric.buildActivity(CashierActivity::class.java, intent).setup().get().also { settle() }
    }

    /** Taps a drawer entry; the screen opens once the drawer has closed. */
    private fun pick(cashier: CashierActivity, itemId: Int) {
        // Opening and closing without animation makes the close take effect at once; the started
        // intent is only queued after closeDrawer and settle(), so the three calls must stay in
        // this order.
        cashier.drawer_layout.openDrawer(GravityCompat.START, false)
        cashier.nav_view.menu.performIdentifierAction(itemId, 0)
        cashier.drawer_layout.closeDrawer(GravityCompat.START, false)
        settle()
    }

    @Test
    @Config(qualifiers = "th-rTH") // the PromptPay entry shows on Thai devices only
    fun eachDrawerEntryOpensItsScreenWithTheRequestCodeTheCashierHandles() {
        val cashier = startCashier()
        // Each triple is the menu id, the expected activity class name and the expected request
        // code; -1 is what Activity.startActivity passes on, so it marks an entry opened without
        // waiting for a result.
        val screens = listOf(
                Triple(R.id.nav_shop_setting, SettingsActivity::class.java.name, 10),
                Triple(R.id.nav_products, ProductActivity::class.java.name, 12),
                Triple(R.id.nav_coin, CoinActivity::class.java.name, 26),
                Triple(R.id.nav_category, CategoryActivity::class.java.name, 13),
                Triple(R.id.nav_backup, BackupActivity::class.java.name, 17),
                Triple(R.id.nav_bill_report, BillReportActivity::class.java.name, 16),
                Triple(R.id.nav_data_manage, DataManageActivity::class.java.name, 25),
                Triple(R.id.nav_summary_report, MonthReportActivity::class.java.name, -1),
                Triple(R.id.nav_qr_code_pay_setting, QrcodePaymentConfigActivity::class.java.name, 24),
                Triple(R.id.nav_printer_setting, PosPrinterSettingActivity::class.java.name, -1))
        // nextStartedActivityForResult takes one intent off the queue per tap, so an entry that
        // starts nothing leaves null here and the test fails on started.intent.
        for ((itemId, screen, requestCode) in screens) {
            assertTrue(cashier.nav_view.menu.findItem(itemId).isVisible)
            pick(cashier, itemId)
            val started = shadowOf(cashier).nextStartedActivityForResult
            assertEquals(screen, started.intent.component!!.className)
            // The class name is the assertion message, so a failure names the screen whose request
            // code differs.
            assertEquals(screen, requestCode, started.requestCode)
        }
        // Both link entries must start ACTION_VIEW on the URI in their string resource; only the
        // group link expects a result, with code 206.
        for ((itemId, link, requestCode) in listOf(Triple(R.id.nav_line_lugent_pay, R.string.link_line_lugent_pay, -1),
                Triple(R.id.nav_fb_group, R.string.link_facebook_group, 206))) {
            pick(cashier, itemId)
            val started = shadowOf(cashier).nextStartedActivityForResult
            assertEquals(Intent.ACTION_VIEW, started.intent.action)
            assertEquals(Uri.parse(cashier.getString(link)), started.intent.data)
            assertEquals(requestCode, started.requestCode)
        }

        // About: the first time a day it opens after the rewarded video, later the same day at once
        assertTrue(AppSetting(cashier).shouldShowAdsAboutThisApp)
        pick(cashier, R.id.nav_about_this_app)
        assertEquals(AboutThisAppActivity::class.java.name, shadowOf(cashier).nextStartedActivity.component!!.className)
        assertFalse(AppSetting(cashier).shouldShowAdsAboutThisApp)
        pick(cashier, R.id.nav_about_this_app)
        // The second tap's intent builds the About screen, whose detail text must equal the
        // resource rendered as compact HTML; the "<" check fails if tags were shown raw.
        val about = Robolectric.buildActivity(AboutThisAppActivity::class.java, shadowOf(cashier).nextStartedActivity).setup().get()
        val text = about.findViewById<TextView>(R.id.v_about_app_detail).text.toString()
        assertEquals(Html.fromHtml(about.getString(R.string.about_this_app_detail), Html.FROM_HTML_MODE_COMPACT).toString(), text)
        assertTrue(text.isNotBlank() && !text.contains("<"))
    }

    @Test
    fun settingsAreReadByAppSettingAndTheCashierRebuildsWhenKeypadOrderOrColumnsChange() {
        val cashier = startCashier()
        // The numeric pad is the first tab until switch_keypad is turned on; the restarted
        // cashier's first tab is then the products tab.
        assertEquals(cashier.getString(R.string.numpad), cashier.tab_layout.getTabAt(0)!!.text)
        // Both the intent and the screen are returned so back() can answer that same intent, which
        // Robolectric matches to its request code.
        fun openSettings(): Pair<Intent, SettingsActivity> {
            pick(cashier, R.id.nav_shop_setting)
            val intent = shadowOf(cashier).nextStartedActivityForResult.intent
            return Pair(intent, Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get())
        }
        fun back(intent: Intent, settings: SettingsActivity) {
            settings.finish()
            // finish() must have recorded RESULT_OK even when nothing was edited; that code is
            // what the cashier receives.
            assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
            shadowOf(cashier).receiveResult(intent, shadowOf(settings).resultCode, null)
        }

        // nothing changed: the cashier stays
        openSettings().let { back(it.first, it.second) }
        assertFalse(cashier.isFinishing)

        // Setting values on the framework preferences stores them as a user's edit would, so
        // AppSetting can read them without the screen closing first.
        val (intent, settings) = openSettings()
        val screen = settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        (screen.findPreference("product_pad_column_num") as EditTextPreference).text = "5"
        (screen.findPreference("switch_keypad") as SwitchPreference).isChecked = true
        (screen.findPreference("percent_cost") as EditTextPreference).text = "30"
        (screen.findPreference("currency") as ListPreference).value = "LAK"
        (screen.findPreference("shop_name") as EditTextPreference).text = "Mojo Shop"
        val setting = AppSetting(cashier)
        assertEquals(5, setting.getProductPadColumnNumber())
        assertTrue(setting.isSwitchKeypad())
        assertEquals(30, setting.percentCost)
        assertEquals("LAK", setting.currencyModel.code)
        // LAK is expected to be the second entry of currency_text, index 1.
        assertEquals(cashier.resources.getStringArray(R.array.currency_text)[1], setting.currencyText)
        assertEquals("Mojo Shop", setting.shopName)

        back(intent, settings)
        // After the keypad order and column count change, the cashier is expected to finish itself
        // and start a new cashier instead of rebuilding in place.
        assertTrue(cashier.isFinishing)
        val again = startCashier(shadowOf(cashier).nextStartedActivity)
        assertEquals(again.getString(R.string.products), again.tab_layout.getTabAt(0)!!.text)
        val pad = again.supportFragmentManager.fragments.first { it is ProductPadFragment }
        val grid = pad.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        // The column setting of 5 must become the span count of the restarted product pad's grid.
        assertEquals(5, (grid.layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun watchingTheRewardedVideoAddsOneCoin() {
        val coin = Robolectric.buildActivity(CoinActivity::class.java).setup().get()
        settle()
        // The header starts at 10 coins; the first row of the list is the video offer, and one
        // completed view makes it 11.
        assertEquals(String.format(coin.getString(R.string.template_coin_activity_header), 10), coin.v_coin.text.toString())
        coin.recycler_view.getChildAt(0).performClick()
        settle()
        assertEquals(String.format(coin.getString(R.string.template_coin_activity_header), 11), coin.v_coin.text.toString())
        assertEquals(11, AppSetting(coin).getCoinNumber())
        assertEquals(coin.getString(R.string.congratulations_you_get_more_coins), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun everyDeclaredActivityOpens() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // Each activity in the package manifest is started once, so adding or removing one must
        // change the expected count of 25.
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<MainApplication>()
        val bill = Bill(1, Date(), 50.0, 100.0, 0.0, 50.0, 50.0, 20.0, "cash", "", "", null, Cart(), "1", "")
        val activities = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!
        assertEquals(25, activities.size)
        for (info in activities) {
            // Every screen gets a bill, a title and a row extra; the row is a Category only for
            // CategoryInputActivity and a Product for all others.
            val intent = Intent(app, Class.forName(info.name))
                    .putExtra("bill", bill).putExtra("activity_title", "Scan").putExtra("row", if (info.name.endsWith("CategoryInputActivity"))
                        Category(0, "", "", "", 0) else Product(0, "", "", 0.0, 0.0, "", 0, "", null, 0, null, 1))
            val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
            settle()
            // The class name is the message, so a screen that inflates nothing is named when
            // android.R.id.content has no child.
            assertTrue(info.name, activity.findViewById<ViewGroup>(android.R.id.content).childCount > 0)
        }
    }
}
