/*
 * Shows the saved categories in a searchable list and sends the user to CategoryInputActivity to
 * add or edit one. findAll fills baseRows, and filterByName builds the displayed list from
 * baseRows and textQuery and passes it to the adapter. Tapping the add button or a row goes
 * through edit, whose editClick flag blocks a second launch until onActivityResult. On return,
 * Glide's disk cache is cleared off the main thread, then the list is reloaded and the current
 * query applied again on the UI thread.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dradalio.libs.ext.setAutoFabHind
import com.dradalio.mojoposlite.database.Category
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.statics.RequestCode
import com.dradalio.mojoposlite.ui.category.CategoryContract
import com.dradalio.mojoposlite.ui.category.CategoryInputActivity
import com.dradalio.mojoposlite.utils.BannerAdsManager
import com.dradalio.mojoposlite.utils.ImageManager
import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

class CategoryActivity : AppCompatActivity(), CategoryContract.SectionView, View.OnClickListener {

    private lateinit var appSetting: AppSetting
    private lateinit var mCategoryService: CategoryService
    private lateinit var mRecyclerViewAdapter: RecyclerViewAdapter
    private lateinit var searchView: SearchView
    private lateinit var recyclerView: RecyclerView
    private lateinit var mImageManager: ImageManager
    /**
     * Unfiltered rows from the last findAll; the displayed list is always derived from this.
     */
    private var baseRows = arrayListOf<Category>()
    private val adRequest = AdRequest.Builder()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)

        // Show up (back) button
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)
        }

        // Runs after setContentView because initApp and createRecycleView look up views by id.
        initApp()
    }

    fun initApp() {
        appSetting = AppSetting(this)
        mCategoryService = CategoryService(this)
        mImageManager = ImageManager(this)

        createRecycleView()

        val fabView: View = findViewById(R.id.btn_add)
        fabView.setOnClickListener(this)

        var ads_view = findViewById<AdView>(R.id.ads_view)
        BannerAdsManager(appSetting ,ads_view).intiAds()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_add -> {
                add()
            }
        }
    }

    private fun createRecycleView() {

        // At first the adapter and baseRows share this one list object, until changeData swaps the
        // adapter's reference.
        baseRows = mCategoryService.findAll() as ArrayList<Category>
        mRecyclerViewAdapter = RecyclerViewAdapter(baseRows)

        val rv = findViewById<RecyclerView>(R.id.recycler_view)
        rv.setHasFixedSize(true)
        rv.isNestedScrollingEnabled = false;

        rv.setLayoutManager(LinearLayoutManager(baseContext))
        rv.setAdapter(mRecyclerViewAdapter)

        var fab = findViewById<FloatingActionButton>(R.id.btn_add)

        findViewById<RecyclerView>(R.id.recycler_view).setAutoFabHind(fab)

    }

    /**
     * Guards against rapid double taps opening two input screens; only onActivityResult clears it.
     */
    var editClick = false
    fun add() {
        // Adding reuses edit with a Category whose numeric fields are 0 and whose text fields are
        // empty.
        edit(Category(0, "", "", "", 0))
    }

    fun edit(category: Category) {
        if (!editClick) {
            editClick = true
            val intent = Intent(this, CategoryInputActivity::class.java)
            // The Category travels as an intent extra, so it has to be a type putExtra accepts.
            intent.putExtra(ArgumentExtra.ROW, category)
            startActivityForResult(intent, RequestCode.ACTIVITY_CATEGORY_INPUT)
        }
    }

    fun updateBaseRow() {
        // Only reassigns baseRows; the screen changes only when filterByName next calls
        // changeData.
        baseRows = mCategoryService.findAll() as ArrayList<Category>
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cleared for every result, including a cancelled one, so the user can open the input
        // screen again.
        editClick = false

        when (requestCode) {
            RequestCode.ACTIVITY_CATEGORY_INPUT -> {
                // Glide's clearDiskCache must not run on the main thread. Clearing it means
                // changed category images load again instead of coming from the cache, and the
                // list reload waits until the clear is done.
                doAsync {
                    Glide.get(applicationContext).clearDiskCache();
                    activityUiThread {
                        updateBaseRow()
                        filterByName()
                    }
                }
            }

        }
    }

    inner class RecyclerViewAdapter(var dataSet: ArrayList<Category>) : RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {

        /**
         * Replaces the adapter's list reference and redraws every row.
         */
        fun changeData(arrayListData: ArrayList<Category>) { //filter name
            dataSet = arrayListData
            Log.d("mojodebug", "changeData " + dataSet.toString())
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val rowView = LayoutInflater.from(baseContext).inflate(R.layout.item_category_content_linear, parent, false)
            return ListViewHolder(rowView)
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {
            private val name: TextView = rowView.findViewById(R.id.v_created_at)
            private val description: TextView = rowView.findViewById(R.id.v_name)
            private val image: ImageView = rowView.findViewById(R.id.v_image)

            fun bindView(position: Int) {

                val row = dataSet[position]

                try {
                    // Loads the file under "category/" plus the row's image_filename; if that load
                    // fails, the error request shows the ic_cube mipmap instead.
                    Glide.with(baseContext)
                            .load(mImageManager.getImageFilePath("category/" + row.image_filename))
                            .error(Glide.with(baseContext).load(R.mipmap.ic_cube))
                            .into(image)
                } catch (e: Exception) {

                }

                name.setText(row.name)
                description.setText(row.description)


                // Both branches are needed because holders are recycled: with 3 rows, the holder
                // at position 2 hides its divider, and if it is later reused for position 0 it
                // must show it again.
                if (position == itemCount - 1) {
                    rowView.findViewById<View>(R.id.divider_row).visibility = View.GONE
                } else {
                    rowView.findViewById<View>(R.id.divider_row).visibility = View.VISIBLE
                }

                // Uses the bound position to read from whatever list the adapter holds at click
                // time.
                rowView.setOnClickListener { v -> edit(dataSet[position]) }
            }

        }
    }

    /**
     * Kept between calls so that reloading after the input screen returns applies the same search
     * again.
     */
    var textQuery = ""
    fun filterByName(queryString: String) {
        textQuery = queryString
        filterByName()
    }

    fun filterByName() {
        // An empty query passes baseRows itself, not a copy.
        if (textQuery == "") {
            mRecyclerViewAdapter.changeData(baseRows)
        } else {

            val filterArray: ArrayList<Category> = arrayListOf<Category>()
            for (row in baseRows) {
                // ignoreCase is false, so the match is case-sensitive: the query "Dr" matches
                // "Drinks" but not "drinks".
                if (row.name.contains(textQuery, false)) {
                    filterArray.add(row)
                }
            }
            mRecyclerViewAdapter.changeData(filterArray)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.category, menu)


        val item = menu.findItem(R.id.action_search)
        // searchView is assigned only here, once the options menu is created.
        searchView = item.actionView as SearchView
        searchView.queryHint = "คันหาหมวดหมู่..."
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filters on every keystroke; submitting adds nothing because the list already matches
            // the query.
            override fun onQueryTextChange(newText: String): Boolean {
                filterByName(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }
        })


        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                // The up button ends the screen through the overridden finish below.
                finish()
            }
        }

        return true
    }

    /**
     * Every call to finish sets RESULT_OK with an empty intent, so the calling screen gets OK
     * whether the user leaves by the up button or in another way.
     */
    override fun finish() {
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        super.finish()
    }

}
