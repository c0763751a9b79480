/*
 * Runs the cashier screen. It loads saved queued bills into the shared FrontShop, builds a two-tab
 * pager with a keypad and a product pad, and wires the toolbar, pay, undo and item-count controls
 * and a navigation drawer. Other screens are opened with startActivityForResult, and
 * onActivityResult refreshes the presenter and the product pad depending on which request returned
 * OK. The fragments are not kept in fields; each use looks them up by class simple name in the
 * support fragment manager. The bill queue is written back through QueueRecord when the queue
 * screen returns OK and whenever the activity finishes.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import cn.pedant.SweetAlert.SweetAlertDialog

import com.google.android.gms.ads.MobileAds
import com.dradalio.libs.DrawableMarker
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.PermissionManager
import com.dradalio.libs.ext.doVibrateTime
import com.dradalio.mojoposlite.admanager.RewardVideoAds
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.components.QueueRecord
import com.dradalio.mojoposlite.seed.DatabaseSeed
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.statics.RequestCode
import com.dradalio.mojoposlite.ui.cashier.CashierContract
import com.dradalio.mojoposlite.ui.cashier.CashierPresenter
import com.dradalio.mojoposlite.ui.cashier.KeypadFragment
import com.dradalio.mojoposlite.ui.cashier.ProductPadFragment
import com.dradalio.mojoposlite.utils.BannerAdsManager
import com.dradalio.mojoposlite.widget.TabFragmentPagerAdapter

import kotlinx.android.synthetic.main.activity_cashier.*

import org.jetbrains.anko.startActivity

class CashierActivity : BaseActivity(), CashierContract.SectionView {
    val TAG = "CashierActivity"

    /**
     * Built in initApp from the activity and frontShop, so any call before initApp has run throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var presenter: CashierContract.SectionPresenter

    /**
     * A copy of the keypad-first setting taken in initApp; onActivityResult compares it with the
     * live setting to decide whether the screen must be rebuilt.
     */
    private var currentIsSwitchKeypad: Boolean = false
    /**
     * A copy of the product pad column count taken in onCreate, used the same way as
     * currentIsSwitchKeypad.
     */
    var currentProductPadColumn: Int = 0

    lateinit var appSetting: AppSetting
    private lateinit var frontShop: FrontShop
    lateinit var mRewardVideoAds: RewardVideoAds

    private lateinit var cashierSound: MediaPlayer

    /**
     * Set by the drawer item listener and cleared in onDrawerClosed, so closing the drawer without
     * a new selection opens nothing.
     */
    private var navItemSelected = false
    private var checkedItem = 0

    private var mSectionsPagerAdapter: TabFragmentPagerAdapter? = null
    private lateinit var permissionManager: PermissionManager
    private var mProductPadFragment: ProductPadFragment? = null
    private lateinit var mQueueRecord: QueueRecord

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cashier)
        setSupportActionBar(toolbar)

        appSetting = AppSetting(this)
        currentProductPadColumn = appSetting.getProductPadColumnNumber()

        MobileAds.initialize(this, getString(R.string.admob_app_id))

        // The saved bills replace frontShop.shopBills only when the list is non-empty, and the
        // first bill is then selected; with nothing saved, the bills already held by the
        // application object stay as they are.
        mQueueRecord = QueueRecord(this.appSetting)
        frontShop = (this.application as MainApplication).getFrontShopVariable(this)
        if(mQueueRecord.getShopBills().size>0) {
            frontShop.shopBills = mQueueRecord.getShopBills()
            frontShop.selectBill(0)
        }
        // Must run after frontShop is assigned, because initApp builds the presenter from it.
        initApp()
    }

    override fun onStop() {
        super.onStop()
        Log.d("mojodebug","onStop");
    }

    override fun onPause() {
        super.onPause()
        Log.d("mojodebug","onPause");
    }

    override fun onDestroy() {
        super.onDestroy()
        // cashierSound is created in initApp, so the player is released here once the activity is
        // destroyed.
        cashierSound.release()
        Log.d("mojodebug","onDestroy");
    }

    /**
     * Matches on the simple class name, not on type; returns null when no fragments are attached
     * yet or none has that name, and the nullable cast lets that null through.
     */
    private fun getMKeyPadFragment(): KeypadFragment? {
        val fragmentList = this.supportFragmentManager.fragments
        if(fragmentList.isNotEmpty())
            return fragmentList.firstOrNull { it.javaClass.simpleName == "KeypadFragment" } as KeypadFragment?
        else
            return null
    }

    private fun getMProductPadFragment(): ProductPadFragment? {
        val fragmentList = this.supportFragmentManager.fragments
        if(fragmentList.isNotEmpty())
            return fragmentList.firstOrNull { it.javaClass.simpleName == "ProductPadFragment" } as ProductPadFragment?
        else
            return null
    }

    /**
     * Becomes true the first time the pager settles to idle, so that first idle state is the only
     * one that reloads the product list.
     */
    var haveProductTab = false

    override fun vShowTitle(billName: String, color: Int) {
        // An empty bill name falls back to the app name as the toolbar title.
        title = if (billName == "") getString(R.string.app_name) else billName
        toolbar.logo = BitmapDrawable(resources,
                DrawableMarker(this).getDrawableCustomerBitmap(color, 40, 4))
    }

    override fun vShowItemCount(itemCount: Int) {
        v_item_count.text = String.format(this.getString(R.string.product_d_items), itemCount)
    }

    override fun vShowSumText(sum: Double) {
        v_text_sum.text = NumberFormatter.doFormatByCurrencyModel(sum, appSetting.currencyModel)
    }

    fun doVibrate() {
        // Short pulse for taps on the undo button; doVibrateLong gives the longer one used when
        // checkout is refused.
        this.doVibrateTime(55)
    }

    fun doVibrateLong() {
        this.doVibrateTime(800)
    }

    /**
     * Order matters: the reward ad object must exist before the drawer can open the about screen,
     * and the tabs must exist before seeding, whose callback looks up the product pad. The
     * database is seeded here only if every wanted permission is already granted; otherwise
     * onRequestPermissionsResult seeds it.
     */
    private fun initApp() {
        cashierSound = MediaPlayer.create(this, R.raw.cashier)
        initAds()
        initNavView()
        currentIsSwitchKeypad = appSetting.isSwitchKeypad()
        initTab()
        permissionManager = PermissionManager(this, appSetting.permissionsWantedMap)
        if (permissionManager.checkAllPermission()) {
            seedDatabase()
        }
        presenter = CashierPresenter(this, frontShop)
        presenter.updateUi()
        initButton()
        presenter.updateUi()
    }

    private fun initNavView() {
        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setCheckedItem(R.id.nav_products)

        nav_view.setNavigationItemSelectedListener { item: MenuItem ->
            navItemSelected = true
            checkedItem = item.itemId
            drawer_layout.closeDrawer(GravityCompat.START)
            true
        }

        // The develop entry is hidden in every case, so its branch in onDrawerClosed is reached
        // only if the item becomes visible.
        nav_view.menu.findItem(R.id.nav_develop).isVisible = false

        if (!appSetting.enableLugentPay) {
            nav_view.menu.findItem(R.id.nav_line_lugent_pay).isVisible = false
        }

        // The QR payment and social group entries follow their settings directly, both true and
        // false.
        nav_view.menu.findItem(R.id.nav_qr_code_pay_setting).isVisible = appSetting.canUsePromptPay

        nav_view.menu.findItem(R.id.nav_fb_group).isVisible = appSetting.canLinkToSocial
        // This runs after the enableLugentPay check, so it keeps that check in the item's final
        // visibility.
        nav_view.menu.findItem(R.id.nav_line_lugent_pay).isVisible = appSetting.canLinkToSocial && appSetting.enableLugentPay

        val thisActivity = this
        drawer_layout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }

            override fun onDrawerOpened(drawerView: View) {

            }

            // Opens the chosen menu entry only after the drawer has closed
            override fun onDrawerClosed(drawerView: View) {
                // Acting on close rather than on selection lets the drawer finish closing before
                // the next screen starts.
                if (navItemSelected) {
                    when (checkedItem) {
                        R.id.nav_shop_setting -> NavigationUtil.startSettingActivity(thisActivity)
                        R.id.nav_products -> NavigationUtil.startProductActivity(thisActivity)
                        R.id.nav_coin -> NavigationUtil.startCoinActivity(thisActivity)
                        R.id.nav_category -> NavigationUtil.startCategoryActivity(thisActivity)
                        R.id.nav_line_lugent_pay -> NavigationUtil.startLineLugentPayActivity(thisActivity)
                        R.id.nav_backup -> NavigationUtil.startBackupActivity(thisActivity)
                        R.id.nav_bill_report -> NavigationUtil.startBillReportActivity(thisActivity)
                        R.id.nav_data_manage -> NavigationUtil.startDataManageActivity(thisActivity)
                        R.id.nav_develop -> NavigationUtil.startDeveloperSettingIntent(thisActivity)
                        R.id.nav_summary_report -> NavigationUtil.startReportActivity(thisActivity)
                        R.id.nav_about_this_app -> startAboutThisApp()
                        R.id.nav_qr_code_pay_setting -> NavigationUtil.startQrCodePaymentConfigActivity(thisActivity)
                        R.id.nav_fb_group -> NavigationUtil.startFacebookGroupActivity(thisActivity)
                        R.id.nav_printer_setting -> startPosPrinterActivity()
                    }
                    navItemSelected = false
                }
            }

            override fun onDrawerStateChanged(newState: Int) {

            }
        })
    }

    private fun startAboutThisApp() {
        // Uses request code 16, which none of the RequestCode branches in onActivityResult handle,
        // so the result is ignored.
        val startIntentFn = { startActivityForResult(Intent(this, AboutThisAppActivity::class.java), 16) }

        // When ads are due, the screen opens only from the rewarded callback, which also adds 1 to
        // the ad counter; closing the ad early shows a toast and opens nothing.
        if(appSetting.shouldShowAdsAboutThisApp) {
            Log.d("mojodebug","Show Ads")
            mRewardVideoAds.onRewardedAction({
                startIntentFn()
                appSetting.plusTimeAdsAboutThisApp(1)
            })
            mRewardVideoAds.onClosedAction({
                Toast.makeText(this,"ท่านปิดโฆษณาเข้าสู่เมนู", Toast.LENGTH_LONG).show()
            })
            mRewardVideoAds.assignListener()
            mRewardVideoAds.show()
        } else {
            startIntentFn()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Seeds on this request code without looking at grantResults, so a denied permission
            // still leads to seeding.
            RequestCode.ASK_MULTIPLE_PERMISSIONS -> {
                seedDatabase()
            }
        }
    }

    private fun seedDatabase() {
        // The callback calls the product pad with !!, so it throws if that fragment is not
        // attached when seeding completes.
        DatabaseSeed(this).doSeed {
            getMProductPadFragment()!!.initApp()
        }
    }

    private fun initTab() {
        // Each pair holds a tab title and a fragment class name for the adapter. By default the
        // numpad tab comes first; with the switch setting the array is reversed, so products is
        // tab 0.
        val fragments = arrayOf(Pair(getString(R.string.numpad), KeypadFragment::class.java.name), Pair(getString(R.string.products), ProductPadFragment::class.java.name))

        if (appSetting.isSwitchKeypad())
            fragments.reverse()
        mSectionsPagerAdapter = TabFragmentPagerAdapter(supportFragmentManager, fragments)
        view_pager.adapter = mSectionsPagerAdapter
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
                // For example, the first swipe that comes to rest loads the product list once;
                // later idle states skip it because haveProductTab stays true.
                if (state == ViewPager.SCROLL_STATE_IDLE && !haveProductTab) {
                    this@CashierActivity.getMProductPadFragment()!!.updateProductList()
                    haveProductTab = true
                }
            }
        })

        tab_layout.setupWithViewPager(view_pager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.ACTIVITY_SETTING && resultCode == Activity.RESULT_OK) {
            // Tab order and column count are read only while the screen is built, so a change to
            // either finishes and restarts this activity with its own intent; the finish override
            // saves the queue first.
            if (currentIsSwitchKeypad != appSetting.isSwitchKeypad() || currentProductPadColumn != appSetting.getProductPadColumnNumber()) {
                val intent = intent
                finish()
                startActivity(intent)
            }
        } else if ((requestCode == RequestCode.ACTIVITY_PRODUCT || requestCode == RequestCode.ACTIVITY_CATEGORY || requestCode == RequestCode.ACTIVITY_DATA_MANAGE) && resultCode == Activity.RESULT_OK) {
            presenter.updateUi()
            getMProductPadFragment()?.updateProductList()
            getMProductPadFragment()?.updateCategorySpinner()
        } else if (requestCode == RequestCode.ACTIVITY_CHECKOUT && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                val resultPay = data.getBooleanExtra(ArgumentExtra.RESULT_PAY, false)
                val message = data.getStringExtra(ArgumentExtra.RESULT_MESSAGE)

                // An empty message skips the dialog, but the UI still refreshes below; a missing
                // extra gives null, which is not equal to an empty string, so a dialog is still
                // shown.
                if(message != "") {
                    if (resultPay) {
                        val pDialog = SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Good job!")
                                .setContentText(message)
                        pDialog.show()
                        cashierSound.start()
                        // The success dialog plays the cashier sound and closes itself after 5000
                        // ms; the warning dialog below hides its confirm button row and closes
                        // after 2000 ms.
                        android.os.Handler().postDelayed({
                            pDialog.dismissWithAnimation()
                        }, 5000)
                    } else {
                        val pDialog = SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.warning))
                                .setContentText(message)
                        pDialog.show()
                        val btnOk = pDialog.getButton(SweetAlertDialog.BUTTON_CONFIRM)
                        (btnOk.parent as View).visibility = View.GONE
                        android.os.Handler().postDelayed({
                            pDialog.dismissWithAnimation()
                        }, 2000)
                    }
                }
                presenter.updateUi()
                getMProductPadFragment()?.updateProductList()
            }
        } else if (requestCode == RequestCode.ACTIVITY_CART && resultCode == Activity.RESULT_OK) {
            presenter.updateUi()
            getMProductPadFragment()?.updateProductList()
        } else if (requestCode == RequestCode.ACTIVITY_QUEUE && resultCode == Activity.RESULT_OK) {
            // The queue screen may have changed the bills, so they are saved before the UI
            // refreshes.
            mQueueRecord.save(frontShop.shopBills)
            presenter.updateUi()
            getMProductPadFragment()?.updateProductList()
        } else if (requestCode == RequestCode.ACTIVITY_SCAN_BARCODE && resultCode == Activity.RESULT_OK) {
            presenter.updateUi()
        }
        // The superclass gets the result after this screen's own handling, whatever the request
        // code.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initButton() {
        toolbar.setOnClickListener { startQueueActivity() }

        btn_pay.setOnClickListener {
            startCheckOutActivity()
        }

        btn_undo_add.setOnClickListener {
            // Removes the newest cart item and refreshes both pads; the !! lookups throw if the
            // product pad is not attached.
            this.undoCartItem()
            this.getMProductPadFragment()!!.updateProductList()
            this.getMProductPadFragment()!!.clearLastProduct()
            presenter.updateUi()
            doVibrate()
        }

        // A long press clears the whole cart, and returning true consumes the event so the
        // ordinary click does not also undo.
        btn_undo_add.setOnLongClickListener {
            this.clearAllProduct()
            doVibrate()
            true
        }

        v_item_count.setOnClickListener {
            startCartActivity()
        }
    }

    private fun undoCartItem() {
        // An empty cart leaves everything unchanged; otherwise only the last added item is
        // removed. currentBill must not be null here.
        if (frontShop.currentBill!!.cart.cartItems.size > 0) {
            frontShop.currentBill!!.cart.cartItems.let { it.remove(it.last()) }
            presenter.updateUi()
        }
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and asks to confirm exit only when the drawer is
        // already closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            confirmExitByDialog()
        }
    }

    private fun confirmExitByDialog() {
        SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
            .setTitleText("แน่ใจแล้วใช่ไหม")
            .setContentText("คุณต้องการออกจากโปรแกรม")
            .setConfirmText("ใช่")
            .setCancelText("ไม่")
            .setConfirmClickListener { sDialog ->
                sDialog.dismiss()
                finish()
            }
            .show()
    }

    /**
     * Every path that calls finish, including the exit dialog and the settings restart, saves the
     * current bills first.
     */
    override fun finish() {
        mQueueRecord.save(frontShop.shopBills)
        super.finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.cashier, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_delete_sweep -> {
                clearAllProduct()
                true
            }
            1 -> {
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun clearAllProduct() {
        // Clears the cart, then resets the last product on the product pad and the keypad number;
        // both fragment lookups use !!, so each pad must be attached.
        frontShop.currentBill!!.cart.clearItems()
        presenter.updateUi()
        this.getMProductPadFragment()!!.clearLastProduct()
        this.getMKeyPadFragment()!!.resetNumber()
    }

    private fun startCheckOutActivity() {
        // When checkout is refused, a warning with no confirm button closes itself after 3000 ms
        // and the long vibration plays.
        if (frontShop.canCheckOut()) {
            startActivityForResult(Intent(this, CheckoutActivity::class.java), RequestCode.ACTIVITY_CHECKOUT)
        } else {
            val pDialog = SweetAlertDialog(this,SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Warning !")
                .setContentText(getString(R.string.choose_products_before_charging))
            pDialog.show()
            val btnOk = pDialog.getButton(SweetAlertDialog.BUTTON_CONFIRM)
            (btnOk.parent as View).visibility = View.GONE
            android.os.Handler().postDelayed({
                pDialog.dismissWithAnimation()
            }, 3000)
            doVibrateLong()
        }
    }

    private fun startCartActivity() {
        val intent = Intent(this, CartActivity::class.java)
        // Passes the current bill's checkout cart; with no current bill the extra is null.
        intent.putExtra(ArgumentExtra.CART, frontShop.currentBill?.getCartForCheckOut())
        startActivityForResult(intent, RequestCode.ACTIVITY_CART)
    }
    private fun startQueueActivity() {
        val intent = Intent(this, QueueActivity::class.java)
        startActivityForResult(intent, RequestCode.ACTIVITY_QUEUE)
    }

    private fun initAds() {
        mRewardVideoAds = RewardVideoAds(this)
        initBannerAd()
    }

    private fun initBannerAd() {
        val bannerAdsManager = BannerAdsManager(appSetting, ads_view)
        // The banner is handled through BannerAdsManager, which takes the settings and the
        // ads_view.
        bannerAdsManager.intiAds()
    }

    fun startPosPrinterActivity() {
        startActivity<PosPrinterSettingActivity>()
    }
}
