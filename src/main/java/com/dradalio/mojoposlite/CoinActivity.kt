/*
 * Shows the user's coin balance and a list whose one row plays a rewarded video ad; when the ad
 * grants a reward, one coin is added through AppSetting and the header is redrawn. onCreate calls
 * initApp, which must create AppSetting before the ads, header and list are set up, because the
 * reward callback and updateCoin both read it. The Google Play Billing path connects first, then
 * on an OK setup result queries the "donate10" in-app product and keeps its SkuDetails, which
 * donate10 passes to launchBillingFlow. Every call to finish reports RESULT_OK back to the caller.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.dradalio.mojoposlite.admanager.RewardVideoAds
import com.dradalio.mojoposlite.utils.BannerAdsManager

import kotlinx.android.synthetic.main.activity_coin.*

class CoinActivity : AppCompatActivity() {

    val TAG = "CoinActivity"
    val LICENSE_KEY = "YOUR_LICENSE_KEY"
    val MERCHANT_ID = "YOUR_MERCHANT_ID"

    private lateinit var billingClient: BillingClient

    // Set only inside the SKU details response, so donate10 needs that response to have arrived
    // first or the lateinit read throws.
    private lateinit var skuDetails: SkuDetails

    lateinit var appSetting: AppSetting
    lateinit var mRewardVideoAds : RewardVideoAds
    lateinit var mRecyclerViewAdapter: RecyclerViewAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coin)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }

        initApp()

    }

    // The order matters: appSetting has to exist before initAds registers the reward callback and
    // before updateCoin reads the balance, and the banner manager also receives it.
    fun initApp() {
        appSetting = AppSetting(this)
        initAds()
        updateCoin()
        initRecycleView()

        BannerAdsManager(appSetting, ads_view).intiAds()
    }

    private fun initPayment() {

        val builder = BillingClient.newBuilder(this)
        // The purchases-updated listener only logs the list it receives.
        builder.setListener { billingResult, list ->
            Log.d(TAG, list.toString())
        }
        builder.enablePendingPurchases()

        billingClient = builder.build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult?) {
                // The product query runs only on an OK response; any other code, or a null result,
                // leaves skuDetails unset.
                if (billingResult?.responseCode ==  BillingClient.BillingResponseCode.OK){
                    Log.d(TAG, "onBillingSetupFinished")
                    onResponseBilling()
                }
            }

            override fun onBillingServiceDisconnected() {

            }


        })


    }

    fun onResponseBilling(){
        var skuList = ArrayList<String>()
        skuList.add("donate10")

        var builder = SkuDetailsParams.newBuilder()
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        billingClient.querySkuDetailsAsync(builder.build(),object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult?, list: MutableList<SkuDetails>?) {
                Log.d(TAG, list.toString())
                // Takes the first returned entry, which matches the single SKU put in skuList.
                skuDetails = list!![0]

            }

        })

    }

    private fun donate10(){
        var builder = BillingFlowParams.newBuilder()
        val flowParams = builder.setSkuDetails(skuDetails).build()


        // Opens the Play purchase sheet over this activity using the stored SkuDetails.
        val billingResponseCode = billingClient.launchBillingFlow(this, flowParams)


    }

    private fun initAds() {
        mRewardVideoAds = RewardVideoAds(this)
        initRewardVideoAds()
    }

    private fun initRewardVideoAds(){

        // A reward adds exactly one coin, closes the ad and then refreshes the header, so the new
        // balance shows at once.
        mRewardVideoAds.onRewardedAction {
            appSetting.addCoin(1)
            mRewardVideoAds.close()
            Toast.makeText(this, getString(R.string.congratulations_you_get_more_coins), Toast.LENGTH_LONG).show()
            updateCoin()
        }

        // Closing early only shows a toast and leaves the balance unchanged.
        mRewardVideoAds.onClosedAction {
            Toast.makeText(this, getString(R.string.you_close_the_ad_before_getting_coin), Toast.LENGTH_LONG).show()
        }

        mRewardVideoAds.onVideoLoadedAction {

        }

        // All three callbacks are registered before the ad manager's initAds is called.
        mRewardVideoAds.initAds()

    }

    private fun updateCoin() {

        // The template gets the coin count as its only argument, so a stored balance of 5 is
        // formatted into the header as 5.
        v_coin.text = String.format(getString(R.string.template_coin_activity_header), appSetting.getCoinNumber())

    }

    // Each RowObject carries its own click action; the one row shows a reward ad when canShowAds
    // is true, and otherwise shows a toast.
    private fun getArrayMenu() : ArrayList<RowObject>{
        return arrayListOf(
            RowObject(getString(R.string.collect_more_coins), getString(R.string.watch_video_to_collect_more_coins), {
                if (mRewardVideoAds.canShowAds()) {
                    mRewardVideoAds.show()
                }else{
                    Toast.makeText(this, getString(R.string.still_can_not_collect_coins), Toast.LENGTH_LONG).show()
                }
            })

        )
    }

    private fun initRecycleView() {
        mRecyclerViewAdapter = RecyclerViewAdapter(this, getArrayMenu())

        recycler_view.setHasFixedSize(true)
        recycler_view.isNestedScrollingEnabled = false
        recycler_view.layoutManager = LinearLayoutManager(recycler_view.context)
        recycler_view.adapter = mRecyclerViewAdapter
    }

    // Holds a row's title, its description and the action to run when that row is tapped.
    class RowObject(
             var title : String,
             var desc : String,
             var onClick : () -> Unit
    )

    // Binds each RowObject to an inflated item_data_manage_menu view; the row count is the size of
    // rowObjectSet.
    class RecyclerViewAdapter(
            var context: Context,
            var rowObjectSet : ArrayList<RowObject>
    ) : RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {

            /**
             * Looks up the row by position at bind time and sets a fresh click listener on each
             * bind, so a recycled view runs the action of the row it now shows.
             */
            fun bindView(position: Int) {

                val rowObject = rowObjectSet[position]

                rowView.findViewById<TextView>(R.id.v_title).text = rowObject.title
                rowView.findViewById<TextView>(R.id.v_desc).text = rowObject.desc

                rowView.setOnClickListener {
                    rowObject.onClick()
                }
                
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val v = LayoutInflater.from(context).inflate(R.layout.item_data_manage_menu, parent, false)
            return ListViewHolder(v)
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        override fun getItemCount(): Int {
            return rowObjectSet.size
        }

        /**
         * Swaps in the whole new list and has every row redrawn, not just the ones that changed.
         */
        fun updateData(data : ArrayList<RowObject>){
            rowObjectSet = data
            notifyDataSetChanged()
        }

    }

    // Returns true for every item, so all menu selections count as handled, but only the home (Up)
    // button closes the screen.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    // The result is set before super.finish, so the caller receives RESULT_OK with an empty Intent
    // each time this screen closes through finish.
    override fun finish() {
        setResult(Activity.RESULT_OK, Intent())
        super.finish()
    }

}
