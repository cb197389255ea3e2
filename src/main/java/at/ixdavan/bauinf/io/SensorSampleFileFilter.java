/*
 * Accepts a file only if the superclass accepts it for the txt extension, its first line is a
 * header matching the pattern in accept, and SampleFileParser.parse returns a non-null result for
 * it. Any exception while checking is logged and the file is rejected. The sensorProcessors field
 * caches one SensorValueProcessor per checkable sensor type across calls to createProcessors.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorSample;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SensorSampleFileFilter extends ExtensionFileFilter implements DescribedFileFilter {
	private static final String EXTENSION = "txt";
	private static final Logger LOG = Logger.getLogger(SensorSampleFileFilter.class);

	Map<SensorType, SensorValueProcessor> sensorProcessors = new HashMap<SensorType, SensorValueProcessor>();
	
	
	public SensorSampleFileFilter() {
		super(EXTENSION);
	}

	@Override
	public boolean accept(File f) {
		boolean result = false;

		if (super.accept(f)) {
			try {
				SampleLineReader sampleLineReader = new SampleLineReader(f, false);
				if(sampleLineReader.hasNext()) {
					String line = sampleLineReader.nextLine();
					// A header is #, upper-case letters, a tab, digits, a tab and any text: #TEMP,
					// tab, 12, tab, Kitchen matches with groups TEMP, 12 and Kitchen, while a
					// lower-case tag or a missing tab fails.
					Pattern headerPattern = Pattern.compile("#([A-Z]+)\\t(\\d+)\\t(.+)");
					Matcher headerMatcher = headerPattern.matcher(line);
					if(headerMatcher.matches()) {
						SampleFileParser sampleFileParser = SampleFileParser.parse(f, false);
						if(sampleFileParser != null) {
							result = true;
						}
					}
				}
			} catch (Exception e) {
				LOG.error("exception while filtering", e);
			}
		}

		return result;
	}
	
	@SuppressWarnings("unused")
	private boolean matchSamples(SampleLineReader reader, Matcher headerMatcher, SampleFileParser headerParser) {
		boolean result = true;
		Map<SensorType, SensorValueProcessor> sensorProcessors = createProcessors(headerParser.getSamples());
		
		boolean matched = true;
		while(matched && !sensorProcessors.isEmpty() && reader.hasNext()) {
			String nextLine = reader.nextLine();
			Matcher lineMatcher = headerMatcher;
			lineMatcher.reset(nextLine);
			if(lineMatcher.matches()) {
				SensorSample sample = headerParser.createSample(lineMatcher);
				SensorValueProcessor processor = sensorProcessors.get(sample.type);
				String valueStr = lineMatcher.group(3);
				if(processor != null) {
					if(!processor.canSkip(valueStr)) {
						matched = matched && processor.accepts(valueStr);
						sensorProcessors.remove(sample.type);
					}
				}
			}
		}
		
		result = matched && sensorProcessors.isEmpty();
	
		return result;
	}

	/**
	 * Returns a new map holding only the checkable types from the samples. Each type gets a
	 * processor created once by SensorValueProcessor.forType and reused from the field on later
	 * calls, and duplicate types map to the same processor.
	 */
	private Map<SensorType, SensorValueProcessor> createProcessors(List<SensorSample> sensorTypes) {
		Map<SensorType, SensorValueProcessor> result = new HashMap<SensorType, SensorValueProcessor>();
		
		for (SensorSample sensorSample : sensorTypes) {
			SensorType sensorType = sensorSample.type;
			if(sensorType.isCheckable()) {
				SensorValueProcessor processor = sensorProcessors.get(sensorType);
				if(processor == null) {
					processor = SensorValueProcessor.forType(sensorType);
					sensorProcessors.put(sensorType, processor);
				}
				result.put(sensorType, processor);
			}
		}
		return result;
	}

    @Override
    public String getDescription(){
        return "Single-/Multi-Sensor sample files (*.txt)";
    }
}
