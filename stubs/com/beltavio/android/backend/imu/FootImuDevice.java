package com.beltavio.android.backend.imu;

import at.ixdavan.bauinf.io.SampleFileParser;
import at.ixdavan.bauinf.sensor.SensorSample;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the foot-mounted IMU device (an Xsens, YEI 3-Space or LPMS sensor on the foot,
 * reached over Bluetooth), which can't be had. It plays a recorded sample file, res/raw/
 * foot_imu_walk (SampleFileParser's format, gzip-compressed), into the sensor access at the rate
 * it was recorded, 100 samples a second, once from its start, on a thread of its own.
 */
public class FootImuDevice {
    private final BELTAVIOSensorAccess access;
    private volatile boolean playing;
    private Thread player;

    public FootImuDevice(BELTAVIOSensorAccess access) {
        this.access = access;
    }

    /** Starts playing the recording; false when it cannot be read. */
    public boolean start() {
        final List<SensorSample> samples;
        try {
            File file = new File(AppUtils.getContext().getCacheDir(), "foot_imu_walk.txt.gz");
            BackendAccess.copyStreamToFile(AppUtils.openRawResource(R.raw.foot_imu_walk), 0, file);
            SampleFileParser parser = SampleFileParser.parse(file, true);
            if (parser == null) {
                return false;
            }
            samples = parser.getSamples();
        } catch (IOException e) {
            return false;
        }
        playing = true;
        player = new Thread(new Runnable() {
            public void run() {
                long begin = System.nanoTime();
                long first = samples.get(0).timestamp;
                for (SensorSample sample : samples) {
                    long wait = sample.timestamp - first - (System.nanoTime() - begin) / 1000000;
                    try {
                        Thread.sleep(Math.max(0, wait));
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!playing) {
                        return;
                    }
                    access.onSample(sample);
                }
            }
        }, "FootImuDevice");
        player.start();
        return true;
    }

    /** Stops playing; when called from elsewhere, returns once the last sample has been handed on. */
    public void stop() {
        playing = false;
        if (player != null && player != Thread.currentThread()) {
            try {
                player.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
