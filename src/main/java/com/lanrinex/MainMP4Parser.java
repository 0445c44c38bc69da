package com.lanrinex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Turns a downloaded recording into an MP4. The camera sends the video as a raw H.264 Annex-B
 * stream and the audio as PCM (8000 Hz, mono, 16-bit little-endian). The PCM is encoded to AAC
 * into "<videoPath>.aac" (ADTS), and both are muxed into "<fileName>.mp4". The temporaries are
 * left for the caller to delete.
 */
public class MainMP4Parser {

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL_COUNT = 1;
    private static final int BIT_RATE = 32000;
    private static final long TIMEOUT_US = 10000;

    // ADTS values for AAC LC at 8000 Hz, mono
    private static final int ADTS_HEADER_SIZE = 7;
    private static final int ADTS_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    private static final int ADTS_FREQ_INDEX = 11;

    /**
     * On Q and later the MP4 is added to MediaStore video under relativePath, which the list
     * screen queries. Below Q it is written to the folder the list screen reads: relativePath
     * ("Movies/talbelor/Normal/") inside the public Movies folder, its last folder in capitals
     * (talbelor/NORMAL/).
     * Channel 0 is recorded at 30 fps, the other channel at 25 fps.
     */
    public static void MP4Parser(Context context, String videoPath, String pcmPath, int ch, String fileName, String relativePath) throws IOException {
        String aacPath = videoPath + MainProtocol.EXT_AAC;
        encodeAac(pcmPath, aacPath);

        int fps = (ch == 0) ? 30 : 25;
        H264TrackImpl videoTrack = new H264TrackImpl(new FileDataSourceImpl(videoPath), "eng", fps, 1);
        AACTrackImpl audioTrack = new AACTrackImpl(new FileDataSourceImpl(aacPath));

        Movie movie = new Movie();
        movie.addTrack(videoTrack);
        movie.addTrack(audioTrack);
        Container mp4 = new DefaultMp4Builder().build(movie);

        String displayName = fileName + MainProtocol.EXT_MP4;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
            // Hidden from other apps until the whole file is written
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            ContentResolver contentResolver = context.getContentResolver();
            Uri videoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (videoUri == null)
                throw new IOException("MediaStore insert failed: " + displayName);

            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(videoUri, "w");
            FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
            mp4.writeContainer(out.getChannel());
            out.close();
            pfd.close();

            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            contentResolver.update(videoUri, values, null, null);
        } else {
            File kindDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    relativePath.substring(relativePath.indexOf('/') + 1));
            File dir = new File(kindDir.getParentFile(), kindDir.getName().toUpperCase(Locale.US));
            if (!dir.exists())
                dir.mkdirs();

            FileOutputStream out = new FileOutputStream(new File(dir, displayName));
            mp4.writeContainer(out.getChannel());
            out.close();
        }

        videoTrack.close();
        audioTrack.close();
    }

    /**
     * Encodes the PCM file with the phone's AAC encoder and writes every AAC frame it gives, each
     * behind an ADTS header. The codec-config buffer is not written.
     */
    private static void encodeAac(String pcmPath, String aacPath) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, ADTS_PROFILE);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);

        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        FileInputStream pcm = new FileInputStream(pcmPath);
        BufferedOutputStream aac = new BufferedOutputStream(new FileOutputStream(aacPath));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] chunk = new byte[0];
        long samples = 0;
        boolean inputDone = false;
        boolean outputDone = false;

        try {
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer in = codec.getInputBuffer(inIndex);
                        in.clear();
                        if (chunk.length < in.remaining())
                            chunk = new byte[in.remaining()];
                        int read = pcm.read(chunk, 0, in.remaining());
                        long presentationTimeUs = samples * 1000000L / SAMPLE_RATE;
                        if (read == -1) {
                            codec.queueInputBuffer(inIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            in.put(chunk, 0, read);
                            codec.queueInputBuffer(inIndex, 0, read, presentationTimeUs, 0);
                            samples += read / 2;
                        }
                    }
                }

                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer out = codec.getOutputBuffer(outIndex);
                        out.position(info.offset);
                        out.limit(info.offset + info.size);

                        byte[] frame = new byte[ADTS_HEADER_SIZE + info.size];
                        addAdtsHeader(frame, frame.length);
                        out.get(frame, ADTS_HEADER_SIZE, info.size);
                        aac.write(frame);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        outputDone = true;
                }
            }
        } finally {
            aac.close();
            pcm.close();
            codec.stop();
            codec.release();
        }
    }

    /**
     * Fills the first 7 bytes of packet with an ADTS header (MPEG-4, no CRC) for a frame of
     * packetLen bytes, header included.
     */
    private static void addAdtsHeader(byte[] packet, int packetLen) {
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        packet[2] = (byte) (((ADTS_PROFILE - 1) << 6) + (ADTS_FREQ_INDEX << 2) + (CHANNEL_COUNT >> 2));
        packet[3] = (byte) (((CHANNEL_COUNT & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }
}
