package crittercam.host;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.jcodec.api.transcode.AudioFrameWithPacket;
import org.jcodec.api.transcode.PixelStore;
import org.jcodec.api.transcode.Sink;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.api.transcode.VideoFrameWithPacket;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stands in for the phone's video recorder (android.media.MediaRecorder, a device). Between
 * start and stop it records the camera stand-in's frames (CameraFrames), at the video size the app set,
 * into the output file the app set: H.264 in an MP4 container, encoded by jcodec, with a sound
 * track (silence: there is no microphone) when the app set an audio source. Recorded time
 * runs with the wall clock, or in time lapse (setCaptureRate) one frame every 1/rate seconds, each
 * frame lasting 1/frame rate in the clip. Once the recorded time reaches the max duration the app
 * set, recording ends and MEDIA_RECORDER_INFO_MAX_DURATION_REACHED goes to the app's OnInfoListener
 * on the looper of the thread that made the recorder (else the main looper), as Android does; stop,
 * reset or release closes the file. Settings are kept by Robolectric's ShadowMediaRecorder,
 * extended here.
 */
@Implements(MediaRecorder.class)
public class ShadowVideoRecorder extends ShadowMediaRecorder {

    @RealObject
    private MediaRecorder recorder;

    private final Looper eventLooper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    private double captureRate;
    private boolean sound;
    private Thread recording;
    private volatile boolean stopRequested;
    private volatile boolean limitReached;
    private Timer limit;

    @Implementation
    @Override
    protected void setAudioSource(int audioSource) {
        super.setAudioSource(audioSource);
        sound = true;
    }

    @Implementation
    protected void setCaptureRate(double fps) {
        captureRate = fps;
    }

    /** The time-lapse capture rate the app set, in frames per second; 0 when not time lapse. */
    public double getCaptureRate() {
        return captureRate;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        final int fps = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        // recorded milliseconds per wall-clock millisecond
        final double recordedPerReal = captureRate > 0 ? captureRate / fps : 1.0;
        final String path = getOutputPath();
        final long started = System.nanoTime();
        stopRequested = false;
        limitReached = false;
        recording = new Thread(() -> record(path, fps, recordedPerReal, started), "video recorder");
        recording.start();
        if (getMaxDuration() > 0) {
            limit = new Timer("video recorder limit", true);
            limit.schedule(new TimerTask() {
                @Override
                public void run() {
                    limitReached = true;
                    new Handler(eventLooper).post(() -> {
                        MediaRecorder.OnInfoListener listener = getInfoListener();
                        if (listener != null) {
                            listener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                        }
                    });
                }
            }, (long) Math.ceil(getMaxDuration() / recordedPerReal));
        }
    }

    @Implementation
    @Override
    protected void stop() {
        endRecording();
        super.stop();
    }

    @Implementation
    @Override
    protected void reset() {
        endRecording();
        captureRate = 0;
        sound = false;
        super.reset();
    }

    @Implementation
    @Override
    protected void release() {
        endRecording();
        super.release();
    }

    private void endRecording() {
        if (limit != null) {
            limit.cancel();
            limit = null;
        }
        Thread t = recording;
        recording = null;
        if (t == null) {
            return;
        }
        stopRequested = true;
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Takes frames until stopped or the limit is reached, each written once the next one is taken. */
    private void record(String path, int fps, double recordedPerReal, long started) {
        int width = getVideoWidth() & ~1, height = getVideoHeight() & ~1;
        long frameGapMs = captureRate > 0 ? Math.round(1000 / captureRate) : 1000 / fps;
        int maxDuration = getMaxDuration();
        // no microphone here: with an audio source set, the clip's sound track is silence
        int sampleRate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
        AudioFormat audio = !sound ? null
                : getAudioChannels() == 2 ? AudioFormat.STEREO_S16_LE(sampleRate) : AudioFormat.MONO_S16_LE(sampleRate);
        SeekableByteChannel out = null;
        try {
            out = NIOUtils.writableChannel(new File(path));
            Sink sink = SinkImpl.createWithStream(out, Format.MOV, Codec.H264, audio != null ? Codec.PCM : null);
            sink.init();
            Picture pending = null;
            long pendingAt = 0, nextFrame = 0, frameNo = 0;
            while (true) {
                long real = (System.nanoTime() - started) / 1_000_000;
                long recorded = (long) (real * recordedPerReal);
                if (limitReached || stopRequested) {
                    if (maxDuration > 0 && recorded > maxDuration) {
                        recorded = maxDuration;
                    }
                    if (pending != null) {
                        write(sink, audio, pending, pendingAt, Math.max(1, recorded - pendingAt), frameNo);
                    }
                    break;
                }
                if (real < nextFrame) {
                    Thread.sleep(Math.min(20, nextFrame - real));
                    continue;
                }
                Picture frame = picture(sink.getInputColor(), width, height);
                if (pending != null) {
                    write(sink, audio, pending, pendingAt, Math.max(1, recorded - pendingAt), frameNo++);
                }
                pending = frame;
                pendingAt = recorded;
                nextFrame = Math.max(nextFrame + frameGapMs, real);
            }
            sink.finish();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            NIOUtils.closeQuietly(out);
        }
    }

    private static void write(Sink sink, AudioFormat audio, Picture picture, long at, long duration, long frameNo)
            throws IOException {
        Packet packet = Packet.createPacket(null, at, 1000, duration, frameNo, Packet.FrameType.KEY, null);
        sink.outputVideoFrame(new VideoFrameWithPacket(packet, new PixelStore.LoanerPicture(picture, 1)));
        if (audio != null) {
            int samples = (int) (audio.getSampleRate() * duration / 1000);
            ByteBuffer silence = ByteBuffer.allocate(audio.framesToBytes(samples));
            sink.outputAudioFrame(new AudioFrameWithPacket(new AudioBuffer(silence, audio, samples),
                    Packet.createPacket(null, at, 1000, duration, frameNo, Packet.FrameType.KEY, null)));
        }
    }

    /** The camera's next frame (from the camera stand-in) at the video size, in the encoder's colours. */
    private static Picture picture(ColorSpace color, int width, int height) {
        Bitmap frame = CameraFrames.nextFrame(width, height);
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        Picture rgb = Picture.create(width, height, ColorSpace.RGB);
        byte[] plane = rgb.getPlaneData(0);
        for (int i = 0, j = 0; i < argb.length; i++) {
            plane[j++] = (byte) (((argb[i] >> 16) & 0xff) - 128);
            plane[j++] = (byte) (((argb[i] >> 8) & 0xff) - 128);
            plane[j++] = (byte) ((argb[i] & 0xff) - 128);
        }
        Picture yuv = Picture.create(width, height, color);
        ColorUtil.getTransform(ColorSpace.RGB, color).transform(rgb, yuv);
        return yuv;
    }
}
