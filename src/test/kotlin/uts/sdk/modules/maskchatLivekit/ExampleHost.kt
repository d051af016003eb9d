/*
 * Runs the plug-in's JS-facing calls once, in a fixed order, against the server URL and token
 * given as system properties, and prints each `name: result` without asserting anything. Between
 * each permission request and its check, `answer` plays the user, granting through the Robolectric
 * shadow application when the `allow` property names that device. Connect and enable calls return
 * before their work ends, so their states are read through `pollWhile` until they leave the
 * in-between values.
 */
package uts.sdk.modules.maskchatLivekit

import android.Manifest
import android.app.Activity
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reads a result until it is none of the passing values, for five seconds at most. */
fun pollWhile(read: () -> String, vararg passing: String): String {
	// The deadline is fixed once, so after five seconds a passing value such as "CONNECTING" is
	// returned as it stands.
	val end = System.currentTimeMillis() + 5000
	var value = read()
	// The value is checked before any sleep: CONNECTING, CONNECTING, CONNECTED means two 20 ms
	// sleeps and then CONNECTED is returned.
	while (value in passing && System.currentTimeMillis() < end) {
		Thread.sleep(20)
		value = read()
	}
	return value
}

/**
 * The host app's part: a page that runs every job once, printing `name: result` for each.
 * mvn -q test -Dtest=ExampleHost -Durl=ws://127.0.0.1:7880 -Dtoken=TOKEN [-Dallow=microphone,camera]
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
	@Test
	fun run() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.setHost(activity.applicationContext, activity)
		// With -Dallow=microphone the list is ["microphone"], so the camera request is answered
		// DENY.
		val allow = System.getProperty("allow", "microphone,camera").split(",")
		fun show(name: String, result: Any) = println("$name: $result")

		show("probe", liveKitProbeByJs())
		show("request microphone permission", liveKitRequestMicrophonePermissionByJs())
		show("user's answer", answer(activity, "microphone" in allow, Manifest.permission.RECORD_AUDIO))
		show("has microphone permission", liveKitHasMicrophonePermissionByJs())
		show("request camera permission", liveKitRequestCameraPermissionByJs())
		show("user's answer", answer(activity, "camera" in allow, Manifest.permission.CAMERA))
		show("has camera permission", liveKitHasCameraPermissionByJs())
		// A missing property is passed on as an empty string.
		show("connect", liveKitConnectByJs(System.getProperty("url", ""), System.getProperty("token", "")))
		// DISCONNECTED is skipped as well, so the wait ends only on CONNECTED, an error, or the
		// timeout.
		show("state", pollWhile(::liveKitGetStateByJs, "CONNECTING", "DISCONNECTED"))
		show("microphone on", liveKitSetMicrophoneEnabledByJs(true))
		show("microphone", pollWhile(::liveKitGetMicrophoneStateByJs, "ENABLING"))
		show("camera on", liveKitSetCameraEnabledByJs(true))
		show("camera", pollWhile(::liveKitGetCameraStateByJs, "ENABLING"))
		show("disconnect", liveKitDisconnectByJs())
		show("state", liveKitGetStateByJs())
	}

	private fun answer(activity: Activity, allowed: Boolean, permission: String): String {
		if (!allowed) {
			return "DENY"
		}
		shadowOf(activity.application).grantPermissions(permission)
		return "ALLOW"
	}
}
