/*
 * Fills storage with random cash bills on a background thread, then calls the seed-done callback
 * on the UI thread once all saves have returned. run creates the BillService inside the background
 * block, so mBillService is only set after run starts. createNewBill builds each bill from Faker
 * values.
 */
package com.dradalio.mojoposlite.seed

import android.content.Context
import com.github.javafaker.Faker
import com.dradalio.mojoposlite.components.Cart
import com.dradalio.mojoposlite.database.Bill
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.statics.PaymentMethod
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.concurrent.TimeUnit

class BillSeed(context: Context, onSeedDone: OnSeedDone): BaseSeed(context, onSeedDone), BaseSeedInterface {

    override var context: Context = context
    override var onSeedDone: OnSeedDone = onSeedDone
    lateinit var mBillService: BillService

    override fun run() {
        doAsync {
            mBillService = BillService(context)
            (1..5).forEach {
                (1..4).forEach {
                    // The nested loops run 5 × 4 = 20 times, so each run saves twenty bills.
                    val bill = createNewBill()
                    mBillService.save(bill)
                }
            }
            uiThread {
                onSeedDone.doWhenDone()
            }
        }
    }

    internal fun createNewBill(): Bill {
        val faker = Faker()
        val amount = faker.commerce().price(10.0, 100.0).toDouble()
        // amountReceived is amount plus a second random price of 10–200, so amountReceived -
        // amount is always positive; for example, 40.00 + 25.50 leaves 25.50.
        val amountReceived = amount + faker.commerce().price(10.0, 200.0).toDouble()

        val sellDate = faker.date().past(10, TimeUnit.DAYS)
        val cart = Cart()
        return Bill(0L,
                sellDate,
                amount,
                amountReceived,
                0.0,
                amountReceived - amount,
                amount,
                0.0,
                PaymentMethod.CASH,
                "9999",
                "dec",
                null,
                cart,
                "",
                "")
    }
}
