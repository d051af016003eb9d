/*
 * Tests the plug-in's JS-facing calls under Robolectric, using a loopback ServerSocket as the room
 * server. JUnit builds a new instance for each test, so each test gets its own server port. setUp
 * sets a fresh activity as the host, and tearDown disconnects before closing the server. This
 * keeps any room or switch state from carrying into the next test. The helpers `connected`,
 * `askFor` and `turnOn` bundle the request, poll and assert steps the tests share.
 */
package uts.sdk.modules.maskchatLivekit

import android.Manifest
import android.app.Activity
import io.dcloud.uts.UTSAndroid
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MaskChatLiveKitTest {
	/**
	 * Port 0 lets the system pick a free port. accept() is never called, and a connect still
	 * succeeds once the backlog queues it.
	 */
	private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
	private val url = "ws://127.0.0.1:${server.localPort}"
	private lateinit var activity: Activity

	@Before
	fun setUp() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.setHost(activity.applicationContext, activity)
	}

	@After
	fun tearDown() {
		liveKitDisconnectByJs()
		server.close()
	}

	private fun connected() {
		assertEquals("CONNECTING", liveKitConnectByJs(url, "TOKEN"))
		assertEquals("CONNECTED", pollWhile(::liveKitGetStateByJs, "CONNECTING", "DISCONNECTED"))
	}

	private fun grant(permission: String) = shadowOf(activity.application).grantPermissions(permission)

	@Test
	fun probe() {
		assertEquals("OK|livekit-android|2.28.2|ROOM_VIDEO_CONTROL_20260913", liveKitProbeByJs())
		// With no context, probe and connect both report NO_CONTEXT. The next setUp sets the host
		// again.
		UTSAndroid.setHost(null, null)
		assertEquals("NO_CONTEXT", liveKitProbeByJs())
		assertEquals("ERROR|NO_CONTEXT", liveKitConnectByJs(url, "TOKEN"))
	}

	@Test
	fun joinKeepsTheRoomOnASecondConnect() {
		connected()
		// Port 1 would fail, so the CONNECTED result shows the second connect keeps the open room
		// and ignores the new URL and token.
		assertEquals("CONNECTED", liveKitConnectByJs("ws://127.0.0.1:1", "OTHER"))
		assertEquals("CONNECTED", liveKitGetStateByJs())
	}

	@Test
	fun connectRejectsEmptyUrlAndToken() {
		// A blank URL counts as empty. Neither call starts an attempt, so the state stays
		// DISCONNECTED.
		assertEquals("ERROR|EMPTY_URL", liveKitConnectByJs(" ", "TOKEN"))
		assertEquals("ERROR|EMPTY_TOKEN", liveKitConnectByJs(url, ""))
		assertEquals("DISCONNECTED", liveKitGetStateByJs())
	}

	@Test
	fun failedConnectLeavesItsErrorInTheState() {
		// Closing the listener first makes the connect fail. The resulting `ERROR|<reason>` state
		// holds across reads.
		server.close()
		assertEquals("CONNECTING", liveKitConnectByJs(url, "TOKEN"))
		val state = pollWhile(::liveKitGetStateByJs, "CONNECTING", "DISCONNECTED")
		assertTrue(state, state.startsWith("ERROR|") && state.length > 6)
		assertEquals(state, liveKitGetStateByJs())
		// An attempt that fails after the page has left does not bring its error back.
		repeat(3) {
			liveKitConnectByJs(url, "TOKEN")
			liveKitDisconnectByJs()
			Thread.sleep(200)
			assertEquals("DISCONNECTED", liveKitGetStateByJs())
		}
	}

	/**
	 * UTSAndroid.requestSystemPermission only calls activity.requestPermissions and never its
	 * callbacks. So the first call reports REQUESTING, and only a second call, made after the
	 * shadow grant, can see GRANTED.
	 */
	private fun askFor(permission: String, request: () -> String, has: () -> Boolean) {
		assertEquals("REQUESTING", request())
		assertEquals(listOf(permission), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
		assertFalse(has())
		grant(permission)
		assertEquals("GRANTED", request())
		assertTrue(has())
	}

	@Test
	fun microphonePermission() = askFor(
		Manifest.permission.RECORD_AUDIO, ::liveKitRequestMicrophonePermissionByJs, ::liveKitHasMicrophonePermissionByJs
	)

	@Test
	fun cameraPermission() = askFor(Manifest.permission.CAMERA, ::liveKitRequestCameraPermissionByJs, ::liveKitHasCameraPermissionByJs)

	@Test
	fun permissionsNeedAnActivity() {
		grant(Manifest.permission.RECORD_AUDIO)
		// The permission is granted, but with no activity the request fails and the check reads
		// false.
		UTSAndroid.setHost(activity.applicationContext, null)
		assertEquals("ERROR|NO_ACTIVITY", liveKitRequestMicrophonePermissionByJs())
		assertFalse(liveKitHasMicrophonePermissionByJs())
	}

	/**
	 * The grant comes first because LocalParticipant refuses to turn a device on without its
	 * permission. The set call's own result is not checked.
	 */
	private fun turnOn(permission: String, set: (Boolean) -> String, read: () -> String) {
		grant(permission)
		set(true)
		assertEquals("ENABLED", pollWhile(read, "ENABLING"))
	}

	private fun microphoneOn() = turnOn(Manifest.permission.RECORD_AUDIO, ::liveKitSetMicrophoneEnabledByJs, ::liveKitGetMicrophoneStateByJs)

	private fun cameraOn() = turnOn(Manifest.permission.CAMERA, ::liveKitSetCameraEnabledByJs, ::liveKitGetCameraStateByJs)

	@Test
	fun microphoneOnAndOff() {
		connected()
		microphoneOn()
		liveKitSetMicrophoneEnabledByJs(false)
		assertEquals("DISABLED", pollWhile(::liveKitGetMicrophoneStateByJs, "DISABLING"))
	}

	@Test
	fun microphoneNeedsARoomAndItsPermission() {
		// Without a room the call fails at once. In a room without RECORD_AUDIO, the change fails
		// later and the error shows in the state.
		assertEquals("ERROR|ROOM_NOT_CONNECTED", liveKitSetMicrophoneEnabledByJs(true))
		connected()
		liveKitSetMicrophoneEnabledByJs(true)
		assertEquals("ERROR|MICROPHONE_CHANGE_FAILED", pollWhile(::liveKitGetMicrophoneStateByJs, "ENABLING"))
	}

	@Test
	fun cameraOnInARoom() {
		connected()
		cameraOn()
	}

	@Test
	fun leaveResetsTheSwitches() {
		connected()
		microphoneOn()
		cameraOn()
		// Disconnect answers at once, and both switches already read DISABLED without polling.
		assertEquals("DISCONNECTED", liveKitDisconnectByJs())
		assertEquals("DISABLED", liveKitGetMicrophoneStateByJs())
		assertEquals("DISABLED", liveKitGetCameraStateByJs())
		assertEquals("DISCONNECTED", liveKitGetStateByJs())
	}
}
