// Stand-in for the LiveKit Android SDK's room. The LiveKit server is not rebuilt: connect opens a plain
// TCP connection to the ws:// or wss:// URL's host and port, so any listener stands in for the server.
// The local participant plays the device: turning on needs the app's permission, turning off always works.
package io.livekit.android.room

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

class Room(context: Context) {
	enum class State { CONNECTING, CONNECTED, DISCONNECTED }

	@Volatile
	var state = State.DISCONNECTED
		private set

	@Volatile
	private var socket: Socket? = null

	val localParticipant = LocalParticipant(context)

	fun connect(url: String, token: String) {
		val uri = URI(url)
		val host = uri.host ?: throw IllegalArgumentException("Invalid URL: $url")
		val port = if (uri.port != -1) uri.port else if (uri.scheme == "wss") 443 else 80
		state = State.CONNECTING
		try {
			socket = Socket().apply { connect(InetSocketAddress(host, port), 10000) }
			state = State.CONNECTED
		} catch (error: Throwable) {
			state = State.DISCONNECTED
			throw error
		}
	}

	fun release() {
		socket?.close()
		socket = null
		state = State.DISCONNECTED
	}
}

class LocalParticipant(private val context: Context) {
	fun setMicrophoneEnabled(enabled: Boolean): Boolean = !enabled || granted(Manifest.permission.RECORD_AUDIO)

	fun setCameraEnabled(enabled: Boolean): Boolean = !enabled || granted(Manifest.permission.CAMERA)

	private fun granted(permission: String): Boolean {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
	}
}
