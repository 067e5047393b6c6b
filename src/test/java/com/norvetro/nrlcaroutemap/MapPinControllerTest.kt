package com.norvetro.nrlcaroutemap

import android.os.SystemClock
import android.view.MotionEvent
import com.norvetro.nrlcaroutemap.core.PinKind
import com.norvetro.nrlcaroutemap.core.PortablePin
import java.util.Locale
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MapPinControllerTest {
    private val events = mutableListOf<String>()
    private val controller = MapPinController(
        context = RuntimeEnvironment.getApplication(),
        onEmptyTap = { lat, lng -> events += "empty tap ${at(lat, lng)}" },
        onEmptyLongPress = { lat, lng -> events += "empty long-press ${at(lat, lng)}" },
        onPinTap = { id -> events += "pin tap $id" },
        onPinMoved = { id, lat, lng -> events += "pin $id moved ${at(lat, lng)}" },
        onCameraChanged = { lat, lng, zoom -> events += "camera ${at(lat, lng)} z$zoom" },
    )
    private var downTime = 0L

    private fun at(lat: Double, lng: Double) = String.format(Locale.ROOT, "%.4f,%.4f", lat, lng)

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val event = MotionEvent.obtain(downTime, now, action, x, y, 0)
        controller.mapView.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun longPress(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        ShadowLooper.idleMainLooper(1, SECONDS)
    }

    @Test
    fun gesturesOnTheMapReachTheControllerCallbacks() {
        // 512 px view, camera on (0, 0) at zoom 2: the world is 2048 px wide, so 128 px is 22.5°
        // of longitude, and 128 px up from the equator is atan(sinh(π/8)) of latitude.
        controller.mapView.layout(0, 0, 512, 512)
        controller.moveCamera(0.0, 0.0, 2.0)
        ShadowLooper.idleMainLooper()
        val north = Math.toDegrees(atan(sinh(PI / 8)))

        longPress(384f, 128f)
        touch(MotionEvent.ACTION_UP, 384f, 128f)

        controller.renderPins(listOf(PortablePin("p1", PinKind.MAILBOX, 0.0, -22.5)))
        // The pin sits at (128, 256); a tap a few px beside it still hits it.
        touch(MotionEvent.ACTION_DOWN, 131f, 254f)
        touch(MotionEvent.ACTION_UP, 131f, 254f)

        // Long-press the pin, carry it and let go: the controller's own touch listener takes
        // the moves, so the map doesn't pan.
        longPress(128f, 256f)
        touch(MotionEvent.ACTION_MOVE, 300f, 200f)
        touch(MotionEvent.ACTION_MOVE, 384f, 128f)
        touch(MotionEvent.ACTION_UP, 384f, 128f)

        // Dragging the map 128 px left moves the camera 22.5° east.
        touch(MotionEvent.ACTION_DOWN, 256f, 256f)
        touch(MotionEvent.ACTION_MOVE, 192f, 256f)
        touch(MotionEvent.ACTION_MOVE, 128f, 256f)
        touch(MotionEvent.ACTION_UP, 128f, 256f)

        assertEquals(
            listOf(
                "empty long-press ${at(north, 22.5)}",
                "pin tap p1",
                "pin p1 moved ${at(north, 22.5)}",
                "camera ${at(0.0, 22.5)} z2",
            ),
            events,
        )
    }
}
