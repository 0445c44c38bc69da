/*
 * A stand-in for the phone's AAC encoder: Robolectric's MediaCodec has no real codecs, so this
 * registers one for "audio/mp4a-latm" with ShadowMediaCodec. It does no AAC encoding. An input
 * buffer holds up to 1024 samples of 16-bit mono PCM, as many as one AAC frame covers, and each
 * becomes a 4-byte output frame: the block's sample count and its peak level. The empty
 * end-of-stream input gives an empty output. Robolectric copies the input's flags and time to the
 * output, so no codec-config buffer is ever sent.
 */
package stubs;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AacEncoderStub {

    private static final String MIME_TYPE = "audio/mp4a-latm";

    /** 1024 samples of 16-bit mono PCM. */
    private static final int INPUT_BUFFER_SIZE = 2048;
    private static final int OUTPUT_BUFFER_SIZE = 64;

    private AacEncoderStub() {
    }

    /** Registers the encoder; Robolectric clears its codecs after each test. */
    public static void register() {
        ShadowMediaCodec.addEncoder(MIME_TYPE,
                new ShadowMediaCodec.CodecConfig(INPUT_BUFFER_SIZE, OUTPUT_BUFFER_SIZE, AacEncoderStub::encode));
    }

    private static void encode(ByteBuffer in, ByteBuffer out) {
        ByteBuffer pcm = in.slice().order(ByteOrder.LITTLE_ENDIAN);
        int samples = pcm.remaining() / 2;
        if (samples == 0)
            return;
        int peak = 0;
        for (int i = 0; i < samples; i++)
            peak = Math.max(peak, Math.abs(pcm.getShort()));
        out.putShort((short) samples);
        out.putShort((short) Math.min(peak, Short.MAX_VALUE));
    }
}
