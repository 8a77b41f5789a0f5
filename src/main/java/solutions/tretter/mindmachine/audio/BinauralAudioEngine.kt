package solutions.tretter.mindmachine.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

private const val SAMPLE_RATE = 44_100
private const val FRAMES_PER_BUFFER = 1_024
private const val AMPLITUDE = 0.3 * Short.MAX_VALUE
private const val TWO_PI = 2 * PI

/**
 * Plays two sine tones, the carrier on the left ear and carrier plus the beat on the right, so the
 * beat is heard as the difference between the ears.
 */
class BinauralAudioEngine {
    @Volatile private var leftHz = 0f
    @Volatile private var rightHz = 0f
    @Volatile private var playing = false
    private var track: AudioTrack? = null
    private var worker: Thread? = null

    fun start(carrierHz: Float, binauralHz: Float) {
        // A second start replaces the running track instead of adding another.
        stop()
        setFrequencies(carrierHz, binauralHz)
        val audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(FRAMES_PER_BUFFER * 4)
            .build()
        audioTrack.play()
        track = audioTrack
        playing = true
        worker = thread(name = "binaural-audio") {
            // Interleaved 16-bit samples, left then right, in the byte order the track expects.
            val bytes = ByteArray(FRAMES_PER_BUFFER * 4)
            val samples = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer()
            // Phases run on across buffers, so a buffer edge or a frequency change makes no click.
            var leftPhase = 0.0
            var rightPhase = 0.0
            while (playing) {
                val leftStep = TWO_PI * leftHz / SAMPLE_RATE
                val rightStep = TWO_PI * rightHz / SAMPLE_RATE
                for (frame in 0 until FRAMES_PER_BUFFER) {
                    samples.put(2 * frame, (sin(leftPhase) * AMPLITUDE).toInt().toShort())
                    samples.put(2 * frame + 1, (sin(rightPhase) * AMPLITUDE).toInt().toShort())
                    leftPhase = (leftPhase + leftStep) % TWO_PI
                    rightPhase = (rightPhase + rightStep) % TWO_PI
                }
                audioTrack.write(bytes, 0, bytes.size)
            }
        }
    }

    // Read by the worker when it fills the next buffer.
    fun setFrequencies(carrierHz: Float, binauralHz: Float) {
        leftHz = carrierHz
        rightHz = carrierHz + binauralHz
    }

    fun stop() {
        playing = false
        worker?.join()
        worker = null
        track?.let {
            it.stop()
            it.release()
        }
        track = null
    }
}
