/*
 * Shows the current bill's receipt as an image, lets the user share that image as a PNG file or
 * copy a plain-text version, and always reports "not paid" when the screen closes. onCreate reads
 * five money amounts from the launching intent, then initApp sets up settings and services, takes
 * the shared FrontShop from the application, and starts rendering. makeReceiptBitmap renders
 * inside doAsync and stores the result in receiptBitmap, which the share button reads. Until that
 * callback has run, tapping the share button does nothing. Every method reads
 * frontShop.currentBill with !!, so the screen needs a current bill to be set before it opens.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.FileProvider
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.bluetoothprinter.ReceiptBitmapBuilder
import com.dradalio.libs.ext.doVibrateTime
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.database.Bill
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.statics.PaymentMethod
import com.dradalio.mojoposlite.utils.ImageManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Date

class ReceiptBitmapActivity : AppCompatActivity() {
  private lateinit var appSetting: AppSetting

  private lateinit var productService: ProductService
  private lateinit var billService: BillService
  private lateinit var frontShop: FrontShop
  private lateinit var mImageManager: ImageManager
  /**
   * Stays null until the builder callback assigns it, and the share button's let block skips null.
   */
  private var receiptBitmap: Bitmap? = null
  val TAG = "ReceiptBitmap"

  /**
   * These amounts are set once in onCreate from intent extras, and each falls back to 0.0 when its
   * extra is missing.
   */
  var moneyReceive = 0.0

  var moneyDiscount = 0.0

  var moneyChange = 0.0

  var moneyIncome = 0.0

  var moneyProfit = 0.0

  /**
   * This value is captured once in initApp and reused in both the copied text and the PNG file
   * name, so sharing again on the same screen writes to the same file.
   */
  private var createdAtText = ""
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_receipt_bitmap)

    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      setDisplayShowHomeEnabled(true)
    }

    moneyReceive = intent.getDoubleExtra("money_receive", 0.0)
    moneyDiscount = intent.getDoubleExtra("money_discount", 0.0)
    moneyChange = intent.getDoubleExtra("money_change", 0.0)
    moneyIncome = intent.getDoubleExtra("money_income", 0.0)
    moneyProfit = intent.getDoubleExtra("money_profit", 0.0)

    initApp()
  }

  fun initApp() {
    appSetting = AppSetting(this)

    createdAtText = String.format("%s", DateTimeUtils.toHumanDateTime(Date()))

    productService = ProductService(applicationContext)
    billService = BillService(applicationContext)
    frontShop = (application as MainApplication).getFrontShopVariable(this)
    mImageManager = ImageManager(applicationContext)

    // The !! throws if FrontShop has no current bill, which stops the screen before any rendering
    // starts.
    title = getString(R.string.charge) + " " + frontShop.currentBill!!.name

    makeReceiptBitmap()

    findViewById<AppCompatButton>(R.id.btn_back).setOnClickListener {
      onClickBack()
    }
    findViewById<AppCompatButton>(R.id.btn_print).setOnClickListener {
      receiptBitmap?.let {
        doShare(it)
      }
    }

    findViewById<ImageButton>(R.id.btn_content_copy).setOnClickListener {
      copyTextToClipboard()
    }
  }

  private fun makeReceiptBitmap() {
    // This Bill is built only to feed the bitmap builder. It uses id 0, the current time and a
    // fixed CASH payment method, with its total taken from the cart and the other amounts from the
    // intent.
    val bill = Bill(
      0,
      Date(),
      frontShop.currentBill!!.cart.total,
      moneyReceive,
      moneyDiscount,
      moneyChange,
      moneyIncome,
      moneyProfit,
      PaymentMethod.CASH,
      "",
      frontShop.currentBill?.name ?: "",
      null,
      frontShop.currentBill!!.cart,
      "",
      "18.001,9.223"
    )

    // The rendering runs off the main thread, so the view update has to go back through uiThread.
    doAsync {
      ReceiptBitmapBuilder().getBitmap(
        baseContext,
        appSetting.shopName,
        appSetting.receiptHeader,
        bill,
        appSetting.currencyModel,
        appSetting.receiptPrinterPaperPixelSize,
        appSetting.receiptPrinterPaperFontSize
      ) {
        receiptBitmap = it

        val drawable = BitmapDrawable(resources, it)

        uiThread {
          findViewById<ImageView>(R.id.v_image).setImageDrawable(drawable)
        }
      }
    }
  }

  private fun copyTextToClipboard() {
    val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
    // The lines from getTextForCopy are joined with newlines into one plain-text clip.
    val clipData = ClipData.newPlainText("Receipt Text", getTextForCopy().joinToString("\n"))
    clipboardManager.setPrimaryClip(clipData)

    val msg = "คำลอกข้อความใบเสร็จ สำเร็จ !"
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    doVibrateTime(this, 50)
  }

  private fun getTextForCopy(): ArrayList<String> {
    val list = ArrayList<String>()
    list.add(appSetting.shopName)
    list.add(createdAtText)
    list.add("---------------------------------------")
    // Each cart item becomes one line "name price x qty = amount", with both numbers formatted by
    // the currency model. For example, an item priced 20 with qtyText "2" and amount 40 gives
    // roughly "Tea 20 x 2 = 40".
    frontShop.currentBill!!.cart.cartItems.forEach { cartItem ->
      val price = cartItem.price
      val amount = cartItem.amount

      val txt = String.format(
        "%s %s x %s = %s",
        cartItem.name,
        NumberFormatter.doFormatByCurrencyModel(
          price,
          appSetting.currencyModel
        ),
        cartItem.qtyText,
        NumberFormatter.doFormatByCurrencyModel(
          amount,
          appSetting.currencyModel
        )
      )

      list.add(txt)
    }

    list.add("---------------------------------------")

    // The final line carries the cart total, formatted the same way as the item amounts.
    val txt = String.format(
      "รวมเงินทั้งสิ้น %s",
      NumberFormatter.doFormatByCurrencyModel(
        frontShop.currentBill!!.cart.total,
        appSetting.currencyModel
      )
    )
    list.add(txt)

    return list
  }

  private fun doShare(bigBitmap: Bitmap) {
    // The image goes into a subfolder of the public Pictures directory, which is created on first
    // use.
    val parentDirectory =
      File(
        Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_PICTURES
        ).path, "MojoPosLite"
      ).path

    val rootDir = File(parentDirectory)
    if (!rootDir.exists()) {
      rootDir.mkdirs()
    }

    val file = File(rootDir, "receipt $createdAtText.png")

    // Any failure while writing, including a failed check on compress, shows a toast and returns
    // before any share intent is built.
    try {
      FileOutputStream(file).use { outStream ->
        // PNG is lossless, so the quality value has no effect on the output.
        // compress returns false, rather than throwing, when the stream can't take the image.
        check(bigBitmap.compress(Bitmap.CompressFormat.PNG, 85, outStream))
        outStream.flush()
      }
    } catch (e: Exception) {
      e.printStackTrace()
      Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
      return
    }

    // The authority string must match a FileProvider declared for the app, or getUriForFile
    // throws.
    val uri = FileProvider.getUriForFile(
      this, "com.dradalio.mojoposlite.provider", file
    )

    val shareIntent = Intent()
    shareIntent.action = Intent.ACTION_SEND
    shareIntent.type = "image/*"
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "")
    shareIntent.putExtra(Intent.EXTRA_TEXT, "")
    // The file is shared as a content URI in EXTRA_STREAM, not as a raw file path.
    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_receipt_image)))
  }

  override fun onBackPressed() {
    onClickBack()
  }

  /**
   * Both back paths end here. The result is always RESULT_OK with RESULT_PAY false, so the caller
   * has to tell the cases apart by the message.
   */
  private fun onClickBack() {
    val resultIntent = Intent()
    resultIntent.putExtra(ArgumentExtra.RESULT_PAY, false)

    // An exact 0.0 total picks the "no product" message, and any other total picks the "not paid"
    // message.
    if (frontShop.currentBill!!.cart.total == 0.0) {
      resultIntent.putExtra(
        ArgumentExtra.RESULT_MESSAGE,
        getString(R.string.no_product_to_charge)
      )
    } else {
      resultIntent.putExtra(ArgumentExtra.RESULT_MESSAGE, getString(R.string.not_paid))
    }

    setResult(Activity.RESULT_OK, resultIntent)
    finish()
  }
}
