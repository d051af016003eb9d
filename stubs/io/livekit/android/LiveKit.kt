// Stand-in for the LiveKit Android SDK, whose WebRTC is native Android code: only what MaskChatLiveKitNative calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
	@JvmStatic
	fun create(appContext: Context): Room = Room(appContext)
}
