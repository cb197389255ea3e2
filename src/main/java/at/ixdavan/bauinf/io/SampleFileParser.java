/*
 * Turns a recorded sample file into SensorSample objects. SampleLineReader supplies the lines,
 * SAMPLE_LINE picks out the sample lines, and a SensorValueProcessor for each sample's type
 * decides whether its values are usable. The first unusable row makes the whole parse return null,
 * while blank or all-NaN rows are kept. Only the static parse fills the samples list, on a fresh
 * instance.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorSample;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a recorded sample file. Each sample is one line: "#" and the sensor type, the time in
 * milliseconds, then the values, all separated by tabs (e.g. "#ACC\t1000\t0.1\t0.2\t9.8"); a
 * recording starts with such a line. Other lines are skipped.
 */
public class SampleFileParser {
    /**
     * The type is upper-case letters only and the time is digits only; group 3 takes the rest of
     * the line, tabs included, so all values stay in one string.
     */
    private static final Pattern SAMPLE_LINE = Pattern.compile("#([A-Z]+)\\t(\\d+)\\t(.+)");

    private final List<SensorSample> samples = new ArrayList<SensorSample>();

    /**
     * The file's samples, or null when it holds none or a row whose values do not fit its type;
     * an unknown sensor type throws IllegalArgumentException.
     */
    public static SampleFileParser parse(File file, boolean compressed) throws IOException {
        SampleFileParser parser = new SampleFileParser();
        SampleLineReader reader = new SampleLineReader(file, compressed);
        // One matcher is reused for every line through reset, instead of creating one per line.
        Matcher matcher = SAMPLE_LINE.matcher("");
        while (reader.hasNext()) {
            // matches needs the whole line to fit, so a line with any text before the "#" is
            // skipped like a comment.
            if (matcher.reset(reader.nextLine()).matches()) {
                SensorSample sample = parser.createSample(matcher);
                SensorValueProcessor processor = SensorValueProcessor.forType(sample.type);
                // A row passes if it holds no measurement or its values are accepted; rows that
                // pass as empty are still added below. A row that is neither, such as one value
                // short of what its type expects, stops the parse with null.
                if (!processor.canSkip(sample.text) && !processor.accepts(sample.text)) {
                    return null;
                }
                parser.samples.add(sample);
            }
        }
        return parser.samples.isEmpty() ? null : parser;
    }

    public List<SensorSample> getSamples() {
        return samples;
    }

    /** The sample of a matched line: group 1 the type, 2 the time, 3 the values. */
    public SensorSample createSample(Matcher line) {
        // SensorType.valueOf throws IllegalArgumentException for an unknown type name, and
        // parseLong throws NumberFormatException for a digit string beyond the long range.
        return new SensorSample(SensorType.valueOf(line.group(1)), Long.parseLong(line.group(2)), line.group(3));
    }
}
