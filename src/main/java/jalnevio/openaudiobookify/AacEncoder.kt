/*
 * Turns 16-bit PCM into AAC-LC and stores it as one MPEG-4 audio track. The constructor configures
 * and starts the codec. write and finish feed input through queue, which calls drain after every
 * attempt to hand finished output to the muxer. The muxer gets its track and starts only when the
 * codec reports its output format. finish must come before release, because it sends the end of
 * stream and stops the muxer. readWav and WavAudio supply the PCM and its format.
 */
package jalnevio.openaudiobookify

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val MIME_AAC = "audio/mp4a-latm"
/**
 * Each dequeue waits at most 10 ms, so queue and drain keep taking turns rather than blocking on
 * one side.
 */
private const val TIMEOUT_US = 10_000L

/**
 * Encodes 16-bit PCM into AAC with a MediaCodec and muxes it into one MPEG-4 file. The PCM of
 * several write calls follows on in the file; finish ends the stream and closes the file.
 */
class AacEncoder(file: File, sampleRate: Int, channels: Int, bitrate: Int) {
    private val codec = MediaCodec.createEncoderByType(MIME_AAC)
    private val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val info = MediaCodec.BufferInfo()
    /**
     * This counts two bytes per 16-bit sample, so stereo at 44100 Hz gives 176400 bytes per
     * second; this turns byte counts into microseconds.
     */
    private val bytesPerSecond = 2L * channels * sampleRate
    private var bytesQueued = 0L
    private var track = -1
    /**
     * This is set once the end-of-stream buffer is seen, and from then on drain returns at once.
     */
    private var ended = false

    init {
        val format = MediaFormat.createAudioFormat(MIME_AAC, sampleRate, channels)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
    }

    fun write(pcm: ByteArray) = queue(pcm, 0)

    fun finish() {
        // An empty array still takes one input buffer, which carries the end-of-stream flag. The
        // muxer may stop only after drain has written everything.
        queue(ByteArray(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        drain(untilEnd = true)
        muxer.stop()
    }

    fun release() {
        codec.release()
        muxer.release()
    }

    /** Queues all of pcm, in one buffer at least; flags go with the last buffer. */
    private fun queue(pcm: ByteArray, flags: Int) {
        var offset = 0
        var queued = false
        while (!queued || offset < pcm.size) {
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) {
                val buffer = codec.getInputBuffer(index)!!
                val size = minOf(buffer.remaining(), pcm.size - offset)
                buffer.put(pcm, offset, size)
                offset += size
                // The presentation time is where this buffer starts in the whole stream.
                val timeUs = bytesQueued * 1_000_000 / bytesPerSecond
                // Only the buffer that takes the last byte gets the flags. For the empty
                // end-of-stream array, that is the first buffer, of size zero.
                codec.queueInputBuffer(index, 0, size, timeUs, if (offset == pcm.size) flags else 0)
                // The time was taken before this count was added, so the next buffer starts here.
                // For mono at 44100 Hz, 8192 bytes later it starts at 8192 * 1000000 / 88200 =
                // 92879 µs.
                bytesQueued += size
                queued = true
            }
            drain(untilEnd = false)
        }
    }

    /** Moves the encoded output to the muxer, until none is ready or, with untilEnd, the end. */
    private fun drain(untilEnd: Boolean) {
        while (!ended) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            // The muxer cannot take samples before it has a track and has started, so this must
            // come before any writeSampleData.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.outputFormat)
                muxer.start()
            } else if (index >= 0) {
                // The codec config is carried by the track's format, not by a sample.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
                }
                ended = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                codec.releaseOutputBuffer(index, false)
            } else if (!untilEnd) {
                return
            }
        }
    }
}

/** The PCM of a WAV file with its format. */
class WavAudio(val sampleRate: Int, val channels: Int, val pcm: ByteArray) {
    val seconds: Double get() = pcm.size / (2.0 * channels * sampleRate)
}

/** Reads a 16-bit PCM WAV file: the "fmt " chunk gives the format, the "data" chunk the PCM. */
fun readWav(file: File): WavAudio {
    val bytes = file.readBytes()
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var sampleRate = 0
    var channels = 0
    // The chunks start after "RIFF", the file size and "WAVE".
    var position = 12
    while (position + 8 <= bytes.size) {
        val id = String(bytes, position, 4, Charsets.US_ASCII)
        val size = buffer.getInt(position + 4)
        if (id == "fmt ") {
            // The fmt chunk's body starts at +8 with a 2-byte format code, so the channel count
            // sits at +10 and the sample rate at +12.
            channels = buffer.getShort(position + 10).toInt()
            sampleRate = buffer.getInt(position + 12)
        } else if (id == "data") {
            return WavAudio(sampleRate, channels, bytes.copyOfRange(position + 8, minOf(position + 8 + size, bytes.size)))
        }
        // Chunks are padded to an even size.
        position += 8 + size + size % 2
    }
    throw IOException("No data chunk in $file")
}
