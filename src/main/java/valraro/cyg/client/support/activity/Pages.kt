/*
 * Fluent builder around an Intent for opening another activity. Each with overload puts one extra
 * and returns the same Pages so calls chain, and an open method then starts the activity for a
 * result.
 */
package valraro.cyg.client.support.activity

import android.app.Activity
import android.content.Context
import android.content.Intent

import java.io.Serializable

import valraro.cyg.client.support.AppEvent

class Pages(val context: Context, clazz: Class<*>) {
    /**
     * Every with and open call changes this same Intent, so a second open keeps earlier extras and
     * flags.
     */
    val intent = Intent(context, clazz)

    fun with(key: String, value: String): Pages {
        intent.putExtra(key, value)
        return this
    }

    fun with(key: String, value: ArrayList<String>): Pages {
        intent.putExtra(key, value)
        return this
    }

    fun with(key: String, value: Boolean): Pages {
        intent.putExtra(key, value)
        return this
    }

    fun with(key: String, value: Int): Pages {
        intent.putExtra(key, value)
        return this
    }


    fun with(key: String, value: Float): Pages {
        intent.putExtra(key, value)
        return this
    }

    fun with(key: String, value: Serializable): Pages {
        intent.putExtra(key, value)
        return this
    }

    fun with(key: String, value: Double): Pages {
        intent.putExtra(key, value)
        return this
    }

    fun open() {
        // REORDER_TO_FRONT brings an existing instance of the target to the top instead of making
        // a new one. The cast throws ClassCastException if context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        (context as Activity).startActivityForResult(intent, AppEvent().event)
    }

    /**
     * Uses the caller's code r, so BaseActivity's result handling applies only when r equals
     * AppEvent().event.
     */
    fun open(r: Int) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        (context as Activity).startActivityForResult(intent, r)
    }

    fun openM() {
        // SINGLE_TOP reuses the target only when it is already on top; otherwise a new instance
        // starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        (context as Activity).startActivityForResult(intent, AppEvent().event)
    }

}
