package com.dradalio.mojoposlite

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.ext.doVibrateTime
import com.dradalio.libs.ext.getBitmap
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.ui.checkout.DialogEditCartItem
import com.dradalio.mojoposlite.utils.ImageManager

import java.io.File
import java.io.FileOutputStream
import java.util.Date

/**
 * [ReceiptActivity] create bitmap image for share
 *  - convert layout in activity to bitmap image
 *  - required: AppSetting
 *
 * **/
class ReceiptActivity : AppCompatActivity(), View.OnClickListener {
  private val linearLayoutManager by lazy { LinearLayoutManager(this@ReceiptActivity) }

  private lateinit var frontShop: FrontShop
  private lateinit var appSetting: AppSetting
  private lateinit var recyclerViewAdapter: RecyclerViewAdapter
  private lateinit var productService: ProductService
  private lateinit var billService: BillService
  private lateinit var mImageManager: ImageManager
  var createdAtText: String = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_receipt)
    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      setDisplayShowHomeEnabled(true)
    }
    initApp()
  }

  fun initApp() {
    // This is captured once when the screen opens, so the on-screen date, the copied text and the
    // image file name all carry the same timestamp.
    createdAtText = "%s".format(
      DateTimeUtils.toHumanDateTime(Date())
    )
    appSetting = AppSetting(this)
    productService = ProductService(applicationContext)
    billService = BillService(applicationContext)
    frontShop = (application as MainApplication).getFrontShopVariable(this)
    mImageManager = ImageManager(applicationContext)

    // This screen requires a current bill; each `currentBill!!` throws if it is null.
    title = "${getString(R.string.charge)} ${frontShop.currentBill!!.name}"

    // set variable
    val v_shop_name = findViewById<TextView>(R.id.v_shop_name)
    v_shop_name.text = appSetting.shopName

    val v_created_at_date = findViewById<TextView>(R.id.v_created_at_date)
    v_created_at_date.text = createdAtText


    val v_text_sum = findViewById<TextView>(R.id.v_text_sum)

    v_text_sum.text = NumberFormatter
      .doFormatByCurrencyModel(
        number = frontShop.currentBill!!.cart.total,
        currencyModel = appSetting.currencyModel
      )

    createRecycleView()

    // init
    findViewById<AppCompatButton>(R.id.btn_back).setOnClickListener(this)
    findViewById<AppCompatButton>(R.id.btn_print).setOnClickListener(this)
    findViewById<ImageButton>(R.id.btn_content_copy).setOnClickListener(this)


  }


  /**
   *
   * function [onClick] receive event click and send right case statement to do
   *
   * parameter:
   *  - v: View?
   *
   * **/
  override fun onClick(v: View?) {
    // A null view is ignored, and ids other than the three registered buttons fall through with no
    // action.
    if (v != null) {
      when (v.id) {
        // Event call
        R.id.btn_back -> onClickBack()
        R.id.btn_print -> doPrint()
        R.id.btn_content_copy -> copyTextToClipboard()
      }
    }
  }

  private fun copyTextToClipboard(){

    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "Receipt Text" is only the clip's label; the content is the joined lines, one per receipt
    // row.
    val clip = ClipData.newPlainText("Receipt Text",
      getTextForCopy().joinToString("\n"))
    clipboard.setPrimaryClip(clip)

    // showing a toast message
    Toast.makeText(this, "คำลอกข้อความใบเสร็จ สำเร็จ !", Toast.LENGTH_SHORT).show()
    doVibrateTime(this, 50L)
  }




  private fun getTextForCopy(): ArrayList<String> {

    val receiptText = ArrayList<String>().apply {

      add(appSetting.shopName)
      add(createdAtText)
      add("---------------------------------------")
      // One line per item as "name price x qty = amount", with price and amount in the currency
      // format. For example, Tea at 20 with qty text 2 gives "Tea 20 x 2 = 40".
      frontShop.currentBill!!.cart.cartItems.forEachIndexed { index, cartItem ->
        add(
          "%s %s x %s = %s".format(
            cartItem.name,
            NumberFormatter
              .doFormatByCurrencyModel(
                number = cartItem.price,
                currencyModel = appSetting.currencyModel
              ),
            cartItem.qtyText,
            NumberFormatter
              .doFormatByCurrencyModel(
                number = cartItem.amount,
                currencyModel = appSetting.currencyModel
              )
          )
        )
      }


      add("---------------------------------------")
      add("รวมเงินทั้งสิ้น %s".format(
        NumberFormatter
          .doFormatByCurrencyModel(
            number = frontShop.currentBill!!.cart.total,
            currencyModel = appSetting.currencyModel
          )
      ))
    }

    return receiptText
  }

  /**
   * Convert views to bitmap
   * */
  private fun getBitmap(view: View): Bitmap {
    //Define a bitmap with the same size as the view
    val returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)

    //Bind a canvas to it
    val canvas = Canvas(returnedBitmap)

    // draw the view on the canvas
    view.draw(canvas)
    //return the bitmap
    return returnedBitmap
  }

  /**
   * Merge (concat) bitmap vertical into a new bitmap.width x sum bitmap.height
   * and will send to do [doShare] as bitmap share image for a vendor application
   * */
  private fun doPrint() {
    //-----------------------------------------------------------------------
    // Get all views as Bitmap with list for
    // generate back to required figure as Bitmap(width, sum heights)
    //-----------------------------------------------------------------------
    val listMatrix = listOf(
      getBitmap(view = findViewById<LinearLayout>(R.id.v_bill_header)),
      findViewById<RecyclerView>(R.id.recycler_view).getBitmap(),
      getBitmap(view = findViewById<ConstraintLayout>(R.id.v_bill_footer))
    )
    //-----------------------------------------------------------------------
    // find all views height for merge
    //-----------------------------------------------------------------------
    var totalHeight = 0
    // The list bitmap comes from an extension that may yield null; a null part adds no height and
    // is skipped when drawing. For example, header 200 px, list 900 px and footer 150 px give 1250
    // px.
    listMatrix.forEach { b -> totalHeight += b?.height ?: 0 }

    //-----------------------------------------------------------------------
    // generate new bitmap mWidth x sumHeights with
    // new color config are ARGB_8888
    //-----------------------------------------------------------------------
    val result = Bitmap.createBitmap(listMatrix[0]!!.width, totalHeight, Bitmap.Config.ARGB_8888)

    //-----------------------------------------------------------------------
    // merge all into a new bitmap
    //-----------------------------------------------------------------------
    val canvas = Canvas(result)
    var top = 0f
    val paint = Paint()
    // Parts are stacked in list order. With the heights above, the header is drawn at top 0, the
    // list at 200 and the footer at 1100.
    listMatrix.forEach { m ->

      m?.let {
        // draw view to canvas
        canvas.drawBitmap(it, 0f, top, paint)
        // reset top for a new
        top += it.height.toFloat()
      }
    }

    // share a bill
    doShare(result)
  }

  /**
   * share an image for popular application
   *  - store an image file in the public Pictures/MojoPosLite directory
   *  - share it through [androidx.core.content.FileProvider]
   * */
  private fun doShare(bitmap: Bitmap) {

    //-----------------------------------------------------------------------
    // store an image file
    //-----------------------------------------------------------------------
    val appDirName = "MojoPosLite"
    val pictureDir =
      File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appDirName)
        .path


    val path = File(pictureDir)

    if (!path.exists()) path.mkdirs()

    // createdAtText is set once in initApp, so sharing again from the same screen writes to the
    // same file name and overwrites the earlier image.
    val imageFile = File(path, "receipt $createdAtText.png")

    // A failure while writing is printed and shown, and nothing is shared.
    try {
      FileOutputStream(imageFile).use { fileOutputStream ->
        // PNG is lossless, so the quality value 85 has no effect on the output.
        // compress returns false, rather than throwing, when the stream can't take the image.
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream))
        fileOutputStream.flush()
      }
    } catch (e: Exception) {
      e.printStackTrace()
      Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
      return
    }

    //-----------------------------------------------------------------------
    // by response to generate form [androidx.core.content.FileProvider]
    //-----------------------------------------------------------------------

    val fileProviderUri =
      FileProvider.getUriForFile(this, "com.dradalio.mojoposlite.provider", imageFile)

    //-----------------------------------------------------------------------
    // share task
    //-----------------------------------------------------------------------
    val shareIntent = Intent().apply {
      action = Intent.ACTION_SEND
      type = "image/*"
      putExtra(
        Intent.EXTRA_SUBJECT, ""
      )
      putExtra(
        Intent.EXTRA_TEXT, ""
      )
      // The image goes out as a content URI from the FileProvider rather than a raw file path. The
      // authority string above has to match the provider's declared authority, or getUriForFile
      // throws.
      putExtra(
        Intent.EXTRA_STREAM, fileProviderUri
      );
    }

    // This line will show dialog which shows all apps
    startActivity(
      Intent.createChooser(
        shareIntent,
        getString(R.string.share_receipt_image)
      )
    )


  }

  /**
   * function for update UI all components on UI as items and total sum
   * */
  private fun updateUi() {

    recyclerViewAdapter.notifyDataSetChanged()
    val v_text_sum = findViewById<TextView>(R.id.v_text_sum)
    v_text_sum.text = NumberFormatter
      .doFormatByCurrencyModel(
        number = frontShop.currentBill!!.cart.total,
        currencyModel = appSetting.currencyModel
      )

  }

  /**
   * The system back press takes the same path as the back button, so the caller always receives
   * the result extras.
   */
  override fun onBackPressed() {
    onClickBack()
  }


  /**
   * Return to the calling activity with an unpaid result
   *
   * **/
  private fun onClickBack() {
    val intent: Intent = Intent().apply {
      putExtra(ArgumentExtra.RESULT_PAY, false)


      //check total

      if (frontShop.currentBill!!.cart.total == 0.0) {
        putExtra(ArgumentExtra.RESULT_MESSAGE, getString(R.string.no_product_to_charge))
      } else {
        putExtra(ArgumentExtra.RESULT_MESSAGE, getString(R.string.not_paid))
      }

    }
    setResult(Activity.RESULT_OK, intent)
    finish()
  }


  /**
   * initial create [RecyclerView] from [frontShop] cartItems
   * */
  private fun createRecycleView() {

    // create adapter linear
    recyclerViewAdapter = RecyclerViewAdapter();

    findViewById<RecyclerView>(R.id.recycler_view).apply {
      setHasFixedSize(true)

      isNestedScrollingEnabled = false

      // set layout manager
      layoutManager = linearLayoutManager

      // set adapter
      adapter = recyclerViewAdapter

    }

  }

  /**
   * Class for adapter for items in cart
   * */
  inner class RecyclerViewAdapter :
    RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {

    /**
     * The count is read from the current bill on every call, so notifyDataSetChanged in updateUi
     * picks up edited or removed items.
     */
    override fun getItemCount(): Int = frontShop.currentBill!!.cart.cartItems.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
      // Inflate the layout, initialize the View Holder

      val inflatedView: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.item_receipt_linear, parent, false)
      return ListViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
      return holder.bindView(position)
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    inner class ListViewHolder(private val rowView: View) :
      RecyclerView.ViewHolder(rowView) {

      // binding
      private val productName: TextView = rowView.findViewById(R.id.v_product_name)
      private val priceQty: TextView = rowView.findViewById(R.id.v_text_price_qty)
      private val amount: TextView = rowView.findViewById(R.id.v_text_amount)


      fun bindView(position: Int) {

        // View Holder Item
        val cartItem = frontShop.currentBill!!.cart.cartItems[position]

        productName.text = cartItem.name
        // The on-screen row puts two spaces before "x", while the copied text uses one.
        priceQty.text = "%s  x %s".format(
          NumberFormatter
            .doFormatByCurrencyModel(
              number = cartItem.price,
              currencyModel = appSetting.currencyModel
            ),
          cartItem.qtyText
        )
        amount.text = NumberFormatter
          .doFormatByCurrencyModel(
            number = cartItem.amount,
            currencyModel = appSetting.currencyModel
          )
      }

    }
  }


  /**
   * Open Dialog to edit cart item to product
   *
   *******************************************/
  private fun openDialogEdit(cartItem: CartItem) {


    val dialogEdit = DialogEditCartItem(
      context = this,
      currentBill = frontShop.currentBill!!,
      cartItem = cartItem,
      onDialogClick = object : DialogEditCartItem.OnDialogClick {

        override fun onPositiveClick(productName: String, qty: Double, description: String) {

          cartItem.name = productName
          cartItem.qty = qty
          cartItem.description = description
          // The new qty rederives the line values while unit cost and price stay the same. For
          // example, cost 30, price 50 and qty 2 give amountCost 60, amount 100 and profit 40.
          cartItem.amountCost = cartItem.cost.times(qty)
          cartItem.amount = cartItem.price.times(qty)
          cartItem.profit = cartItem.amount.minus(cartItem.amountCost)
          updateUi()
        }

        override fun onNegativeClick() {
        }

        // The dialog handles the removal; this refresh brings the list and the total in line with
        // the cart.
        override fun onDeleteClick() {
          updateUi()
        }
      }
    )

    dialogEdit.show()
  }

}
