/*
 * Checks the audio path under Robolectric by copying every buffer written to a shadow AudioTrack
 * into one byte stream and reading tones back from it. The tone test counts zero crossings per
 * channel in one second of interleaved 16-bit stereo at 44.1 kHz. The headset test swaps the
 * shadow output devices under one live HeadsetMonitor. The session test drives a MainViewModel by
 * stepping the main looper and only checks whether any bytes arrived.
 */
package solutions.tretter.mindmachine.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import solutions.tretter.mindmachine.FreshInstallRule
import solutions.tretter.mindmachine.billing.BillingManager
import solutions.tretter.mindmachine.data.SettingsRepository
import solutions.tretter.mindmachine.data.UserProgramRepository
import solutions.tretter.mindmachine.domain.RuntimeState
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.SAFETY_VERSION

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @get:Rule
    val fresh = FreshInstallRule { acknowledgeSafety(SAFETY_VERSION); updateCountdownSeconds(0) }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val written = ByteArrayOutputStream()
    /**
     * The same lock guards every write, read and reset of written, since the track may deliver
     * data on another thread than the test's.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        synchronized(written) { written.write(data) }
    }

    init {
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    /**
     * Each test instance registers its own listener in init, so removing it here keeps old
     * listeners from writing into later tests' streams.
     */
    @After
    fun removeListener() = ShadowAudioTrack.removeAudioDataListener(listener)

    private fun bytesWritten() = synchronized(written) { written.size() }

    /** Waits for one second of fresh stereo samples and returns the left and right tone in Hz. */
    private fun measureTones(): Pair<Double, Double> {
        // The pause lets buffers that still hold the previous frequencies arrive before the reset,
        // so they are not measured.
        Thread.sleep(50)
        synchronized(written) { written.reset() }
        val end = System.currentTimeMillis() + 5_000
        // 44_100 * 4 bytes is one second: 44,100 frames of two channels at two bytes each. The 5 s
        // limit stops a silent engine from hanging the test.
        while (bytesWritten() < 44_100 * 4 && System.currentTimeMillis() < end) Thread.sleep(5)
        val samples = synchronized(written) { ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer() }
        // Left samples sit at even indexes and right samples at odd ones. A rising crossing
        // happens once per cycle, so the count over 44,100 frames is the frequency, e.g. about 250
        // for a 250 Hz tone.
        fun rising(channel: Int) = (1 until 44_100).count { samples[2 * (it - 1) + channel] < 0 && samples[2 * it + channel] >= 0 }
        return rising(0).toDouble() to rising(1).toDouble()
    }

    @Test
    fun tonesCarryCarrierLeftAndBeatRightAndFollowNewFrequencies() {
        val engine = BinauralAudioEngine()
        engine.start(carrierHz = 250f, binauralHz = 10f)
        val (left, right) = measureTones()
        assertEquals(250.0, left, 1.5)
        // The right channel carries carrier plus beat: 250 + 10 = 260 Hz.
        assertEquals(260.0, right, 1.5)

        engine.setFrequencies(carrierHz = 400f, binauralHz = 20f)
        val (newLeft, newRight) = measureTones()
        engine.stop()
        assertEquals(400.0, newLeft, 1.5)
        // After setFrequencies on the running engine: 400 + 20 = 420 Hz.
        assertEquals(420.0, newRight, 1.5)
    }

    @Test
    fun monitorSeesHeadsetButNotSpeaker() {
        val audioManager = shadowOf(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val monitor = HeadsetMonitor(context)
        audioManager.setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        assertFalse(monitor.isStereoHeadsetAvailable)
        audioManager.setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()))
        assertTrue(monitor.isStereoHeadsetAvailable)
    }

    @Test
    fun sessionPlaysTonesOnlyWithHeadsetOrForcedAudio() {
        val settings = SettingsRepository(context)
        val vm = MainViewModel(settings, UserProgramRepository(context), HeadsetMonitor(context), BinauralAudioEngine(), BillingManager(settings))
        // Steps the main looper in 50 ms slices and sleeps briefly between them, giving up after 5
        // s.
        fun idle(until: () -> Boolean) {
            val end = System.currentTimeMillis() + 5_000
            while (!until() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }
        idle { vm.ui.value.settingsLoaded }
        assertTrue(vm.startSession())
        // A remainingSec below the full duration means at least one tick has passed, so silence is
        // checked on a session that is really running.
        idle { vm.ui.value.runtimeState == RuntimeState.RUNNING && vm.ui.value.remainingSec < vm.ui.value.timeline.durationSec }
        assertEquals(0, bytesWritten())

        vm.updateForceAudioWithoutHeadphones(true)
        idle { bytesWritten() > 0 }
        vm.stop()
        assertTrue(bytesWritten() > 0)
    }
}
