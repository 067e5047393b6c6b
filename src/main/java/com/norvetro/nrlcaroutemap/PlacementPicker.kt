package com.norvetro.nrlcaroutemap

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.norvetro.nrlcaroutemap.core.PinKind

/** A picker glyph being dragged: its kind and its tip in window coordinates. */
data class SelectorPreview(val kind: PinKind, val windowX: Double, val windowY: Double)

/**
 * One button per pin kind plus the Connect toggle. A tap goes to [onSelect]; dragging a kind's
 * glyph onto the map places that kind where the glyph's tip is released.
 */
@Composable
internal fun PlacementPicker(
    selectedKind: PinKind?,
    placement: PlacementSession,
    controller: MapPinController,
    onSelect: (PinKind) -> Unit,
    connectArmed: Boolean,
    onConnectClick: () -> Unit,
    onSelectorPreviewChange: (SelectorPreview?) -> Unit,
) {
    Column(Modifier.padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth()) {
            PinKind.entries.forEach { kind ->
                // The glyph's window bounds, refreshed on every layout; an array holds them so
                // the gesture reads the latest value without recomposing.
                val glyphBounds = remember { arrayOfNulls<PlacementBounds>(1) }
                TextButton(
                    onClick = remember(onSelect, kind) { { onSelect(kind) } },
                    // The selected kind is filled, the others stay plain text buttons.
                    colors =
                        if (kind == selectedKind) {
                            ButtonDefaults.filledTonalButtonColors()
                        } else {
                            ButtonDefaults.textButtonColors()
                        },
                    modifier = Modifier.weight(1f).defaultMinSize(minHeight = 48.dp)
                        .semantics { selected = kind == selectedKind },
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Image(
                            painter = painterResource(pinArtwork(kind)),
                            contentDescription = "Drag ${pinKindWord(kind).lowercase()} onto the map",
                            // 48dp matches the drag preview, so the preview starts exactly over
                            // this glyph.
                            modifier = Modifier.size(48.dp)
                                .onGloballyPositioned {
                                    val origin = it.positionInWindow()
                                    glyphBounds[0] = PlacementBounds(
                                        origin.x.toDouble(),
                                        origin.y.toDouble(),
                                        it.size.width.toDouble(),
                                        it.size.height.toDouble(),
                                    )
                                }
                                .pointerInput(kind, placement, controller, onSelectorPreviewChange) {
                                    awaitEachGesture {
                                        // The grab point is the first touch, not where the touch
                                        // slop was crossed, so the glyph keeps its offset under
                                        // the finger.
                                        val down = awaitFirstDown()
                                        val start = awaitTouchSlopOrCancellation(down.id) { change, _ ->
                                            change.consume()
                                        } ?: return@awaitEachGesture
                                        // Null while the session is not in the foreground; the
                                        // drag is then ignored.
                                        val selectorDrag =
                                            placement.beginDrag(kind) ?: return@awaitEachGesture
                                        var tip: PlacementPixel? = null
                                        val follow = { change: PointerInputChange ->
                                            tip = glyphBounds[0]?.let {
                                                PlacementProjection.glyphTip(
                                                    it,
                                                    down.position.x.toDouble(),
                                                    down.position.y.toDouble(),
                                                    change.position.x.toDouble(),
                                                    change.position.y.toDouble(),
                                                )
                                            }
                                            onSelectorPreviewChange(
                                                tip?.let { SelectorPreview(kind, it.x, it.y) },
                                            )
                                        }
                                        follow(start)
                                        // drag returns false when another handler took the
                                        // pointer; the drop is then made as cancelled.
                                        val released = drag(start.id) {
                                            follow(it)
                                            it.consume()
                                        }
                                        tip?.let {
                                            controller.dropSelector(
                                                placement,
                                                selectorDrag,
                                                it.x,
                                                it.y,
                                                cancelled = !released,
                                            )
                                        }
                                        onSelectorPreviewChange(null)
                                    }
                                },
                        )
                        Text(pinKindWord(kind))
                    }
                }
            }
        }
        // Filled while Connect is collecting a triple.
        TextButton(
            onClick = onConnectClick,
            colors =
                if (connectArmed) {
                    ButtonDefaults.filledTonalButtonColors()
                } else {
                    ButtonDefaults.textButtonColors()
                },
            modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                .semantics { selected = connectArmed },
        ) {
            Text("Connect")
        }
    }
}
