/*
 * Checks the LugentPay configuration screen against a LugentPayServerProcess. Each save fills the
 * five fields, presses save and waits for a toast. The toast text and AppSetting's validLugentPay
 * and lugentPay values show how the screen handled the server's answer, a rejected biller id, and
 * a server that no longer answers.
 */
package com.dradalio.mojoposlite.ui.paymentconfig

import android.app.Application
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.dradalio.libs.lugentpay.LugentPayServerProcess
import com.dradalio.mojoposlite.AppSetting
import com.dradalio.mojoposlite.QrcodePaymentConfigActivity
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.idleUntil
import com.dradalio.mojoposlite.settle
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LugentPaySettingTest {

    @Test
    fun saveReportsValidForACorrectConfigurationAndTheServersTextForAWrongBillerId() {
        LugentPayServerProcess().use {
            val app = ApplicationProvider.getApplicationContext<Application>()
            AppSetting(app).useLugentPay = true
            val activity = Robolectric.buildActivity(QrcodePaymentConfigActivity::class.java).setup().get()
            // settle runs after setup, before any field is filled.
            settle()

            fun save(billerId: String): String {
                activity.findViewById<TextInputEditText>(R.id.v_merchant_name).setText("Mojo Shop")
                activity.findViewById<TextInputEditText>(R.id.v_biller_id).setText(billerId)
                activity.findViewById<TextInputEditText>(R.id.v_biller_code).setText("001")
                activity.findViewById<TextInputEditText>(R.id.v_store_id).setText("S01")
                activity.findViewById<TextInputEditText>(R.id.v_terminal_id).setText("T01")
                // Clearing toasts first makes the wait below end only on this save's toast.
                ShadowToast.reset()
                activity.findViewById<Button>(R.id.btn_save).performClick()
                idleUntil(LugentPayServerProcess.ANSWER_TIMEOUT_MILLIS) { ShadowToast.shownToastCount() > 0 }
                return ShadowToast.getTextOfLatestToast()
            }

            assertEquals(app.getString(R.string.lugent_success), save("010555000000001"))
            assertTrue(AppSetting(app).validLugentPay)
            // A valid save stores the fields joined by ||.
            assertEquals("Mojo Shop||010555000000001||001||S01||T01", AppSetting(app).lugentPay)

            // A 14-digit biller id gets the length message and clears the valid flag.
            assertEquals(app.getString(R.string.biller_id_length_must_be15), save("01055500000000"))
            assertFalse(AppSetting(app).validLugentPay)

            // with the server not answering, the failure is shown and the configuration is not taken as valid
            it.close()
            // The flag is set to true first, so the check below shows that the failed save clears
            // it.
            AppSetting(app).validLugentPay = true
            assertTrue(save("010555000000001").startsWith("Failed to connect"))
            assertFalse(AppSetting(app).validLugentPay)
        }
    }
}
