/*
 * Turns pinch and pan gestures into shared zoom and offset state for a photo viewer, clamping zoom
 * to 1–5 and keeping the pan within the image's overflow.
 */
package work.theblobproject.found

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PhotoViewerGestureHandler(
    private val zoom: MutableState<Float>,
    private val offset: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoomChange, _ ->
            zoom.value = (zoom.value * zoomChange).coerceIn(1f, 5f)
            if (zoom.value > 1f) {
                // Keep the zoomed image from being panned past its edges.
                val next = offset.value + pan
                // The scaled image overflows the box by size*(zoom-1), split evenly per side; for
                // example, width 1000 at zoom 3 allows an offset of ±1000.
                val maxX = size.width * (zoom.value - 1f) / 2f
                val maxY = size.height * (zoom.value - 1f) / 2f
                offset.value = Offset(
                    next.x.coerceIn(-maxX, maxX),
                    next.y.coerceIn(-maxY, maxY)
                )
            } else {
                // Zooming back to 1 recentres the image, since there is no overflow left to pan
                // into.
                offset.value = Offset.Zero
            }
        }
    }
}
