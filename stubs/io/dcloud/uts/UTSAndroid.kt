// Stand-in for the uni-app x runtime, the host app that loads this plug-in: only what Index.kt calls.
// The host hands in its context and activity through setHost; permission results are not passed back.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

fun <T> _uA(vararg items: T): List<T> = items.toList()

object UTSAndroid {
	@Volatile
	private var appContext: Context? = null

	@Volatile
	private var uniActivity: Activity? = null

	@JvmStatic
	fun setHost(context: Context?, activity: Activity?) {
		appContext = context
		uniActivity = activity
	}

	@JvmStatic
	fun getAppContext(): Context? = appContext

	@JvmStatic
	fun getUniActivity(): Activity? = uniActivity

	@JvmStatic
	fun checkSystemPermissionGranted(activity: Activity, permissions: List<String>): Boolean {
		return permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
	}

	@JvmStatic
	fun requestSystemPermission(
		activity: Activity,
		permissions: List<String>,
		success: (Boolean, List<String>) -> Unit,
		failure: (Boolean, List<String>) -> Unit
	) {
		activity.requestPermissions(permissions.toTypedArray(), 0)
	}
}
