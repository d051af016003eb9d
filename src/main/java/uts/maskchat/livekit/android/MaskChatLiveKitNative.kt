/*
 * Wraps a single LiveKit room behind static calls that return plain status strings, with failures
 * prefixed "ERROR|". connect returns CONNECTING at once while a background IO coroutine joins the
 * room, and callers then poll getState, getMicrophoneState and getCameraState. The microphone and
 * camera toggles need a CONNECTED room and also finish in the background. Background jobs write
 * results only while room still holds the same instance, so results from a replaced or
 * disconnected room are dropped.
 */
package uts.maskchat.livekit.android

import android.content.Context
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object MaskChatLiveKitNative {
	@Volatile
	private var room: Room? = null

	/**
	 * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

	@Volatile
	private var lastState: String = "IDLE"

	@Volatile
	private var lastError: String = ""

	@Volatile
	private var microphoneState: String = "DISABLED"

	@Volatile
	private var cameraState: String = "DISABLED"

	@JvmStatic
	fun probe(context: Context): String {
		val testRoom = LiveKit.create(context.applicationContext)
		testRoom.release()
		return "OK|livekit-android|2.28.2"
	}

	@Synchronized
	@JvmStatic
	fun connect(context: Context, url: String, token: String): String {
		if (url.isBlank()) {
			return "ERROR|EMPTY_URL"
		}

		if (token.isBlank()) {
			return "ERROR|EMPTY_TOKEN"
		}

		// A room that is not DISCONNECTED is kept and its state name is returned, so a repeated
		// connect does not open a second room.
		room?.let { existingRoom ->
			val state = existingRoom.state.name
			if (state != "DISCONNECTED") {
				return state
			}
			try {
				existingRoom.release()
			} catch (ignored: Throwable) {
				// Release failures of the old room are ignored.
			}
			room = null
		}

		lastError = ""
		lastState = "CONNECTING"
		microphoneState = "DISABLED"
		cameraState = "DISABLED"

		val nextRoom = LiveKit.create(context.applicationContext)
		// room is assigned before launch so the identity checks in the coroutine can tell whether
		// a disconnect or newer connect has replaced it.
		room = nextRoom

		scope.launch {
			try {
				nextRoom.connect(url, token)
				if (room === nextRoom) {
					lastState = nextRoom.state.name
				}
			} catch (error: Throwable) {
				// The message comes from the exception message, then the class simple name, then a
				// fixed text.
				val message = error.message ?: (error::class.java.simpleName ?: "UNKNOWN_ERROR")
				if (room === nextRoom) {
					lastError = message
					lastState = "ERROR|$message"
				}
				try {
					nextRoom.release()
				} catch (ignored: Throwable) {
					// Release failures are ignored; the error state is kept.
				}
				// Clears room only if it still points here, so a room set by a later connect is
				// kept.
				if (room === nextRoom) {
					room = null
				}
			}
		}

		return "CONNECTING"
	}

	@JvmStatic
	fun getState(): String {
		// Read once into a local because the volatile room may change between reads.
		val currentRoom = room
		if (currentRoom != null) {
			val state = currentRoom.state.name
			if (state != "DISCONNECTED") {
				lastState = state
				return state
			}
		}

		// An error state persists until the next connect or a successful disconnect; any other
		// remembered state, such as CONNECTED after a release, is reported as DISCONNECTED.
		return if (lastState.startsWith("ERROR|")) {
			lastState
		} else {
			"DISCONNECTED"
		}
	}

	@Synchronized
	@JvmStatic
	fun setMicrophoneEnabled(enabled: Boolean): String {
		val currentRoom = room ?: return "ERROR|ROOM_NOT_CONNECTED"
		if (currentRoom.state.name != "CONNECTED") {
			return "ERROR|ROOM_NOT_CONNECTED"
		}

		// The field is read again after launch, so the returned value may already be the
		// coroutine's result.
		microphoneState = if (enabled) "ENABLING" else "DISABLING"

		scope.launch {
			try {
				val changed = currentRoom.localParticipant.setMicrophoneEnabled(enabled)
				if (room === currentRoom) {
					// A false result from the SDK becomes an error state rather than the requested
					// one.
					microphoneState = if (changed) {
						if (enabled) "ENABLED" else "DISABLED"
					} else {
						"ERROR|MICROPHONE_CHANGE_FAILED"
					}
				}
			} catch (error: Throwable) {
				val message = error.message ?: (error::class.java.simpleName ?: "MICROPHONE_ERROR")
				if (room === currentRoom) {
					microphoneState = "ERROR|$message"
				}
			}
		}

		return microphoneState
	}

	@JvmStatic
	fun getMicrophoneState(): String {
		return microphoneState
	}

	@Synchronized
	@JvmStatic
	fun setCameraEnabled(enabled: Boolean): String {
		val currentRoom = room ?: return "ERROR|ROOM_NOT_CONNECTED"
		if (currentRoom.state.name != "CONNECTED") {
			return "ERROR|ROOM_NOT_CONNECTED"
		}

		cameraState = if (enabled) "ENABLING" else "DISABLING"

		scope.launch {
			try {
				val changed = currentRoom.localParticipant.setCameraEnabled(enabled)
				if (room === currentRoom) {
					cameraState = if (changed) {
						if (enabled) "ENABLED" else "DISABLED"
					} else {
						"ERROR|CAMERA_CHANGE_FAILED"
					}
				}
			} catch (error: Throwable) {
				val message = error.message ?: (error::class.java.simpleName ?: "CAMERA_ERROR")
				if (room === currentRoom) {
					cameraState = "ERROR|$message"
				}
			}
		}

		return cameraState
	}

	@JvmStatic
	fun getCameraState(): String {
		return cameraState
	}

	@Synchronized
	@JvmStatic
	fun disconnect(): String {
		val currentRoom = room
		// Cleared before release so running coroutines fail their identity checks and skip their
		// writes.
		room = null

		if (currentRoom != null) {
			try {
				currentRoom.release()
			} catch (error: Throwable) {
				// On a release failure, the microphone and camera states are left unchanged.
				lastError = error.message ?: "DISCONNECT_ERROR"
				lastState = "ERROR|$lastError"
				return lastState
			}
		}

		lastError = ""
		lastState = "DISCONNECTED"
		microphoneState = "DISABLED"
		cameraState = "DISABLED"
		return "DISCONNECTED"
	}
}
