// Stand-in for uni-app's UTS runtime (io.dcloud.uts), the host program that loads these modules; no
// registry serves it. Only the members that the modules call are here. What the host decides (the
// activity, the application context, the app id, the user's answer to a permission request) is
// handed in by the example and the tests.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.io.File
import org.json.JSONObject

open class UTSObject

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class JsonNotNull

open class UTSArray<T> : ArrayList<T>()

fun <T> utsArrayOf(vararg elements: T): UTSArray<T> = UTSArray<T>().apply { addAll(elements) }

object UTSNumber {
    fun from(value: Number): Number = value
}

/** A script-side function handed to a module; the host gives what it does with the arguments. */
open class UTSCallback(private val body: (Array<out Any?>) -> Unit) {
    var fnJS: Any? = null
    fun invoke(vararg args: Any?) = body(args)
}

open class UTSJSONObject(internal val json: JSONObject = JSONObject()) {
    fun getString(key: String): String? = json.opt(key) as? String
    operator fun set(key: String, value: Any?) {
        json.put(key, value)
    }
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(JSONObject(mapOf(*pairs)))

object JSON {
    fun parseObject(text: String): UTSJSONObject? = UTSJSONObject(JSONObject(text))
    fun stringify(value: Any?): String? =
        if (value is UTSJSONObject) value.json.toString() else JSONObject.wrap(value)?.toString()
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

object Math {
    /** Rounds half up, as JavaScript's Math.round does. */
    fun round(value: Number): Number = kotlin.math.floor(value.toDouble() + 0.5).toInt()
}

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

fun String.includes(part: String): Boolean = contains(part)

class UTSTaskDispatcher(private val handler: Handler) {
    fun async(action: (Any?) -> Unit, param: Any?) {
        handler.post { action(param) }
    }
}

object UTSAndroid {
    var hostContext: Context? = null
    var hostActivity: Activity? = null
    var appId: String = ""
    private var granted: ((Boolean, UTSArray<String>) -> Unit)? = null
    private var refused: ((Boolean, UTSArray<String>) -> Unit)? = null

    fun getAppContext(): Context? = hostContext
    fun getUniActivity(): Activity? = hostActivity

    /** Only the main thread's dispatcher is stood in for. */
    fun getDispatcher(threadName: String?): UTSTaskDispatcher = UTSTaskDispatcher(Handler(Looper.getMainLooper()))

    /** A path relative to the app's www folder becomes an absolute one. */
    fun convert2AbsFullPath(path: String): String =
        File(hostContext!!.filesDir, "apps/$appId/www/$path").absolutePath

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean? =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        failure: (Boolean, UTSArray<String>) -> Unit,
    ) {
        granted = success
        refused = failure
        activity.requestPermissions(permissions.toTypedArray(), 1)
    }

    /** The host passes on the user's answer to the last requestSystemPermission. */
    fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray) {
        val accepted = utsArrayOf(*permissions.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED }.toTypedArray())
        val denied = utsArrayOf(*permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED }.toTypedArray())
        // Android hands over empty arrays when a permission request is interrupted. In that case
        // nothing counts as accepted, so refused is called with false and an empty list.
        if (accepted.isNotEmpty()) granted?.invoke(denied.isEmpty(), accepted)
        else refused?.invoke(false, denied)
        granted = null
        refused = null
    }
}
