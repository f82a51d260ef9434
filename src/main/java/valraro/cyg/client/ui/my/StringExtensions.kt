package valraro.cyg.client.ui.my

import android.content.Context

import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson

/**
 * Shows this text as a toast.
 */
internal fun String.toast(context: Context) = MyUtil().toast(context, this)

/**
 * The data of this answer text.
 */
internal fun String.answerData(): SafeJson = SafeJson().load(this).o("data")
