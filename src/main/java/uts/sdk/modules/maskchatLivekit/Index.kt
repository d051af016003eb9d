/*
 * Exposes a LiveKit room connection and local microphone and camera control to the JS layer as
 * string-returning calls. Each lambda does the work and a matching ByJs function only forwards to
 * it. Calls needing an app context or activity fetch it from UTSAndroid on every call and return
 * an error value instead of reaching MaskChatLiveKitNative when it is null. Permission requests
 * only start the system prompt, so callers learn the outcome by polling the matching Has check.
 */
package uts.sdk.modules.maskchatLivekit

import android.Manifest

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA

import uts.maskchat.livekit.android.MaskChatLiveKitNative

/**
 * Appends a fixed marker after "|" to the native probe result; without a context it returns bare
 * "NO_CONTEXT", lacking the "ERROR|" prefix the other calls use.
 */
val liveKitProbe: () -> String = f@{
	val appContext = UTSAndroid.getAppContext()
	if (appContext == null) {
		return@f "NO_CONTEXT"
	}
	return@f MaskChatLiveKitNative.probe(appContext) + "|ROOM_VIDEO_CONTROL_20260913"
}

fun liveKitProbeByJs(): String {
	return liveKitProbe()
}

/**
 * With a context, the native connect result is passed back unchanged, so its format is whatever
 * MaskChatLiveKitNative returns.
 */
val liveKitConnect: (url: String, token: String) -> String = f@{ url: String, token: String ->
	val appContext = UTSAndroid.getAppContext()
	if (appContext == null) {
		return@f "ERROR|NO_CONTEXT"
	}
	return@f MaskChatLiveKitNative.connect(appContext, url, token)
}

fun liveKitConnectByJs(url: String, token: String): String {
	return liveKitConnect(url, token)
}

val liveKitGetState: () -> String = {
	MaskChatLiveKitNative.getState()
}

fun liveKitGetStateByJs(): String {
	return liveKitGetState()
}

/**
 * Returns "GRANTED" at once if RECORD_AUDIO is already held; otherwise it shows the prompt and
 * returns "REQUESTING" before the user answers.
 */
val liveKitRequestMicrophonePermission: () -> String = f@{
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return@f "ERROR|NO_ACTIVITY"
	}
	val permissionNames = _uA(Manifest.permission.RECORD_AUDIO)
	if (UTSAndroid.checkSystemPermissionGranted(activity, permissionNames)) {
		return@f "GRANTED"
	}

	// Result callbacks are ignored; the request only shows the system prompt.
	UTSAndroid.requestSystemPermission(activity, permissionNames, { _, _ ->
	}, { _, _ ->
	})
	return@f "REQUESTING"
}

fun liveKitRequestMicrophonePermissionByJs(): String {
	return liveKitRequestMicrophonePermission()
}

/**
 * A missing activity gives false, the same result as a denied permission.
 */
val liveKitHasMicrophonePermission: () -> Boolean = f@{
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return@f false
	}
	val permissionNames = _uA(Manifest.permission.RECORD_AUDIO)
	return@f UTSAndroid.checkSystemPermissionGranted(activity, permissionNames)
}

fun liveKitHasMicrophonePermissionByJs(): Boolean {
	return liveKitHasMicrophonePermission()
}

/**
 * The flag goes straight to native; this wrapper does not check microphone permission first.
 */
val liveKitSetMicrophoneEnabled: (enabled: Boolean) -> String = { enabled: Boolean ->
	MaskChatLiveKitNative.setMicrophoneEnabled(enabled)
}

fun liveKitSetMicrophoneEnabledByJs(enabled: Boolean): String {
	return liveKitSetMicrophoneEnabled(enabled)
}

val liveKitGetMicrophoneState: () -> String = {
	MaskChatLiveKitNative.getMicrophoneState()
}

fun liveKitGetMicrophoneStateByJs(): String {
	return liveKitGetMicrophoneState()
}

/**
 * Same flow as the microphone request, but for CAMERA.
 */
val liveKitRequestCameraPermission: () -> String = f@{
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return@f "ERROR|NO_ACTIVITY"
	}
	val permissionNames = _uA(Manifest.permission.CAMERA)
	if (UTSAndroid.checkSystemPermissionGranted(activity, permissionNames)) {
		return@f "GRANTED"
	}

	// Result callbacks are ignored; the request only shows the system prompt.
	UTSAndroid.requestSystemPermission(activity, permissionNames, { _, _ ->
	}, { _, _ ->
	})
	return@f "REQUESTING"
}

fun liveKitRequestCameraPermissionByJs(): String {
	return liveKitRequestCameraPermission()
}

val liveKitHasCameraPermission: () -> Boolean = f@{
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return@f false
	}
	val permissionNames = _uA(Manifest.permission.CAMERA)
	return@f UTSAndroid.checkSystemPermissionGranted(activity, permissionNames)
}

fun liveKitHasCameraPermissionByJs(): Boolean {
	return liveKitHasCameraPermission()
}

/**
 * Like the microphone toggle, this does not check camera permission before calling native.
 */
val liveKitSetCameraEnabled: (enabled: Boolean) -> String = { enabled: Boolean ->
	MaskChatLiveKitNative.setCameraEnabled(enabled)
}

fun liveKitSetCameraEnabledByJs(enabled: Boolean): String {
	return liveKitSetCameraEnabled(enabled)
}

val liveKitGetCameraState: () -> String = {
	MaskChatLiveKitNative.getCameraState()
}

fun liveKitGetCameraStateByJs(): String {
	return liveKitGetCameraState()
}

val liveKitDisconnect: () -> String = {
	MaskChatLiveKitNative.disconnect()
}

fun liveKitDisconnectByJs(): String {
	return liveKitDisconnect()
}
