/*
 * Checks recording and live streaming on one joined client against the backend's state. Calling
 * start or stop moves the state to a pending value at once, and the settled state arrives later as
 * an event; every change is recorded in the client's events as "recording:" or "liveStream:"
 * followed by the state name. seen filters those events by prefix, so a test can compare the full
 * sequence of states in order. A participant without the recording flag is refused before any
 * state change.
 */
package io.evbenor.core

import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.controllers.LiveStreamState
import io.evbenor.core.stubs.backend.BackendStandIn
import io.evbenor.core.stubs.backend.TestPreset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Recording and live stream of a joined client, through controller.recording and controller.liveStream. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class RecordingLiveStreamTest {
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.close()

    /**
     * filter keeps the order in which the events arrived.
     */
    private fun TestClient.seen(prefix: String) = events.filter { it.startsWith(prefix) }

    @Test
    fun recordingStartedAndStopped() {
        val client = TestClient(backend, backend.token("Ada")).join()
        val recording = client.controller.recording
        recording.start()
        // STARTING is set synchronously by start, before the backend confirms.
        assertEquals(DyteRecordingState.STARTING, recording.state)
        client.await("recording:RECORDING")
        // The backend's flag shows the start request reached it.
        assertTrue(backend.recording)

        recording.stop()
        assertEquals(DyteRecordingState.STOPPING, recording.state)
        client.await("recording:IDLE")
        assertFalse(backend.recording)
        assertEquals(DyteRecordingState.IDLE, recording.state)
        // Exactly four recording states in order, from STARTING through IDLE.
        assertEquals(listOf("recording:STARTING", "recording:RECORDING", "recording:STOPPING", "recording:IDLE"), client.seen("recording:"))
    }

    @Test
    fun aParticipantWithoutCanRecordIsRefused() {
        val client = TestClient(backend, backend.token("Bo", TestPreset.PARTICIPANT)).join()
        val recording = client.controller.recording
        // runCatching keeps the exception so the assertion message can show what was actually
        // thrown.
        val refusal = runCatching { recording.start() }.exceptionOrNull()
        assertTrue("$refusal", refusal is UnsupportedOperationException)
        assertEquals(DyteRecordingState.IDLE, recording.state)
        // The refusal leaves the state at IDLE and emits no recording event at all.
        assertEquals(emptyList<String>(), client.seen("recording:"))
    }

    @Test
    fun liveStreamStartedWithItsUrlThenStopped() {
        val client = TestClient(backend, backend.token("Ada")).join()
        val liveStream = client.controller.liveStream
        liveStream.start()
        assertEquals(LiveStreamState.STARTING, liveStream.state)
        client.await("liveStream:STARTED")
        // The stream URL is the base URL, then /live/, then the room name with an .m3u8 suffix,
        // and it matches the URL the backend reports.
        assertEquals("${backend.baseUrl}/live/${backend.roomName}.m3u8", liveStream.liveStreamUrl)
        assertEquals(backend.liveStreamUrl, liveStream.liveStreamUrl)

        liveStream.stop()
        assertEquals(LiveStreamState.STOPPING, liveStream.state)
        client.await("liveStream:STOPPED")
        // Stopping clears the URL.
        assertNull(liveStream.liveStreamUrl)
        assertEquals(
            listOf("liveStream:STARTING", "liveStream:STARTED", "liveStream:STOPPING", "liveStream:STOPPED"),
            client.seen("liveStream:"),
        )
    }
}
