/*
 * Writes tab-separated recordings into temporary UTF-8 files and checks the filter's verdict on
 * them. The accepted recording is read back through SampleFileParser to show that filter and
 * parser agree on the format. Each rejected file differs from a valid recording in exactly one
 * respect.
 */
package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.SensorSample;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SensorSampleFileFilterTest {
    /**
     * Four lines give four samples, so a GPS line whose values are all NaN and a free-text NOTE
     * line are both kept as samples.
     */
    private static final String RECORDING = "#ACC\t1000\t0.1\t0.2\t9.8\n#GPS\t1000\tNaN\tNaN\tNaN\n"
            + "#NOTE\t1005\tstart walking\n#GPS\t2000\t48.2\t16.37\t180\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, String text) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void acceptsRecordingAndReadsItBack() throws IOException {
        File file = file("walk.txt", RECORDING);
        assertTrue(new SensorSampleFileFilter().accept(file));
        List<SensorSample> samples = SampleFileParser.parse(file, false).getSamples();
        assertEquals(4, samples.size());
        assertEquals(SensorType.ACC, samples.get(0).type);
        assertEquals(1000, samples.get(0).timestamp);
        assertArrayEquals(new double[] {0.1, 0.2, 9.8}, samples.get(0).getValues(), 0);
        assertEquals("start walking", samples.get(2).text);
        // Index 3 is the second GPS line, because the NaN line still takes index 1.
        assertArrayEquals(new double[] {48.2, 16.37, 180}, samples.get(3).getValues(), 0);
    }

    @Test
    public void rejectsWhatIsNoRecording() throws IOException {
        SensorSampleFileFilter filter = new SensorSampleFileFilter();
        // The content is identical to the accepted file, so only the .csv name causes the
        // rejection.
        assertFalse(filter.accept(file("walk.csv", RECORDING)));
        // A header line before the first sample line is enough to reject the file.
        assertFalse(filter.accept(file("header.txt", "time\tx\ty\tz\n" + RECORDING)));
        // The type SONAR is not accepted.
        assertFalse(filter.accept(file("type.txt", "#SONAR\t1000\t2.5\n")));
        // ACC with two values instead of three is rejected.
        assertFalse(filter.accept(file("count.txt", "#ACC\t1000\t0.1\t0.2\n")));
        // A GPS latitude of 148.2 lies outside the valid range.
        assertFalse(filter.accept(file("range.txt", "#GPS\t1000\t148.2\t16.37\t180\n")));
    }
}
