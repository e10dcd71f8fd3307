/*
 * Passes a JSON media request to the native DlbVideoToLivePhotoAndroid runner and offers cancel
 * and release by task id. runMediaTask first needs an app context; without one it sends a
 * READ_FAILED error event through the callback. Otherwise it turns a relative filePath into an
 * absolute path and serializes the request again. The ByJs functions adapt a UTSCallback or
 * forward directly.
 */
package uts.sdk.modules.dlbVideoToLivePhoto

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import io.dcloud.uts.includes
import uts.dlbvideotolivephoto.android.DlbVideoToLivePhotoAndroid

fun runMediaTask(requestJson: String, callback: (eventJson: String) -> Unit) {
  val appContext = UTSAndroid.getAppContext()
  if (appContext == null) {
    var taskId = ""
    try {
      // A malformed request or a missing taskId leaves the empty string, so the error event is
      // still sent.
      taskId = JSON.parseObject(requestJson)?.getString("taskId") ?: ""
    } catch(e: Throwable) {}
    callback(JSON.stringify(_uO("taskId" to taskId, "type" to "error", "code" to "READ_FAILED", "message" to "无法读取应用环境，请重试"))!!)
    return
  }
  var finalJson = requestJson
  // Any parse failure is swallowed, and the untouched original JSON is passed on.
  try {
    val payload = JSON.parseObject(requestJson)
    if (payload != null) {
      val filePath = payload.getString("filePath")
      // relative paths are resolved to absolute paths before being handed to the native side
      if (filePath != null && filePath.length > 0 && !filePath.startsWith("/") && !filePath.includes(":")) {
        payload.set("filePath", UTSAndroid.convert2AbsFullPath(filePath))
        finalJson = JSON.stringify(payload)!!
      }
    }
  } catch(e: Throwable) {}
  DlbVideoToLivePhotoAndroid.run(appContext, finalJson, callback)
}

fun cancelMediaTask(taskId: String) {
  DlbVideoToLivePhotoAndroid.cancel(taskId)
}

fun releaseMediaTask(taskId: String) {
  DlbVideoToLivePhotoAndroid.release(taskId)
}

fun runMediaTaskByJs(requestJson: String, callback: UTSCallback) {
  // reuse the callback's existing function wrapper if one is already attached
  if (callback.fnJS == null) {
    // The wrapper is stored on the callback, so later runs with the same callback reuse it.
    callback.fnJS = fun(eventJson: String) {
      callback.invoke(eventJson)
    }
  }
  @Suppress("UNCHECKED_CAST")
  runMediaTask(requestJson, callback.fnJS as (eventJson: String) -> Unit)
}

fun cancelMediaTaskByJs(taskId: String) {
  cancelMediaTask(taskId)
}

fun releaseMediaTaskByJs(taskId: String) {
  releaseMediaTask(taskId)
}
