package crittercam.host;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

/**
 * Stands in for the phone's camcorder profiles (android.media.CamcorderProfile, the recorder
 * device's table of quality levels): each camera offers 720p and 1080p, each also as time lapse
 * (the same video settings under the time-lapse quality level, which leaves the sound out), H.264
 * at 30 frames a second in MPEG-4 with AAC sound. Other levels are not offered (null).
 */
@Implements(CamcorderProfile.class)
public class ShadowRecorderProfiles extends ShadowCamcorderProfile {

    @Implementation
    protected static CamcorderProfile get(int cameraId, int quality) {
        int width, height, bitRate;
        switch (quality) {
            case CamcorderProfile.QUALITY_720P:
            case CamcorderProfile.QUALITY_TIME_LAPSE_720P:
                width = 1280;
                height = 720;
                bitRate = 12_000_000;
                break;
            case CamcorderProfile.QUALITY_1080P:
            case CamcorderProfile.QUALITY_TIME_LAPSE_1080P:
                width = 1920;
                height = 1080;
                bitRate = 17_000_000;
                break;
            default:
                return null;
        }
        return createProfile(0, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                bitRate, 30, width, height, MediaRecorder.AudioEncoder.AAC, 96_000, 48_000, 1);
    }
}
