// A small replacement written for this project, not the Anko library: only the helpers the app
// calls (doAsync/uiThread/activityUiThread, startActivity<T>(), and the textColor/backgroundColor/
// backgroundDrawable view properties).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import java.util.concurrent.Executors

private val backgroundExecutor = Executors.newCachedThreadPool()

/** The receiver of a doAsync block: the object doAsync was called on. */
class AnkoAsyncContext<T>(val receiver: T)

/** Runs the task on a background thread; a failure is logged, not thrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(this)
    backgroundExecutor.execute {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("doAsync", "background task failed", e)
        }
    }
}

/** Runs f on the main thread. */
fun <T> AnkoAsyncContext<T>.uiThread(f: () -> Unit) {
    Handler(Looper.getMainLooper()).post(f)
}

/** Runs f on the activity's UI thread, unless the activity is finishing by then. */
fun <T : Activity> AnkoAsyncContext<T>.activityUiThread(f: () -> Unit) {
    receiver.runOnUiThread { if (!receiver.isFinishing) f() }
}

inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }
