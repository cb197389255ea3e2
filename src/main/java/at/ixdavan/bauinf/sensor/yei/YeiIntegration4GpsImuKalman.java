/*
 * Dead-reckons a walking track from inertial sensor samples and emits RawPosition points,
 * optionally corrected by GPS and barometer readings. Each sample slides the inherited sample
 * windows and builds windowed statistics from acceleration-like, rotation-rate and integrated
 * columns. It then decides whether the foot is at rest, and on each such rest turns the doubly
 * integrated motion of the finished step into one or more positions. Along the way a strapdown
 * Kalman filter is propagated and reset at rest, a magnetic-yaw monitor retunes it and can switch
 * off IMU merging, and a barometer stack can override height. GPS fixes fix an initial heading
 * rotation, pull the track onto Kalman-filtered positions and apply later heading corrections.
 * Nearly all of this state sits in shared instance fields, so the per-sample order in
 * integrateSamples matters: filter, GPS, barometer, window statistics, then finishStep or
 * advanceStep, then integration of the newest sample.
 */
package at.ixdavan.bauinf.sensor.yei;

import Jama.Matrix;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.kalman.BeltavioKalmanFilter;
import at.ixdavan.bauinf.sensor.kalman.KalmanFilterBase;
import at.ixdavan.bauinf.sensor.kalman.StrapdownKalmanFilter;
import at.ixdavan.bauinf.sensor.math.MatrixUtils;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Settings;
import at.ixdavan.bauinf.utils.SettingsManager;
import at.ixdavan.bauinf.utils.Vector2D;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Besides its own fields, the class reads the inherited integrationBuffer, filterBuffer,
 * lastDisplacement, initialPressure, pressure, gpsFix, nextGpsFix and strapdownConfig. It also
 * calls the inherited prepareDisplacements, shiftSamples, isInitialized and writeLog.
 */
public class YeiIntegration4GpsImuKalman extends YeiBaseIntegration {

	protected static final Logger logger = Logger.getLogger(YeiIntegration4GpsImuKalman.class);
	/**
	 * Assigned once in the static block below; used only by printPositions.
	 */
	protected static final DecimalFormat decimalFormat;

	/**
	 * Dead-reckoned track before the heading rotation; rawX and rawY are the rotation matrix
	 * applied to accumulatedX and accumulatedY, and GPS snaps write these back through the
	 * transpose of that matrix.
	 */
	private double accumulatedX;
	private double accumulatedY;
	private double accumulatedZ;
	/**
	 * Sum of the horizontal lengths of accepted steps; it gates the angle tests in
	 * updateYawThreshold, the initial GPS heading, and the Kalman filter and GPS comparison, which
	 * start at twice initialAngleGpsDistance.
	 */
	private double accumulatedDistance;
	/**
	 * Move with accumulatedX and accumulatedY but are never overwritten by GPS snaps; their
	 * rotated value is kept in rawPosition.
	 */
	private double anchorX;
	private double anchorY;
	private double velocitySquared;
	private double spareValue;
	/**
	 * Largest value of currentAngle since the last finishStep, which resets it to zero; it drives
	 * the step-length model in integrateSamples.
	 */
	private double peakVelocity;
	/**
	 * Holds metrics[2] of windowBuffer row 0, the norm of the integrated columns 1 to 3.
	 */
	private double currentAngle;
	private double previousAngle;
	private double stepLength;
	private double avgAccelSquared;
	/**
	 * firstStatistic and secondStatistic are metrics[0] and metrics[1] of windowBuffer row 0;
	 * previousStatistic keeps the previous sample's firstStatistic for the falling-value test.
	 */
	private double firstStatistic;
	private double previousStatistic;
	private double secondStatistic;
	private double gyroMagnitudeSquared;
	/**
	 * Summed magnetic headings since the last step; divided by headingSampleCount in finishStep to
	 * give meanYaw for that step.
	 */
	private double sumHeading;
	private double meanYaw;
	private double averageHeight;
	private double strapdownYaw;
	private double magneticYaw;
	private double horizontalSpeed;
	private double magneticHeading;

	/**
	 * Rest indicators recomputed for every sample; zuptFlag combines them according to the gyro
	 * ZUPT settings.
	 */
	private boolean stepStationary;
	private boolean stationaryFlag;
	private boolean strictStationaryFlag;
	private boolean zuptFlag;
	/**
	 * Number of accepted steps; it divides the running averageHeight, and updateYawThreshold
	 * captures its initial references while it equals 1.
	 */
	private int sampleIndex;

	public final boolean debugMode = false;
	protected final boolean useLegacyFilter = false;
	protected final boolean useOldStepModel = false;

	protected final double vPrecision;
	protected final double amPrecision;
	protected final double stepTimeMin;
	protected final double stepTimeMax;
	protected final double minWeg;
	protected final double maxWeg;
	protected final double minInt;
	/**
	 * Number of consecutive buffer rows averaged per window row; it is added to lookAhead in
	 * getWindowSize so the averages never read past the window.
	 */
	protected final int nullValueCount;
	/**
	 * Number of rows in windowBuffer and of rows scanned per sample for minima and magnetic jumps.
	 */
	protected final int lookAhead;
	protected final double speedFactorA;
	protected final double speedFactorB;
	protected final double speedFactorC;
	protected final boolean ifStairs;
	protected final double stairStepHeight;
	protected final double stairWidth;
	protected final double tPrecision;
	protected final boolean logZupt;
	protected final boolean logStep;
	protected boolean logSettings;
	protected boolean logParameters;

	/* GPS integration parameters */
	protected final boolean useExternalGps;
	protected final boolean useInternalGps;
	protected final boolean storeOnlyGps;
	protected final boolean gpsAvailable;
	protected final boolean gpsInitialAngle;
	protected final boolean gpsPositionCatch;
	protected final boolean gpsPermanentAngle;
	protected final double initialAngleGpsDistance;
	protected final double catchRadiusGps;
	protected final double maxCatchGps;
	protected final double gpsQualityParameter;
	protected final double angleMatchingImuGps;
	protected final double minAverageAngles;
	protected final double maxAverageAngles;
	protected final double stdDevThreshold;
	protected final double minHeadingThreshold;
	protected final double maxHeadingDifference;
	protected final double stepLengthThresholdGps;
	protected final double curvatureThresholdGps;
	protected final int angleCalibrationSize;

	/* Barometer integration parameters */
	protected final boolean baroDataAvailable;
	protected final boolean storeOnlyBaro;
	protected final boolean doBaroFusion;
	protected final int baroStackSize;
	protected final int verticalStepStackSize;
	protected final int baroUpdateSteps;

	protected final boolean driftCompensation;
	protected final boolean velocityCompensation;
	protected final boolean doHeadingCorrection;
	protected final boolean doAbsoluteCorrection;
	protected final double headingLowerLimit;
	protected final int yawCalibrationSize;

	protected final boolean useKalmanFilter;
	protected final boolean useGpsInKalman;
	protected final boolean useImuInKalman;
	protected final double systemNoise;
	protected final double gpsXNoise;
	protected final double gpsYNoise;
	protected final double speedNoise;
	protected final double compassNoise;

	protected final boolean useStrapdownKalman;
	public boolean useSensorAlignment;
	public boolean useYeiAlignment;
	protected final double alignmentAngleThreshold;
	protected final double angleDiffSlope;
	protected final double manualHeadingCorrection;
	protected final double strapdownStartYawThreshold;
	protected final double upperYawThreshold;
	protected final double lowerYawThreshold;
	protected final boolean logPositionsForMatlab;
	public boolean mergePositionsWithImu;
	protected final boolean tryGyroRecalibrations;
	protected final boolean dynamicYawThreshold;
	protected final boolean forceGyroBias;
	protected final boolean automaticParameterSetting;
	protected final double angleTestInterval;
	protected final double initialAngleTestDistance;
	protected final double yawMeasurementNoise;
	protected final int processingFrequencyHz;
	protected final boolean withGyroZupt;
	protected final boolean doGyroZuptOnly;
	protected final double initialHeight;
	protected final boolean doPlausibilityCheck;
	protected final boolean performInitialAngleEstimation;
	protected final double angleTestDistance;

	public final double sensitivity;
	public final double sensitivityFactor;
	public final double magFault;
	public final boolean kickCheck;
	public final double kickThreshold;

	/**
	 * Time since the last step ended; grown by advanceStep and reset by finishStep or by
	 * advanceStep once it reaches stepTimeMax.
	 */
	private double stepDuration;

	/**
	 * One row per look-ahead position with six metrics: averaged norm of columns 1 to 3, norm of
	 * columns 4 to 6, norm of the integrated columns, and the three integrated components.
	 */
	private double[][] windowBuffer;
	private int stateDimension;
	private int headingSampleCount;
	private int yawSampleCount;
	private int stepCount;
	private int previousStepCount;
	private int lookAheadIndex;
	private int windowCounter;

	/**
	 * Accumulates the second integral of columns 1 to 3 over a step, so finishStep treats it as
	 * the step's displacement vector, copies it to lastVelocity and zeroes it.
	 */
	private double[] velocity;
	private double[] lastVelocity;
	/**
	 * This sample's increment to velocity, from the trapezoid of the current and previous single
	 * integrals.
	 */
	private double[] stepDelta;
	/**
	 * Single integrals of columns 1 to 3; updateWindowStatistics chains each window row onto
	 * previousDisplacement, and finishStep clears previousDisplacement.
	 */
	private double[] displacement;
	private double[] previousDisplacement;
	/**
	 * Integrated components metrics[3..5] of window row 0; previousAngularRate keeps the values
	 * from the last accepted step for the drift and velocity compensations.
	 */
	private double[] angularRate;
	private double[] previousAngularRate;
	private double[] spareVector;
	private double stepDistanceSum;

	/**
	 * Yaw monitor state: magneticYawDiff is the current gap, yawSum and meanYawDiff average it
	 * over all samples since start, and lastMeanYaw and yawChange track its growth per test
	 * interval.
	 */
	private double magneticYawDiff;
	private double yawSum;
	private double meanYawDiff;
	private double yawThreshold;
	private double initialBearing;
	private double lastMeanYaw;
	private double timeSinceAngleTest;
	private double yawChange;
	private double initialYawMean;
	private double yawDiff;
	private double yawRatio;
	private double magneticNoise;

	/* GPS/IMU rotation matrix elements */
	private double rotationXX;
	/**
	 * 2x2 heading rotation applied to the accumulated track, identity until the initial GPS
	 * heading is solved, and then always of the form [[a, b], [-b, a]].
	 */
	private double rotationXY;
	private double rotationYX;
	private double rotationYY;
	/**
	 * Second 2x2 matrix applied to every step segment when gpsPermanentAngle and gpsAvailable are
	 * set; it starts as identity and is rebuilt from gyroBiasCorrection.
	 */
	private double correctionXX;
	private double correctionXY;
	private double correctionYX;
	private double correctionYY;
	private double gyroBiasCorrection;
	private double cosTerm;
	private double sinTerm;
	private double unitX;
	private double unitY;

	/**
	 * gpsDistance is the gap between the GPS estimate and the dead-reckoned output position; the
	 * rate and accel fields are its first and second differences per metre of step.
	 */
	private double gpsDistance;
	private double prevGpsDistance;
	private double gpsDistanceRate;
	private double prevGpsDistanceRate;
	private double gpsDistanceAccel;
	/**
	 * Histories keep the newest entry at index 0 and hold angleCalibrationSize entries each.
	 */
	private double[][] positionHistory;
	private double[] angleDiffHistory;
	private double[] slopeHistory;

	private double averageAngle;
	private double headingStdDev;
	private double gpsStableValue;
	private double angleDiff;
	private double stepLengthDiff;
	private double slope;

	/**
	 * headingInitialized is passed into every RawPosition; headingUpdateAllowed is cleared and
	 * restored within a single finishStep call to signal a heading correction.
	 */
	private boolean headingInitialized;
	private boolean headingUpdateAllowed;

	/**
	 * gpsCount counts GPS samples seen, zero meaning no origin has been set yet; gpsStableCount
	 * counts consecutive steps whose bearing and length agree with GPS.
	 */
	private int gpsCount;
	private int gpsStableCount;
	private int angleCalibrationCount;
	private int zuptCount;

	private double startX;
	private double startY;
	private double rawX;
	private double rawY;
	private double prevRawX;
	private double prevRawY;
	private double gpsBearing;
	private double gpsStepLength;
	private double imuBearing;
	private double imuStepLength;
	private double deltaX;
	private double deltaY;
	private double gpsSigmaFactor;
	private double gpsAngleFactor;
	private double qualityParameter;
	private double catchRadius;
	private double anchorDummy;
	private double prevGpsX;
	private double prevGpsY;
	private double oldestGpsX;
	private double oldestGpsY;
	private double oldestRawX;
	private double oldestRawY;
	private double newestRawX;
	private double newestRawY;
	private double gpsAngleSum;

	/**
	 * GPS position in metres from the first fix, index 0 in the output x slot and index 1 in y;
	 * after 2·initialAngleGpsDistance it is replaced by the Kalman estimate.
	 */
	private double[] gpsPosition;
	private double[] gpsPrevPosition;
	private double[] rawPosition;
	private double[] historyEntry;

	/* barometer fields */
	private double[] baroStack;
	/**
	 * Both stacks keep the newest value at index 0; baroStack holds pressures and
	 * verticalStepStack holds per-step height estimates.
	 */
	private double[] verticalStepStack;
	private int verticalStepCounter;
	private double baroHeightEstimate;
	private double lastBaro;
	private double initialBaro;
	private double currentHeight;

	/* strapdown filter positions */
	private double currentX;
	/**
	 * Strapdown filter position (east, north, up) at the last accepted step; differences between
	 * successive values give the step vector.
	 */
	private double currentY;
	private double currentZ;
	private double prevX;
	private double prevY;
	private double prevZ;

	/* Kalman filter for GPS/IMU fusion */
	private final KalmanFilterBase kalmanFilter;
	/**
	 * Null until initStrapdownFilter runs on the first call with more than one filter row; no code
	 * in this class builds it a second time.
	 */
	private StrapdownKalmanFilter strapdownFilter;
	/**
	 * -1 means no sample has been seen; the first call replaces it with the time of the first
	 * integration sample.
	 */
	private double startTime;

	private YeiDataProcessor yeiData;

	/**
	 * Window minima of metrics 0, 1 and 2; reset to Double.MAX_VALUE before every
	 * updateWindowStatistics so they cover the current window only.
	 */
	private double minStatistic0;
	private double minStatistic1;
	private double minStatistic2;
	/**
	 * Largest horizontal norm of columns 1 and 2 since the last step, with the jump that produced
	 * it; both restart at Double.MIN_VALUE, the smallest positive double, so any positive norm
	 * replaces them.
	 */
	private double maxDisplacement;
	private double displacementChange;
	private double maxMagneticHeadingDeg;

	/**
	 * Values stored by setGpsFix and appended once to the next logSample line.
	 */
	private Double pendingGyroX;
	private Double pendingGyroY;
	private Double pendingGyroZ;
	private Double pendingGyroTime;

	/**
	 * Reads every tuning value from the given settings, with the shown defaults, and sizes the
	 * arrays from them; the angle-test distances come from the "General" settings instead.
	 */
	public YeiIntegration4GpsImuKalman(Settings settings) {
		super(settings);
		stepDuration = 0.0D;
		stepCount = 0;
		previousStepCount = 0;
		lookAheadIndex = 0;
		windowCounter = 0;
		// Six matches the number of metrics written per window row.
		stateDimension = 6;
		headingSampleCount = 0;
		yawSampleCount = 0;
		velocity = new double[] { 0.0, 0.0, 0.0 };
		lastVelocity = new double[] { 0.0, 0.0, 0.0 };
		stepDelta = new double[] { 0.0, 0.0, 0.0 };
		displacement = new double[] { 0.0, 0.0, 0.0 };
		previousDisplacement = new double[] { 0.0, 0.0, 0.0 };
		angularRate = new double[] { 0.0, 0.0, 0.0 };
		previousAngularRate = new double[] { 0.0, 0.0, 0.0 };
		spareVector = new double[] { 0.0, 0.0, 0.0, 0.0 };
		headingInitialized = false;
		headingUpdateAllowed = true;
		gpsCount = 0;
		gpsStableCount = 0;
		angleCalibrationCount = 0;
		zuptCount = 0;
		oldestGpsX = 0.0;
		oldestGpsY = 0.0;
		gpsAngleSum = 0.0;
		stepDistanceSum = 0.0;
		// Both the heading rotation and the correction start as identity, so positions equal the
		// raw track until GPS sets them.
		rotationXX = 1;
		rotationXY = 0;
		rotationYX = 0;
		rotationYY = 1;
		correctionXX = 1;
		correctionXY = 0;
		correctionYX = 0;
		correctionYY = 1;
		this.gpsPosition = new double[] { 0.0, 0.0, 0.0 };
		this.gpsPrevPosition = new double[] { 0.0, 0.0, 0.0 };
		this.rawPosition = new double[] { 0.0, 0.0 };
		this.historyEntry = new double[4];
		verticalStepCounter = 0;
		lastBaro = 0.0D;
		strapdownFilter = null;
		startTime = -1.0D;
		pendingGyroX = null;
		pendingGyroY = null;
		pendingGyroZ = null;
		pendingGyroTime = null;
		sensitivity = settings.get("SENSITIVITY", 1.5D);
		sensitivityFactor = settings.get("SENSITIVITY_FACTOR", 0.2D);
		magFault = settings.get("MAG_FAULT", 0.2D);
		kickCheck = settings.get("KICK_CHECK", true);
		kickThreshold = settings.get("KICK_THRESHOLD", 50.0D);
		vPrecision = settings.get("V_PRECISION", 0.3D);
		amPrecision = settings.get("AM_PRECISION", 0.5D);
		stepTimeMin = settings.get("T_STEP_MIN", 0.5D);
		stepTimeMax = settings.get("T_STEP_MAX", 2.0D);
		minWeg = settings.get("MIN_WEG", 0.3D);
		maxWeg = settings.get("MAX_WEG", 5.0D);
		minInt = settings.get("MIN_INT", 5.0D);
		nullValueCount = settings.get("ANZ_NULLWERTE", 5);
		lookAhead = settings.get("LOOK_AHEAD", 20);
		speedFactorA = settings.get("SPEED_FACTOR_A", 0.06D);
		speedFactorB = settings.get("SPEED_FACTOR_B", -0.2D);
		speedFactorC = settings.get("SPEED_FACTOR_C", 1.2D);
		ifStairs = settings.get("IF_STAIRS", true);
		stairStepHeight = settings.get("STEP_HEIGHT", 0.15D);
		stairWidth = settings.get("STUFEN_BREITE", 0.3);
		tPrecision = settings.get("T_PRECISION", 0.12D);
		logZupt = settings.get("LOG_ZUPT", false);
		logStep = settings.get("LOG_STEP", false);
		logSettings = settings.get("LOG_SETTINGS", true);
		logParameters = settings.get("LOG_PARAMETERS", true);

		this.useExternalGps = settings.get("use_external_GPS_data_for_integration", false);
		this.useInternalGps = settings.get("use_internal_GPS_data_for_integration", false);
		this.storeOnlyGps = settings.get("store_only_GPS_data", false);
		this.gpsAvailable = settings.get("GPS_data_are_available", true);
		this.gpsInitialAngle = settings.get("GPS_initial_angle_estimation", true);
		this.gpsPositionCatch = settings.get("GPS_position_catching", true);
		this.gpsPermanentAngle = settings.get("GPS_permanent_angle_estimation", true);
		this.initialAngleGpsDistance = settings.get("initial_angle_GPS_distance", 5.0D);
		this.catchRadiusGps = settings.get("catch_radius_for_GPS", 1.0D);
		this.maxCatchGps = settings.get("maximum_catch_for_GPS", 7.0D);
		this.gpsQualityParameter = settings.get("GPS_quality_parameter", 1.3D);
		this.angleMatchingImuGps = settings.get("angle_matching_between_IMU_and_GPS", 0.15D);
		this.minAverageAngles = settings.get("minimum_average_angles", 0.14D);
		this.maxAverageAngles = settings.get("maximum_average_angles", 0.25D);
		this.stdDevThreshold = settings.get("standard_deviation_threshold", 0.15D);
		this.minHeadingThreshold = settings.get("minimum_heading_threshold", 18.0D);
		this.maxHeadingDifference = settings.get("maximum_heading_difference_threshold", 0.05D);
		this.stepLengthThresholdGps = settings.get("step_length_threshold_for_GPS", 0.55D);
		this.curvatureThresholdGps = settings.get("curvature_threshold_for_GPS", 0.02D);
		this.angleCalibrationSize = settings.get("number_of_values_for_angle_calibrations", 5);
		this.baroDataAvailable = settings.get("baro_data_are_available", true);
		this.storeOnlyBaro = settings.get("store_only_baro_data", false);
		this.doBaroFusion = settings.get("do_Baro_data_fusion", true);
		this.baroStackSize = settings.get("size_of_barometer_stack", 5);
		this.verticalStepStackSize = settings.get("size_of_vertical_step_stack", 3);
		this.baroUpdateSteps = settings.get("number_of_steps_for_baro_update", 1);
		this.driftCompensation = settings.get("DRIFT_COMPENSATION", true);
		this.velocityCompensation = settings.get("VELOCITY_COMPENSATION", false);
		this.doHeadingCorrection = settings.get("do_heading_correction", true);
		this.doAbsoluteCorrection = settings.get("do_absolut_correction", true);
		this.headingLowerLimit = settings.get("heading_lower_limit", 0.4D);
		this.yawCalibrationSize = settings.get("number_of_values_for_yaw_calibrations", 5);
		this.useKalmanFilter = settings.get("use_kalman_filter", true);
		this.useGpsInKalman = settings.get("use_GPS_in_kalman", true);
		this.useImuInKalman = settings.get("use_IMU_in_kalman", true);
		this.systemNoise = settings.get("system_m_s2", 1.01D);
		this.gpsXNoise = settings.get("GPS_X_m", 5.1D);
		this.gpsYNoise = settings.get("GPS_Y_m", 5.1D);
		this.speedNoise = settings.get("speed_m_s", 2.11D);
		this.compassNoise = settings.get("compass_deg", 0.2D);
		this.useStrapdownKalman = settings.get("use_strapdown_Kalman_filter", true);
		this.useSensorAlignment = settings.get("use_sensor_internal_alignment", true);
		// Starts equal to useSensorAlignment, but integrateSamples forces it true when positions
		// are merged with the IMU.
		this.useYeiAlignment = this.useSensorAlignment;
		this.alignmentAngleThreshold = settings.get("sensor_alignment_angle_threshold", 3.0D);
		this.angleDiffSlope = settings.get("average_angle_difference_slope", 2.0D);
		this.manualHeadingCorrection = settings.get("manual_clockwise_heading_correction_deg", 0.0D);
		this.strapdownStartYawThreshold = settings.get("strapdown_kalman_filter_start_magnetic_yaw_update_threshold_deg",
				30.0D);
		this.upperYawThreshold = settings
				.get("strapdown_kalman_upper_magnetic_yaw_update_threshold_deg", 30.0D);
		this.lowerYawThreshold = settings
				.get("strapdown_kalman_lower_magnetic_yaw_update_threshold_deg", 3.0D);
		this.logPositionsForMatlab = settings.get("log_positions_for_matlab", false);
		this.mergePositionsWithImu = settings.get("merge_positions_with_IMU", true);
		this.tryGyroRecalibrations = settings.get("try_gyro_recalibrations", true);
		this.dynamicYawThreshold = settings.get("dynamic_magnetic_yaw_threshold", true);
		this.forceGyroBias = settings.get("force_recalculated_gyro_bias_in_kalman_filter", true);
		this.automaticParameterSetting = settings.get("automatic_parameter_setting", true);
		this.angleTestInterval = settings.get("time_interval_for_angle_test", 5.0D);
		// initialAngleTestDistance and angleTestDistance read the same key with the same default.
		this.initialAngleTestDistance = SettingsManager.getSettings("General")
				.get("initial_angle_test_distance", 3.0D);
		this.yawMeasurementNoise = settings
				.get("strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 10.0D);
		this.processingFrequencyHz = settings.get("strapdown_kalman_filter_processing_frequency_Hz",
				-1);
		this.withGyroZupt = settings.get("with_gyro_ZUPT", false);
		this.doGyroZuptOnly = settings.get("do_gyro_ZUPT_only", false);
		this.initialHeight = settings.get("initial_height", 2.6D);
		this.doPlausibilityCheck = settings.get("do_plausibility_check", false);
		this.performInitialAngleEstimation = SettingsManager.getSettings("General")
				.get("perform_initial_angle_estimation", false);
		this.angleTestDistance = SettingsManager.getSettings("General").get("initial_angle_test_distance", 3.0D);
		// lookAhead rows by stateDimension columns, filled by pushVector in
		// updateWindowStatistics.
		this.windowBuffer = new double[lookAhead][stateDimension];

		// angleCalibrationSize must be at least 3, because averageAngle reads three entries of
		// angleDiffHistory, and at least 2 for the sample standard deviation.
		this.angleDiffHistory = new double[angleCalibrationSize];
		this.slopeHistory = new double[angleCalibrationSize];
		this.positionHistory = new double[angleCalibrationSize][4];
		this.baroStack = new double[baroStackSize];
		this.verticalStepStack = new double[verticalStepStackSize];
		// The GPS/IMU filter receives systemNoise for both system noise arguments plus the GPS,
		// speed and compass noise settings.
		this.kalmanFilter = new BeltavioKalmanFilter("BELTAVIO-KalmanFilter", systemNoise, systemNoise,
				gpsXNoise, gpsYNoise, speedNoise, compassNoise);
		this.yeiData = new YeiDataProcessor(true, settings);

		// Minima start at the largest double and maxima at the smallest positive double so the
		// first comparison always replaces them.
		this.minStatistic0 = Double.MAX_VALUE;
		this.minStatistic1 = Double.MAX_VALUE;
		this.minStatistic2 = Double.MAX_VALUE;
		this.maxDisplacement = Double.MIN_VALUE;
		this.displacementChange = Double.MIN_VALUE;
		this.maxMagneticHeadingDeg = Double.MIN_VALUE;
	}

	@Override
	public int getWindowSize() {
		return lookAhead + nullValueCount;
	}

	@Override
	protected YeiDataProcessor getYeiData() {
		return this.yeiData;
	}

	@Override
	public boolean hasYeiData() {
		return yeiData.getCalibration() != null;
	}

	@Override
	public void feedYeiSamples(ArrayList<double[]> yeiData) {
		if (!hasYeiData()) {
			this.yeiData.addCalibrationSamples(yeiData);
		}
	}

	@Override
	public boolean isContinuous() {
		return true;
	}

	@Override
	public ArrayList<RawPosition> integrate(List<double[]> samples4Integration, List<double[]> samples) {
		return this.integrateSamples(samples4Integration, samples);
	}

	/**
	 * Consumes the input samples one at a time and returns the positions of every step finished
	 * during this call. Each sample shifts both windows, is checked for magnetic jumps, propagates
	 * the strapdown filter, updates GPS, barometer and window statistics, and is then tested for
	 * rest. Rest runs finishStep, otherwise advanceStep extends the step; either way the newest
	 * sample is integrated into the step's displacement.
	 */
	private ArrayList<RawPosition> integrateSamples(List<double[]> samples4Integration, List<double[]> samples4Filter) {

		if (startTime == -1D) {
			startTime = samples4Integration.get(0)[0];
			logger.info("*** start sample sample time: " + startTime);
		}

		// Collects each sample's calculated displacement row for this call.
		ArrayList<double[]> list = prepareDisplacements(samples4Integration, samples4Filter);

		ArrayList<RawPosition> calculatedPositions = new ArrayList<>();

		// The strapdown filter is built once, on the first call where the filter window already
		// has at least two rows.
		if (useStrapdownKalman && strapdownFilter == null && filterBuffer != null && filterBuffer.size() > 1) {

			if (this.mergePositionsWithImu) {
				this.useYeiAlignment = true;
			}

			// The yaw update threshold and magnetic noise start from their upper and base
			// settings; updateYawThreshold moves them later.
			yawThreshold = upperYawThreshold;
			magneticNoise = yawMeasurementNoise;

			initStrapdownFilter();
		}

		// Without GPS initial-angle estimation the heading counts as initialized from the start,
		// so every emitted position carries true.
		if (!this.gpsInitialAngle) {
			this.headingInitialized = true;
		}

		// The loop runs until samples4Integration is empty.
		while (samples4Integration.size() > 0) {

			shiftSamples(samples4Integration, this.integrationBuffer);
			shiftSamples(samples4Filter, this.filterBuffer);

			// dt is the time between the two oldest buffer rows, so both buffers need at least two
			// rows after shifting.
			double dt = integrationBuffer.get(1)[0] - integrationBuffer.get(0)[0];

			if (stepCount > 0) {

				// Rows scanned for magnetic jumps: with lookAheadIndex 0 rows 1 to lookAhead, with
				// 1 rows 2 to lookAhead, and from 2 on only row lookAhead, the newest row the
				// window reaches.
				int startTimeSec = lookAheadIndex + 1;

				if (lookAheadIndex > 1) {
					startTimeSec = lookAhead;
				}

				// replace samples with magnetic disturbances by the mean of their neighbours
				for (int i = startTimeSec; i <= lookAhead; i++) {
					// A jump larger than magFault in any of columns 7 to 9 relative to the
					// previous row replaces columns 1 to 13 of that row in both buffers with the
					// mean of its neighbours. Reading row i + 1 needs lookAhead + 1 rows, and a
					// replaced row becomes the reference for the next row's check.
					if ((Math.abs(integrationBuffer.get(i)[7] - integrationBuffer.get(i - 1)[7]) > magFault)
							|| (Math.abs(integrationBuffer.get(i)[8] - integrationBuffer.get(i - 1)[8]) > magFault)
							|| (Math.abs(integrationBuffer.get(i)[9] - integrationBuffer.get(i - 1)[9]) > magFault)) {
						for (int j = 1; j <= 13; j++) {
							integrationBuffer.get(i)[j] = ((integrationBuffer.get(i - 1)[j] + integrationBuffer.get(i + 1)[j]) / 2D);
							filterBuffer.get(i)[j] = (filterBuffer.get(i - 1)[j] + filterBuffer.get(i + 1)[j]) / 2D;
						}

					}
				}

				// Counts samples since the first step; after two it restricts the jump check to
				// the newest row.
				lookAheadIndex++;

			}

			minStatistic0 = Double.MAX_VALUE;
			minStatistic1 = Double.MAX_VALUE;
			minStatistic2 = Double.MAX_VALUE;
			// Saved before updateWindowStatistics overwrites firstStatistic, so the decreasing
			// test compares consecutive samples.
			previousStatistic = firstStatistic;

			if (useStrapdownKalman && strapdownFilter != null) {
				logMessage("STRAPDOWN Bewegung raw (NWU): ");

				// The filter buffer supplies acceleration in columns 4 to 6 and angle rate in
				// columns 1 to 3; both are turned to NWU and stacked into one 6x1 sample.
				double[][] rawAcceleration = { { filterBuffer.get(0)[4] }, { filterBuffer.get(0)[5] }, { filterBuffer.get(0)[6] } };

				double[][] rawAngleRate = { { filterBuffer.get(0)[1] }, { filterBuffer.get(0)[2] }, { filterBuffer.get(0)[3] } };

				Matrix acceleration = new Matrix(rawAcceleration);
				Matrix angleRate = new Matrix(rawAngleRate);

				Matrix iMUSample = new Matrix(6, 1);
				iMUSample.setMatrix(0, 2, 0, 0, MatrixUtils.toNwu(acceleration));

				iMUSample.setMatrix(3, 5, 0, 0, MatrixUtils.toNwu(angleRate));

				strapdownFilter.propagate(iMUSample, filterBuffer.get(0)[0], null);

				// Euler angles of the sensor's own rotation matrix; their yaw (row 2) and roll and
				// pitch (rows 0 and 1) feed the filter when sensor alignment is on.
				Matrix m_C = MatrixUtils.toEulerAngles(new Matrix(yeiData.getRotationMatrix(filterBuffer.get(0))));
				Matrix m_AC = strapdownFilter.getAttitude();
				strapdownYaw = m_AC.get(2, 0);

				// Heading in radians in (-π, π] from columns 7 and 8 of the newest integration
				// row.
				magneticHeading = Math.atan2(integrationBuffer.get(0)[8], integrationBuffer.get(0)[7]);

				headingSampleCount++;
				sumHeading += magneticHeading;

				// Magnetic yaw is compared with strapdown yaw to retune the filter and possibly
				// disable alignment and merging.
				if (this.automaticParameterSetting) {
					updateYawThreshold(strapdownYaw, magneticHeading, dt);
				}

				if (this.useSensorAlignment) {
					strapdownFilter.updateYaw(filterBuffer.get(0)[0], m_C.get(2, 0));
					strapdownFilter.updateRollPitch(filterBuffer.get(0)[0], m_C.getMatrix(0, 1, 0, 0).getColumnPackedCopy());
				}

			}

			// updateGpsHeading must run before finishStep, which reads the gpsPosition it sets.
			if (gpsAvailable) {
				updateGpsHeading(dt);
			}

			if (baroDataAvailable || storeOnlyBaro) {
				updateBaroStack();
			}

			updateWindowStatistics();

			// Step-length model from the peak integrated norm: with the defaults 0.06, -0.2, 1.2
			// and peakVelocity 1 it gives 0.06 - 0.2 + 1.2 = 1.06.
			stepLength = speedFactorA * Math.pow(peakVelocity, 3D) + speedFactorB * peakVelocity + speedFactorC;
			double stepTime = stepDuration;

			if (stepCount == 0) {
				stepTime = 0.0D;
			}

			// Thresholds grow with step length and elapsed step time: with stepLength 1.06 and
			// stepTime 0.5, velocityThreshold = 0.3·1.06·1.5 = 0.477 and accelThreshold =
			// 0.5·1.06·1.5 = 0.795.
			double velocityThreshold = vPrecision * stepLength * (1.0D + stepTime);
			double accelThreshold = amPrecision * stepLength * (stepTime + 1.0D);
			double angleAboveMinimum = Math.abs(currentAngle - minStatistic2);

			// With sensitivity 1.5, factor 0.2 and peakVelocity 2, the threshold is 1.5 +
			// 0.2·16/500 = 1.5064.
			double sensitivityThreshold = sensitivity + sensitivityFactor * Math.pow(peakVelocity, 4D) / 500D;
			double horizontalNorm = Math.sqrt(this.integrationBuffer.get(0)[1] * this.integrationBuffer.get(0)[1]
					+ this.integrationBuffer.get(0)[2] * this.integrationBuffer.get(0)[2]);

			// Tracks the step's largest horizontal norm and the jump from the previous row at that
			// moment; finishStep uses both in the kick test.
			if (horizontalNorm > maxDisplacement) {
				maxDisplacement = horizontalNorm;
				double previousHorizontalNorm = Math.sqrt(this.integrationBuffer.get(1)[1] * this.integrationBuffer.get(1)[1]
						+ this.integrationBuffer.get(1)[2] * this.integrationBuffer.get(1)[2]);
				displacementChange = Math.abs(horizontalNorm - previousHorizontalNorm);
			}

			boolean minimumReached = false;
			// True when no window row has a smaller averaged norm than the current one and that
			// norm is below the sensitivity threshold.
			if (firstStatistic == minStatistic0 && firstStatistic < sensitivityThreshold) {
				minimumReached = true;
			}

			boolean angleStable = false;
			// The integrated norm lies within vPrecision·stepLength of the window minimum, for
			// example 0.3·1.06 = 0.318.
			if (angleAboveMinimum < vPrecision * stepLength) {
				angleStable = true;
			}

			boolean belowVelocity = false;
			if (currentAngle < velocityThreshold) {
				belowVelocity = true;
			}

			boolean decreasing = false;
			if (previousStatistic > firstStatistic) {
				decreasing = true;
			}

			stepStationary = false;
			if (minimumReached && angleStable && belowVelocity && decreasing) {
				stepStationary = true;
			}

			boolean angleAtMinimum = false;
			if (currentAngle == minStatistic2) {
				angleAtMinimum = true;
			}

			boolean belowAccel = false;
			if (firstStatistic < Math.min(accelThreshold, sensitivityThreshold)) {
				belowAccel = true;
			}

			boolean verticalAccelLow = false;
			// Uses column 3 of row 1 against amPrecision·accelThreshold, for example 0.5·0.795 =
			// 0.3975.
			if (Math.abs(integrationBuffer.get(1)[3]) < amPrecision * accelThreshold) {
				verticalAccelLow = true;
			}

			stationaryFlag = false;
			if (angleAtMinimum && belowAccel && verticalAccelLow) {
				stationaryFlag = true;
			}

			boolean gyroStationary = false;
			// Rotation-rate norm is the window minimum and below a third of the sensitivity
			// threshold (0.5 for 1.5), while the averaged norm is below the full threshold.
			if (secondStatistic == minStatistic1 && secondStatistic < sensitivityThreshold / 3D
					&& firstStatistic < sensitivityThreshold) {
				gyroStationary = true;
			}

			strictStationaryFlag = false;
			if (gyroStationary) {
				strictStationaryFlag = true;
			}

			zuptFlag = false;
			// newStepMarker is 0.1 on the first sample logged after finishStep raised stepCount,
			// and 0 otherwise.
			if (logZupt) {
				double newStepMarker = 0.0D;
				if (stepCount > previousStepCount) {
					newStepMarker = 0.1D;
				}
				previousStepCount = stepCount;
				logSample(stepCount, this.integrationBuffer.get(1), currentAngle, firstStatistic,
						stepLength, minStatistic2, minStatistic0, stepDuration, stepDistanceSum, peakVelocity,
						velocity, accumulatedX, accumulatedY, accumulatedZ, velocityThreshold, accelThreshold,
						isInitialized(), newStepMarker, minimumReached, angleStable, belowVelocity, decreasing,
						angleAtMinimum, belowAccel, verticalAccelLow, gyroStationary,
						secondStatistic, angularRate, previousAngularRate, magneticHeading, magneticYaw, strapdownYaw,
						magneticYawDiff, yawDiff, yawThreshold);

			}

			// Gyro-only mode accepts just the gyro test, gyro mode any of the three tests, and the
			// default mode the step or stationary test.
			if (doGyroZuptOnly) {
				if (strictStationaryFlag) {
					zuptFlag = true;
				}
			} else if (withGyroZupt) {
				if (stepStationary || stationaryFlag || strictStationaryFlag) {
					zuptFlag = true;
				}
			} else if (stepStationary || stationaryFlag) {
				zuptFlag = true;
			}

			// No step can end before stepTimeMin has passed; with the default 0.5, a rest 0.3 s
			// into a step is ignored.
			if (stepDuration < stepTimeMin) {
				zuptFlag = false;
			}

			// After finishStep clears lastDisplacement and velocity, this same sample's increment
			// below becomes the first part of the next step.
			if (zuptFlag) {
				finishStep(calculatedPositions);
			} else {
				advanceStep(dt);
			}

			// Index 0 is the time of row 1, and indices 1 to 3 are trapezoid integrals added to
			// the previous row. Example: values 0.2 and 0.4, dt 0.01 and previous 0.5 give 0.503,
			// and velocity then grows by (0.503 + 0.5)/2·0.01 = 0.005015.
			double[] calculatedDisplacement = { integrationBuffer.get(1)[0], 0.0D, 0.0D, 0.0D };

			for (int i = 1; i <= 3; i++) {
				calculatedDisplacement[i] = ((integrationBuffer.get(1)[i] + integrationBuffer.get(0)[i]) / 2D) * dt
						+ lastDisplacement[i];
				displacement[i - 1] = calculatedDisplacement[i];
				double distanceIncrement = (calculatedDisplacement[i] + lastDisplacement[i]) / 2D;
				stepDelta[i - 1] = distanceIncrement * dt;
				velocity[i - 1] += stepDelta[i - 1];
			}

			// Path length of the step's increments; it is reset in finishStep.
			stepDistanceSum += Math.sqrt(stepDelta[0] * stepDelta[0] + stepDelta[1] * stepDelta[1] + stepDelta[2] * stepDelta[2]);
			list.add(calculatedDisplacement);
			lastDisplacement = calculatedDisplacement;

			if (logParameters) {
				logParameters(vPrecision, amPrecision, stepTimeMin, stepTimeMax, minWeg, minInt,
						nullValueCount, lookAhead, speedFactorA, speedFactorB, speedFactorC, ifStairs,
						stairStepHeight, stairWidth, tPrecision, storeOnlyGps, gpsAvailable, gpsInitialAngle,
						gpsPositionCatch, gpsPermanentAngle, initialAngleGpsDistance, catchRadiusGps,
						maxCatchGps, angleMatchingImuGps, stdDevThreshold, minHeadingThreshold,
						stepLengthThresholdGps, curvatureThresholdGps, angleCalibrationSize,
						maxHeadingDifference, minAverageAngles, maxAverageAngles, gpsQualityParameter,
						storeOnlyBaro, doBaroFusion, baroStackSize, verticalStepStackSize, initialHeight,
						doPlausibilityCheck, performInitialAngleEstimation, angleTestDistance, useStrapdownKalman,
						useSensorAlignment, mergePositionsWithImu, tryGyroRecalibrations, forceGyroBias,
						alignmentAngleThreshold, yawMeasurementNoise, strapdownStartYawThreshold, upperYawThreshold,
						lowerYawThreshold);
			}
			// Parameters are written at most once per instance, after the first sample.
			logParameters = false;
		}

		if (this.logPositionsForMatlab) {
			// Writes one tab-separated line per position using the comma decimal format.
			printPositions(calculatedPositions);
		}

		return calculatedPositions;
	}

	private void logYeiOutputAngles(String sampleSource, Matrix[] rotationMatrices) {
		Math.toDegrees(rotationMatrices[0].get(0, 0));
		Math.toDegrees(rotationMatrices[0].get(1, 0));
		Math.toDegrees(rotationMatrices[0].get(2, 0));
	}

	private void printPositions(ArrayList<RawPosition> calculatedPositions) {
		// Each line holds timestamp, x, y and z with at most four decimals.
		for (RawPosition rp : calculatedPositions) {
			System.out.println(decimalFormat.format(rp.timestamp) + "\t" + decimalFormat.format(rp.x) + "\t"
					+ decimalFormat.format(rp.y) + "\t" + decimalFormat.format(rp.z));
		}

	}

	static {
		// Decimal separator comma and grouping separator dot, so 1.23456 prints as "1,2346".
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator('.');
		decimalFormat = new DecimalFormat("#.####", symbols);
	}

	/**
	 * Builds the strapdown filter from the initial attitude, zero velocity and position, and the
	 * gyro and acceleration biases, then registers it with the data processor. Initial attitude
	 * comes from the sensor orientation matrix when useYeiAlignment is set, otherwise from coarse
	 * alignment.
	 */
	private void initStrapdownFilter() {

		String sampleSource;

		double[] eulerAngles;

		if (this.useYeiAlignment) {
			sampleSource = "*** use Yei for INITIAL ALIGNMENT ***\n";
			eulerAngles = MatrixUtils.toEulerAngles(new Matrix(yeiData.getOrientationMatrix())).getColumnPackedCopy();
		} else {
			sampleSource = "*** use INITIAL COARSE ALGINMENT ***\n";
			eulerAngles = this.yeiData.getCoarseAlignment();
		}

		// eulerAngles holds roll, pitch and yaw in radians; the manual correction only shifts yaw,
		// for example 5° adds about 0.0873 rad.
		eulerAngles[2] += Math.toRadians(manualHeadingCorrection);
		logger.info("\n" + sampleSource + "\tinitial roll [deg]: " + Math.toDegrees(eulerAngles[0])
				+ "\n\tinitial pitch [deg]: " + Math.toDegrees(eulerAngles[1]) + "\n\tinitial yaw [deg]: "
				+ Math.toDegrees(eulerAngles[2]) + "\n");

		double[] initialVelocity = { 0.0D, 0.0D, 0.0D };
		double[] initialPosition = { 0.0D, 0.0D, 0.0D };

		double[] biasW2 = this.yeiData.getGyroBias();
		logger.info("\nSet Gyro Bias [rad/s]\n\t" + biasW2[0] + " | " + biasW2[1] + " | " + biasW2[2]);

		// The acceleration bias is obtained for the rotation built from the initial Euler angles,
		// turned from a 1x3 row into a column, and then transformed.
		double[] accBias2 = MatrixUtils.transformVector(this.yeiData.getAccBias(
				MatrixUtils.eulerToRotationMatrix(new Matrix(new double[][] { eulerAngles }).transpose())));

		logger.info("\nSet Acc Bias [m/s^2]\n\t" + accBias2[0] + " | " + accBias2[1] + " | " + accBias2[2]);

		// A non-positive processing frequency setting is passed as -1.
		strapdownFilter = new StrapdownKalmanFilter("StrapdownKalmanFilter", false, false, eulerAngles,
				initialVelocity, initialPosition, biasW2, accBias2,
				processingFrequencyHz > 0 ? processingFrequencyHz : -1D, strapdownConfig);

		// Registers the filter with the data processor for later use.
		this.yeiData.setStrapdownFilter(strapdownFilter);
	}

	private void logMessage(String message) {
		// do nothing
	}

	/**
	 * Compares magnetic and strapdown yaw per sample and adapts the filter's yaw-update threshold
	 * and magnetic noise. When the gap grows too much it switches off IMU merging and sensor
	 * alignment; nothing in this class turns them back on.
	 */
	private void updateYawThreshold(double strapdownYaw, double magneticHeading, double dt) {

		magneticYaw = this.integrationBuffer.get(0)[15];
		double magneticHeadingDeg = Math.abs(Math.toDegrees(magneticHeading));
		// The two yaws are added and folded into [0, 180]: 100° and 150° give 250°, then 360 - 250
		// = 110°.
		magneticYawDiff = Math.abs(Math.toDegrees(magneticYaw + strapdownYaw));

		if (magneticYawDiff > 180D) {
			magneticYawDiff = 360D - magneticYawDiff;
		}

		// With the default alignment threshold of 3°, a gap above 60° disables merging and
		// alignment at once.
		if (magneticYawDiff > this.alignmentAngleThreshold * 20D) {
			mergePositionsWithImu = false;
			this.useSensorAlignment = false;
		}

		yawSampleCount++;
		yawSum += magneticYawDiff;
		meanYawDiff = yawSum / yawSampleCount;
		double meanYawDeg = Math.abs(Math.toDegrees(meanYaw));

		// While exactly one step has been accepted, the initial references follow every sample;
		// from the second step on they stay fixed.
		if (sampleIndex == 1) {
			initialBearing = meanYawDeg;
			initialYawMean = meanYawDiff;
			lastMeanYaw = initialYawMean;
		}

		// Tests start only after initialAngleTestDistance metres of accepted steps.
		if (accumulatedDistance >= initialAngleTestDistance) {
			timeSinceAngleTest += dt;
			maxMagneticHeadingDeg = Math.max(maxMagneticHeadingDeg, magneticHeadingDeg);
			// Every angleTestInterval seconds yawChange becomes the growth of the mean gap since
			// the last test. Growth above angleDiffSlope selects the lower threshold; otherwise a
			// heading under upperYawThreshold becomes the threshold when dynamicYawThreshold is
			// set.
			if (timeSinceAngleTest > angleTestInterval) {
				yawChange = meanYawDiff - lastMeanYaw;
				lastMeanYaw = meanYawDiff;
				timeSinceAngleTest = 0.0D;
				if (upperYawThreshold != 0.0D) {
					if (yawChange > angleDiffSlope) {
						yawThreshold = lowerYawThreshold;
						strapdownFilter.setYawUpdateThreshold(yawThreshold);
					} else if (dynamicYawThreshold && magneticHeadingDeg < upperYawThreshold) {
						yawThreshold = magneticHeadingDeg;
						strapdownFilter.setYawUpdateThreshold(yawThreshold);
					}
				}
				maxMagneticHeadingDeg = 0.0D;
			}

			// Above 30° noise can only rise, for example heading 60° and base 10 give at least 30.
			// Otherwise it can only fall, but not below the larger of heading and base: noise 30
			// and heading 12 give 12.
			if (magneticHeadingDeg > 30D) {
				magneticNoise = Math.max(magneticNoise, magneticHeadingDeg / 3D + yawMeasurementNoise);
			} else {
				magneticNoise = Math.min(magneticNoise, Math.max(magneticHeadingDeg, yawMeasurementNoise));
			}
			strapdownFilter.setYawMeasurementNoise(magneticNoise);
			yawDiff = meanYawDiff - initialYawMean;
			// The ratio is updated only when yawDiff is non-zero and otherwise keeps its last
			// value.
			if (yawDiff != 0.0D && meanYawDiff / yawDiff != 0.0D) {
				yawRatio = Math.abs(meanYawDiff / yawDiff);
			}
			// Any of these patterns of gap growth, initial bearing, ratio or mean heading switches
			// merging and sensor alignment off while either is still on.
			if ((mergePositionsWithImu || useSensorAlignment)
					&& (yawDiff > alignmentAngleThreshold && yawChange > angleDiffSlope / 5D || initialBearing > 150D
							|| yawRatio > 30D && meanYawDeg > 10D && accumulatedDistance < 2.0D * initialAngleTestDistance
							|| meanYawDeg > 90D && yawChange > 0.15D || yawChange > angleDiffSlope / 2D)) {
				mergePositionsWithImu = false;
				useSensorAlignment = false;
			}

		}

	}

	/**
	 * Rebuilds all lookAhead window rows from the integration buffer and then takes their minima.
	 * Each row averages nullValueCount rows of columns 1 to 3, takes the norm of columns 4 to 6,
	 * and integrates columns 1 to 3 between the row and the next one. The per-step integral
	 * carried in displacement continues across calls.
	 */
	private void updateWindowStatistics() {

		double[] metrics = { 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D };

		if (windowCounter != 0) {
			windowCounter = lookAhead - 1;
		}

		for (int row = 0; row < lookAhead; row++) {
			double[] axisSums = { 0.0D, 0.0D, 0.0D };
			// Row r averages rows r to r + nullValueCount - 1; with lookAhead 20 and
			// nullValueCount 5 the last row reads rows 19 to 23.
			for (int sampleRow = row; sampleRow < nullValueCount + row; sampleRow++) {
				for (int axis = 0; axis < 3; axis++) {
					axisSums[axis] += integrationBuffer.get(sampleRow)[axis + 1] / nullValueCount;
				}
			}

			avgAccelSquared = axisSums[0] * axisSums[0] + axisSums[1] * axisSums[1] + axisSums[2] * axisSums[2];
			metrics[0] = Math.sqrt(avgAccelSquared);									//Beschleunigungssignal
			gyroMagnitudeSquared = integrationBuffer.get(row)[4] * integrationBuffer.get(row)[4]
					+ integrationBuffer.get(row)[5] * integrationBuffer.get(row)[5]
					+ integrationBuffer.get(row)[6] * integrationBuffer.get(row)[6];
			metrics[1] = Math.sqrt(gyroMagnitudeSquared);								//Drehratensignal
			double dt = integrationBuffer.get(row + 1)[0] - integrationBuffer.get(row)[0];
			for (int axis = 1; axis <= 3; axis++) {
				double rateSum = (integrationBuffer.get(row + 1)[axis] + integrationBuffer.get(row)[axis]) / 2D;
				int axisIndex = axis - 1;
				// Row 0 builds on the running displacement; later rows chain on the value just
				// stored for the row before, so row r holds the integral up to buffer row r + 1.
				if (row == 0) {
					displacement[axisIndex] = rateSum * dt + displacement[axisIndex];
				} else {
					displacement[axisIndex] = rateSum * dt + previousDisplacement[axisIndex];
				}

				previousDisplacement[axisIndex] = displacement[axisIndex];
				metrics[2 + axis] = displacement[axisIndex];
			}

			velocitySquared = displacement[0] * displacement[0] + displacement[1] * displacement[1] + displacement[2]
					* displacement[2];
			metrics[2] = Math.sqrt(velocitySquared);
			// pushVector shifts older rows forward, so after the loop the current call's row 0
			// sits at index 0.
			pushVector(windowBuffer, lookAhead, stateDimension, metrics);

			// Right after the first push, windowBuffer[0] holds what was entry 1 before it, which
			// is the previous call's row 1 (zeros on the first call). The current call's row 0
			// sits in the last entry until the loop ends.
			if (row == 0) {
				firstStatistic = windowBuffer[0][0];
				secondStatistic = windowBuffer[0][1];
				currentAngle = windowBuffer[0][2];
				peakVelocity = Math.max(peakVelocity, windowBuffer[0][2]);
				for (int axis = 0; axis < 3; axis++) {
					angularRate[axis] = windowBuffer[0][axis + 3];
				}

			}
		}

		windowCounter++;

		// Minima cover all rows of the current window and combine with the values set just before
		// the call.
		for (int i = 0; i < lookAhead; i++) {
			minStatistic0 = Math.min(minStatistic0, windowBuffer[i][0]);
			minStatistic1 = Math.min(minStatistic1, windowBuffer[i][1]);
			minStatistic2 = Math.min(minStatistic2, windowBuffer[i][2]);
		}
	}

	/**
	 * Ends a step at a detected rest. It resets the strapdown velocity and integration state, and
	 * if the step is long enough and moved far enough it turns the step vector into positions. It
	 * also runs the barometer, Kalman, GPS catch and heading estimates and appends the positions
	 * to calculatedPositions. Velocity and step accumulators are reset at the end whether or not
	 * the step was accepted.
	 */
	private void finishStep(ArrayList<RawPosition> calculatedPositions) {

		if (useStrapdownKalman && strapdownFilter != null) {

			logMessage("++++++++ STRAPDOWN ZUPT raw (NWU): +++++++++");

			// Zero-velocity and magnetic updates of the strapdown filter use the newest filter
			// row's time and columns 7 to 9.
			strapdownFilter.zeroVelocityUpdate(filterBuffer.get(0)[0]);

			double[] rawMagneticField = MatrixUtils.transformVector(
					new double[] { filterBuffer.get(0)[7], filterBuffer.get(0)[8], filterBuffer.get(0)[9] });

			strapdownFilter.getAttitude();
			Matrix[] rotationMatrices = strapdownFilter.magneticUpdate(filterBuffer.get(0)[0], rawMagneticField[0],
					rawMagneticField[1], rawMagneticField[2]);

			new RawPosition(strapdownFilter.getTime(), strapdownFilter.getEast(), strapdownFilter.getNorth(),
					-strapdownFilter.getDown(), headingInitialized);

			Matrix acceleration = new Matrix(new double[][] { { filterBuffer.get(0)[1] }, { filterBuffer.get(0)[2] },
					{ filterBuffer.get(0)[3] } });

			MatrixUtils.eulerToRotationMatrix(rotationMatrices[0].getMatrix(0, 2, 0, 0))
					.times(MatrixUtils.toNwu(acceleration));
		}

		// Clears the carried integrals so the next step integrates from zero.
		for (int axis = 1; axis < 4; axis++) {
			lastDisplacement[axis] = 0.0D;
			previousDisplacement[axis - 1] = 0.0D;
		}

		peakVelocity = 0.0D;
		windowCounter = 0;
		previousStepCount = stepCount;
		// stepCount counts every rest that reached finishStep, accepted or not.
		stepCount++;

		if (stepDistanceSum < 0.0D) {
			zuptCount++;

			if (zuptCount >= 1) {
				angularRate[0] = previousAngularRate[0];
				angularRate[1] = previousAngularRate[1];
				angularRate[2] = previousAngularRate[2];
				currentAngle = previousAngle;
			}

			if (currentAngle > 2.0D * vPrecision) {
				velocity[0] += angularRate[0] * stepDuration;
				velocity[1] += angularRate[1] * stepDuration;
				previousAngularRate[0] = angularRate[0];
				previousAngularRate[1] = angularRate[1];
				previousAngularRate[2] = angularRate[2];
				previousAngle = currentAngle;
			}
		}

		horizontalSpeed = Math.hypot(velocity[0], velocity[1]);

		// A step is accepted only if it lasted longer than stepTimeMin and its horizontal length
		// reaches minWeg, 0.3 by default.
		if (stepDuration > stepTimeMin && horizontalSpeed >= minWeg) {

			// Running mean of the step peaks: a mean of 2 over 3 steps and a new peak of 6 give (6
			// + 6)/4 = 3.
			averageHeight = averageHeight * sampleIndex + maxDisplacement;
			sampleIndex++;

			// Previous raw position and GPS gap values are kept for the bearing and rate
			// differences computed later in this step.
			prevRawX = rawX;
			prevRawY = rawY;
			prevGpsDistance = gpsDistance;
			prevGpsDistanceRate = gpsDistanceRate;
			averageHeight /= sampleIndex;
			meanYaw = sumHeading / headingSampleCount;

			if (zuptCount == 0) {
				// For steps with a small integrated norm, half of angularRate times the step time
				// is removed: rate 0.2 over 1 s subtracts 0.1.
				if (driftCompensation && currentAngle < 1.0D) {
					velocity[0] -= angularRate[0] * stepDuration / 2D;
					velocity[1] -= angularRate[1] * stepDuration / 2D;
				}

				// The step vector uses x = north, y = west, z = up, so strapdown east enters
				// negated; output positions use -rawY as x and rawX as y.
				if (useStrapdownKalman) {
					prevX = currentX;
					prevY = currentY;
					prevZ = currentZ;
					currentX = strapdownFilter.getEast();
					currentY = strapdownFilter.getNorth();
					currentZ = -strapdownFilter.getDown();

					double deltaEast = currentX - prevX;
					double deltaNorth = currentY - prevY;
					double deltaUp = currentZ - prevZ;
					if (mergePositionsWithImu) {
						// In merge mode the strapdown and own step vectors are averaged per axis:
						// 0.8 north and 0.6 give 0.7.
						velocity[0] = (deltaNorth + velocity[0]) / 2.0D;
						velocity[1] = (velocity[1] - deltaEast) / 2.0D;
						velocity[2] = (velocity[2] + deltaUp) / 2.0D;
					} else {
						velocity[0] = deltaNorth;
						velocity[1] = -deltaEast;
						velocity[2] = deltaUp;
					}
				}

				// Recomputed here because the strapdown replacement may have changed the vector.
				horizontalSpeed = Math.hypot(velocity[0], velocity[1]);
				// discard steps that look like a kick
				if (kickCheck && maxDisplacement - averageHeight > kickThreshold
						&& displacementChange > maxDisplacement / 3D
						&& (horizontalSpeed > 3.0D || stepDuration > 3.0D)) {
					// A kick is a peak far above the running mean with a jump over a third of the
					// peak and a fast or long step; it is replaced by a 0.01, 0.01 step with about
					// 0.014 m horizontal length, and all rate history is cleared.
					velocity[0] = 0.01D;
					velocity[1] = 0.01D;
					velocity[2] = 0.0D;
					angularRate[0] = 0.0D;
					angularRate[1] = 0.0D;
					angularRate[2] = 0.0D;
					currentAngle = 0.0D;
					previousAngularRate[0] = 0.0D;
					previousAngularRate[1] = 0.0D;
					previousAngularRate[2] = 0.0D;
					previousAngle = 0.0D;
					horizontalSpeed = Math.hypot(velocity[0], velocity[1]);
				}

				// Adds the change in angularRate since the last accepted step, scaled by step
				// time.
				if (velocityCompensation && currentAngle > 1.0D * vPrecision) {
					velocity[0] += (angularRate[0] - previousAngularRate[0]) * stepDuration;
					velocity[1] += (angularRate[1] - previousAngularRate[1]) * stepDuration;
				}

				// These become the reference for the next step's velocity compensation.
				previousAngularRate[0] = angularRate[0];
				previousAngularRate[1] = angularRate[1];
				previousAngularRate[2] = angularRate[2];
				previousAngle = currentAngle;

				// A step longer than maxWeg, 5 by default, is replaced by the previous step's
				// vector.
				if (horizontalSpeed > maxWeg) {
					velocity[0] = lastVelocity[0];
					velocity[1] = lastVelocity[1];
					velocity[2] = lastVelocity[2];
				}
			} else {
				velocity[2] = 5D;
			}

			horizontalSpeed = Math.hypot(velocity[0], velocity[1]);
			// Adds the final horizontal step length.
			accumulatedDistance += horizontalSpeed;
			double verticalSpeedAbs = Math.abs(velocity[2]);
			if (mergePositionsWithImu) {
				// Vertical drift removal is damped by 3 for nearly flat steps and by 5 otherwise:
				// rate 0.3 over 1 s subtracts 0.1 or 0.06.
				double driftDamp = verticalSpeedAbs < tPrecision ? 3.0D : 5D;
				velocity[2] -= angularRate[2] * stepDuration / driftDamp;
				verticalSpeedAbs = Math.abs(velocity[2]);
			}
			// Steps with vertical part under tPrecision count as flat and advance the baro update
			// counter; any other step resets it.
			if (verticalSpeedAbs < tPrecision) {
				velocity[2] = 0.0D;
				verticalStepCounter++;
			} else {
				if (ifStairs) {
					// In stair mode the vertical part keeps its sign but becomes two stair
					// heights: 0.25 or 0.4 up becomes 0.3, and -0.4 becomes -0.3.
					velocity[2] = velocity[2] / verticalSpeedAbs * 2D * stairStepHeight;
				}
				verticalStepCounter = 0;
			}
			zuptCount = 0;
			// With barometer data present, the height estimate from the stack mean is smoothed
			// over the vertical step stack. A mean 10 below initialBaro gives 0.8; the zero-filled
			// stack makes early means smaller, so a first estimate of 0.9 in a stack of 3 averages
			// to 0.3.
			if (lastBaro != 0.0D) {
				baroHeightEstimate = -(mean(baroStack, baroStackSize) - initialBaro) * 0.080000000000000002D;
				pushValue(verticalStepStack, verticalStepStackSize, baroHeightEstimate);
				baroHeightEstimate = mean(verticalStepStack, verticalStepStackSize);
			}
			// split the step into intermediate positions
			int segments = (int) Math.max(1.0D, stepDuration / minInt);
			// segments is the step time over minInt, truncated, but at least 1: 1.2 s with minInt
			// 5 gives 1 segment, 10 s gives 2.
			double segmentDuration = stepDuration / segments;
			// Output timestamps start at the step's start time, the time of sample 1 minus the
			// step duration, and advance by segmentDuration per substep.
			double segmentTime = integrationBuffer.get(1)[0] - stepDuration;
			// Each segment takes an equal share of the step vector.
			double segmentX = velocity[0] / segments;
			double segmentY = velocity[1] / segments;
			double segmentZ = velocity[2] / segments;
			for (int i = 0; i < segments; i++) {
				// With permanent GPS angle estimation, each segment is first turned by the
				// correction matrix.
				if (gpsPermanentAngle && gpsAvailable) {
					double rawVelocityX = correctionXX * segmentX + correctionXY * segmentY;
					double rawVelocityY = correctionYX * segmentX + correctionYY * segmentY;
					accumulatedX += rawVelocityX;
					accumulatedY += rawVelocityY;
					anchorX += rawVelocityX;
					anchorY += rawVelocityY;
				} else {
					accumulatedX += segmentX;
					accumulatedY += segmentY;
					anchorX += segmentX;
					anchorY += segmentY;
				}
				// The heading rotation applies to the whole accumulated track, so a rotation
				// change also moves earlier positions of the track.
				rawX = rotationXX * accumulatedX + rotationXY * accumulatedY;
				rawY = rotationYX * accumulatedX + rotationYY * accumulatedY;
				rawPosition[0] = rotationXX * anchorX + rotationXY * anchorY;
				rawPosition[1] = rotationYX * anchorX + rotationYY * anchorY;
				accumulatedZ += segmentZ;
				segmentTime += segmentDuration;
				// Every combination of baro flags assigns currentHeight before initialHeight is
				// added, so the offset never stacks across segments.
				if (storeOnlyBaro && lastBaro != 0.0D) {
					currentHeight = baroHeightEstimate;
				}
				if (lastBaro == 0.0D || !doBaroFusion && !storeOnlyBaro) {
					currentHeight = accumulatedZ;
				}
				if (doBaroFusion && lastBaro != 0.0D && !storeOnlyBaro) {
					// After baroUpdateSteps consecutive flat steps the height snaps to the
					// barometer estimate and the counter restarts.
					if (verticalStepCounter == baroUpdateSteps) {
						currentHeight = baroHeightEstimate;
						accumulatedZ = baroHeightEstimate;
						verticalStepCounter = 0;
					} else {
						currentHeight = accumulatedZ;
					}
				}
				currentHeight += initialHeight;
				// All but the last segment are emitted here; the last is emitted after the GPS
				// steps below so a catch can move it.
				if (!storeOnlyGps && i != segments - 1) {
					calculatedPositions.add(new RawPosition(segmentTime, -rawY, rawX, currentHeight, headingInitialized));
				}

			}

			gpsPrevPosition[0] = gpsPosition[0];
			gpsPrevPosition[1] = gpsPosition[1];
			// The Kalman filter runs after 2·initialAngleGpsDistance metres, 10 by default, and
			// its estimate replaces gpsPosition.
			if (useKalmanFilter && accumulatedDistance >= 2D * initialAngleGpsDistance) {
				// Bearing components are divided by stepDuration,
				// so they are displacement per second.
				double stepDirection = Math.atan2(rawX - prevRawX, prevRawY - rawY);
				// Rates are the step's raw displacement over the step time. A 0.7 m north step in
				// 0.7 s gives bearingX 1 and bearingY 0, so the filter gets east 0, north 1, speed
				// 1 and direction atan2(0.7, 0) = π/2.
				double bearingX = (rawX - prevRawX) / stepDuration;
				double bearingY = (rawY - prevRawY) / stepDuration;
				double bearingMagnitude = Math.hypot(bearingX, bearingY);

				double estimatedPos[] = filterGpsPosition(stepDuration, useGpsInKalman, gpsPosition[0], gpsPosition[1],
						useImuInKalman, -bearingY, bearingX, bearingMagnitude, stepDirection);
				gpsPosition[0] = estimatedPos[0];
				gpsPosition[1] = estimatedPos[1];
			}

			// Compares the step with GPS once there is a GPS origin and more than twice the
			// initial distance.
			if (gpsAvailable && gpsCount != 0 && accumulatedDistance > 2D * initialAngleGpsDistance) {
				// gpsBearing and gpsStepLength come from the raw track, and imuBearing and
				// imuStepLength from the GPS track; both bearings are measured from the x axis
				// towards y.
				gpsBearing = Math.atan2(rawX - prevRawX, prevRawY - rawY);
				gpsStepLength = Math.hypot(rawX - prevRawX, prevRawY - rawY);
				imuBearing = Math.atan2(gpsPosition[1] - prevGpsY, gpsPosition[0] - prevGpsX);
				imuStepLength = Math.hypot(gpsPosition[1] - prevGpsY, gpsPosition[0] - prevGpsX);
				// Folded into [0, π]: 350° against 10° gives 340°, then 20°, in radians.
				angleDiff = Math.abs(gpsBearing - imuBearing);
				if (angleDiff > Math.PI) {
					angleDiff = 2D * Math.PI - angleDiff;
				}
				stepLengthDiff = Math.abs(gpsStepLength - imuStepLength);
				// Gap between the GPS position and the output position (-rawY, rawX).
				deltaX = gpsPosition[0] + rawY;
				deltaY = gpsPosition[1] - rawX;
				gpsDistance = Math.hypot(deltaX, deltaY);
				// Change in the gap per metre of step: 2.0 m to 2.3 m over a 0.6 m step gives 0.5.
				gpsDistanceRate = (gpsDistance - prevGpsDistance) / horizontalSpeed;
				gpsDistanceAccel = (gpsDistanceRate - prevGpsDistanceRate) / horizontalSpeed;
				historyEntry[0] = rawX;
				historyEntry[1] = rawY;
				historyEntry[2] = gpsPosition[0];
				historyEntry[3] = gpsPosition[1];
				angleCalibrationCount++;
				// Histories shift back so index angleCalibrationSize - 1 holds the oldest entry.
				pushRow(positionHistory, angleCalibrationSize, historyEntry);
				pushValue(angleDiffHistory, angleCalibrationSize, angleDiff);
				// averageAngle uses only the three newest differences, while the deviation uses
				// all of them.
				averageAngle = mean(angleDiffHistory, 3);
				headingStdDev = standardDeviation(angleDiffHistory, angleCalibrationSize);
				pushValue(slopeHistory, angleCalibrationSize, gpsDistanceAccel);
				slope = mean(slopeHistory, angleCalibrationSize);
				qualityParameter = gpsQualityParameter;
				// Both factors fall linearly from qualityParameter at zero to 1 at their
				// threshold: deviation 0.075 against 0.15 with 1.3 gives 1.3 - 0.3·0.5 = 1.15.
				if (headingStdDev <= stdDevThreshold) {
					gpsSigmaFactor = qualityParameter + (1.0D - qualityParameter) * headingStdDev / stdDevThreshold;
				} else {
					gpsSigmaFactor = 1.0D;
				}
				if (Math.abs(slope) <= curvatureThresholdGps) {
					gpsAngleFactor = qualityParameter + (1.0D - qualityParameter) * Math.abs(slope) / curvatureThresholdGps;
				} else {
					gpsAngleFactor = 1.0D;
				}
				prevGpsX = gpsPosition[0];
				prevGpsY = gpsPosition[1];
				// Consecutive agreeing steps widen the catch radius by catchRadiusGps each, capped
				// at maxCatchGps: 3 steps give 3 m, 10 give 7 m.
				if (angleDiff <= angleMatchingImuGps && stepLengthDiff < stepLengthThresholdGps) {
					gpsStableCount++;
				} else {
					gpsStableCount = 0;
				}
				gpsStableValue = gpsStableCount;
				catchRadius = Math.min(maxCatchGps, catchRadiusGps * gpsStableValue);
				// A catch snaps the raw position to GPS by inverting the output mapping, then
				// back-rotates it with the transpose of the heading rotation.
				if (gpsPositionCatch && angleDiff <= angleMatchingImuGps && gpsDistance <= catchRadius) {
					gpsStableCount = 0;
					rawX = gpsPosition[1];
					rawY = -gpsPosition[0];
					accumulatedX = rotationXX * rawX + rotationYX * rawY;
					accumulatedY = rotationXY * rawX + rotationYY * rawY;
				} else if (gpsPermanentAngle && Math.abs(slope) <= curvatureThresholdGps
						&& angleCalibrationCount >= angleCalibrationSize
						&& gpsDistance < maxCatchGps * gpsSigmaFactor * gpsAngleFactor
						&& headingStdDev < stdDevThreshold && averageAngle < maxAverageAngles
						&& averageAngle > minAverageAngles) {
					// The permanent-angle branch also snaps to GPS and then estimates a heading
					// correction from the history window.
					gpsStableCount = 0;
					angleCalibrationCount = 0;
					rawX = gpsPosition[1];
					rawY = -gpsPosition[0];
					accumulatedX = rotationXX * rawX + rotationYX * rawY;
					accumulatedY = rotationXY * rawX + rotationYY * rawY;
					// Oldest and newest history entries span the window used for the correction.
					oldestRawX = positionHistory[angleCalibrationSize - 1][0];
					oldestRawY = positionHistory[angleCalibrationSize - 1][1];
					oldestGpsX = positionHistory[angleCalibrationSize - 1][2];
					oldestGpsY = positionHistory[angleCalibrationSize - 1][3];
					newestRawX = positionHistory[0][0];
					newestRawY = positionHistory[0][1];
					// Unit vector of GPS travel from the oldest entry to now.
					double baseX = gpsPosition[0] - oldestGpsX;
					double baseY = gpsPosition[1] - oldestGpsY;
					unitX = baseX / Math.hypot(baseX, baseY);
					unitY = baseY / Math.hypot(baseX, baseY);
					// Raw travel from the oldest to the newest entry, taken as (north, east);
					// cosTerm is its east part and sinTerm its north part over its length.
					double referenceX = newestRawX - oldestRawX;
					double referenceY = oldestRawY - newestRawY;
					cosTerm = referenceY / Math.hypot(referenceX, referenceY);
					sinTerm = referenceX / Math.hypot(referenceX, referenceY);
					// Solves the same two-equation system as the initial heading estimate below
					// for the off-diagonal term.
					gyroBiasCorrection = -(unitY - sinTerm * unitX / cosTerm) / (cosTerm + sinTerm * sinTerm / cosTerm);
					// When the solution is close enough to the current rotation, the flag is
					// cleared so the block further down applies it in this same call.
					if (Math.abs(gyroBiasCorrection - rotationXY) - angleDiff < maxHeadingDifference) {
						headingUpdateAllowed = false;
					}
				}
			}
			// The last segment is emitted at the step's end time, or the GPS estimate is emitted
			// at row 1's time when only GPS is stored.
			if (!storeOnlyGps) {
				calculatedPositions.add(new RawPosition(segmentTime, -rawY, rawX, currentHeight, headingInitialized));
			} else {
				calculatedPositions.add(new RawPosition(integrationBuffer.get(1)[0], gpsPosition[0], gpsPosition[1],
						currentHeight, headingInitialized));
			}
			if (gpsAvailable) {
				// Runs once, after initialAngleGpsDistance metres; without any GPS sample it only
				// marks the heading as initialized and keeps the identity rotation.
				if (gpsInitialAngle && !headingInitialized && accumulatedDistance >= initialAngleGpsDistance) {
					headingInitialized = true;
					if (gpsCount != 0) {
						unitX = gpsPosition[0] / Math.hypot(gpsPosition[0], gpsPosition[1]);
						unitY = gpsPosition[1] / Math.hypot(gpsPosition[0], gpsPosition[1]);
						cosTerm = -accumulatedY / Math.hypot(accumulatedX, accumulatedY);
						sinTerm = accumulatedX / Math.hypot(accumulatedX, accumulatedY);
						// Solves unitX = a·cos + b·sin and unitY = a·sin - b·cos for a =
						// rotationXX and b = rotationXY. A track with cos 1 and sin 0 and GPS
						// direction (0, 1) gives b = -1 and a = 0.
						rotationXY = -(unitY - sinTerm * unitX / cosTerm) / (cosTerm + sinTerm * sinTerm / cosTerm);
						rotationYX = -rotationXY;
						rotationXX = (unitX - sinTerm * rotationXY) / cosTerm;
						rotationYY = rotationXX;
					}

				}
				// headingUpdateAllowed is always true after this block, so the signal set above
				// lasts only within the call.
				if (gpsPermanentAngle && !headingUpdateAllowed) {
					headingUpdateAllowed = true;
					// The correction applies when its angle reaches minHeadingThreshold minus the
					// current gap, 18 - 4 = 14° for a 4 m gap, or when the recent angle
					// differences are large.
					if (gpsCount != 0
							&& (Math.abs(Math.toDegrees(Math.asin(gyroBiasCorrection))) >= minHeadingThreshold - gpsDistance
									|| averageAngle > maxAverageAngles)) {
						correctionXY = gyroBiasCorrection;
						correctionYX = -correctionXY;
						correctionXX = (unitX - sinTerm * correctionXY) / cosTerm;
						correctionYY = correctionXX;
					}
				}
			}
			if (logStep) {
				logStep(integrationBuffer.get(1)[0], sampleIndex, stepDuration, accumulatedDistance, rawX, rawY,
						currentHeight, baroHeightEstimate, gpsDistance, gpsPosition[0], gpsPosition[1], gpsBearing,
						imuBearing, angleDiff, catchRadius, gpsStepLength, imuStepLength, stepLengthDiff,
						headingStdDev, rotationXX, correctionXX, slope, averageAngle,
						maxCatchGps * gpsSigmaFactor * gpsAngleFactor, gpsPrevPosition[0], gpsPrevPosition[1], meanYaw,
						maxDisplacement, displacementChange, averageHeight, strapdownYaw, magneticYaw);
			}

			if (logSettings) {
				double stepHeading = Math.atan2(velocity[1], velocity[0]);
				logSettings(integrationBuffer.get(1)[0], sampleIndex, stepDuration, accumulatedDistance, rawX, rawY,
						currentHeight, baroHeightEstimate, meanYaw, maxDisplacement, displacementChange, averageHeight,
						strapdownYaw, magneticYaw, magneticHeading, stepHeading, meanYawDiff, yawChange, yawDiff,
						yawThreshold, magneticNoise);
			}

		}
		// The last step vector is kept even for rejected steps; it serves as the fallback for
		// steps over maxWeg.
		for (int i = 0; i < 3; i++) {
			lastVelocity[i] = velocity[i];

			velocity[i] = 0.0D;

		}

		// Per-step accumulators restart for the next step.
		stepDuration = 0.0D;
		stepDistanceSum = 0.0D;
		headingSampleCount = 0;
		sumHeading = 0.0D;
		maxDisplacement = Double.MIN_VALUE;
		displacementChange = Double.MIN_VALUE;
	}

	/**
	 * Extends the current step by one sample. Once stepTimeMax is reached, 2 s by default, the
	 * step vector and time are discarded and timing starts over.
	 */
	private void advanceStep(double deltaTime) {
		if (stepDuration < stepTimeMax) {
			stepDuration += deltaTime;
		} else {

			for (int i = 0; i < 3; i++) {
				velocity[i] = 0.0D;
			}
			stepDuration = 0.0D;
		}

	}

	/**
	 * Fills the pressure stack for the height estimate. Until the first step it is seeded from
	 * initialPressure, and the first valid pressure sets initialBaro if none exists. Invalid
	 * readings repeat the last valid one, and while stepCount is baroStackSize - 1 (4 by default)
	 * initialBaro becomes the stack mean.
	 */
	private void updateBaroStack() {
		if (stepCount == 0) {
			if (initialPressure > 0.0D) {
				initialBaro = initialPressure;
			}
			lastBaro = initialBaro;
			for (int i = 0; i < baroStackSize; i++) {
				baroStack[i] = lastBaro;
			}

			currentHeight = initialHeight;
		}
		// pressure values below 80000 are treated as invalid
		if (pressure > 80000D) {
			// Later readings replace any stack entry still below the limit with the newest valid
			// pressure.
			if (lastBaro == 0.0D) {
				initialBaro = pressure;
			}
			lastBaro = pressure;
			pushValue(baroStack, baroStackSize, pressure);
			for (int i = 0; i < baroStackSize; i++) {
				if (baroStack[i] < 80000D) {
					baroStack[i] = lastBaro;
				}
			}

		} else {
			pushValue(baroStack, baroStackSize, lastBaro);
		}
		if (stepCount == baroStackSize - 1) {
			initialBaro = mean(baroStack, baroStackSize);
		}
	}

	/**
	 * Turns GPS readings into a position in metres relative to the first fix. Columns 17 to 19 of
	 * the two oldest rows are used when neither GPS integration flag is set and column 17 is
	 * non-zero in both; otherwise gpsFix and nextGpsFix are used. The position updates only when
	 * the step between the two fixes moves along both axes.
	 */
	private void updateGpsHeading(double dt) {

		double[] rawData = integrationBuffer.get(0);
		double[] nextRawData = integrationBuffer.get(1);

		if (!useExternalGps && !useInternalGps && rawData[17] != 0.0D && nextRawData[17] != 0.0D) {
			if (gpsCount == 0) {
				startX = rawData[18];
				startY = rawData[19];
			}
			GeoPoint p1 = new GeoPoint(rawData[18], rawData[19]);
			GeoPoint p2 = new GeoPoint(nextRawData[18], nextRawData[19]);
			Vector2D p1p2 = p1.vectorTo(p2);
			GeoPoint P0 = new GeoPoint(startX, startY);
			Vector2D p0p1 = P0.vectorTo(p1);
			Vector2D p0p2 = P0.vectorTo(p2);
			gpsCount++;
			gpsAngleSum += p1p2.length();
			if (p1p2.x != 0.0D && p1p2.y != 0.0D) {
				// The time factor equals 1 because dt comes from the same two rows, so the result
				// is p0p2 plus one more p1-to-p2 step: fixes at (1, 0) and (2, 0) would give (3,
				// 0).
				gpsPosition[0] = (p0p2.x - p0p1.x) * (integrationBuffer.get(1)[0] - rawData[0]) / dt + p0p2.x;
				gpsPosition[1] = (p0p2.y - p0p1.y) * (integrationBuffer.get(1)[0] - rawData[0]) / dt + p0p2.y;
			}
		} else if ((useExternalGps || useInternalGps) && gpsFix != null && nextGpsFix != null) {
			if (gpsCount == 0) {
				startX = gpsFix.latitude;
				startY = gpsFix.longitude;
			}
			GeoPoint p1 = new GeoPoint(gpsFix.latitude, gpsFix.longitude);
			GeoPoint p2 = new GeoPoint(nextGpsFix.latitude, nextGpsFix.longitude);
			Vector2D p1p2 = p1.vectorTo(p2);
			GeoPoint P0 = new GeoPoint(startX, startY);
			Vector2D p0p1 = P0.vectorTo(p1);
			P0.vectorTo(p2);
			gpsCount++;
			gpsAngleSum += p1p2.length();
			if (p1p2.x != 0.0D && p1p2.y != 0.0D) {
				// With external or internal GPS the position is simply the current fix relative to
				// the origin.
				gpsPosition[0] = p0p1.x;
				gpsPosition[1] = p0p1.y;
			}
		}
	}

	/**
	 * Runs one predict, measure and update cycle with dt as the step time; each source's flag
	 * decides whether it takes part, and the first two state entries are returned as the position.
	 */
	private double[] filterGpsPosition(double dt, boolean useGpsInKalman, double gpsX, double gpsY,
			boolean useImuInKalman, double imuX, double imuY, double speed, double heading) {
		double estimatedGpsData[] = new double[2];
		kalmanFilter.predict(dt, systemNoise, systemNoise);
		kalmanFilter.setMeasurement(gpsX, gpsY, speed, heading);
		kalmanFilter.update(gpsX, useGpsInKalman, gpsY, useGpsInKalman, imuX,
				useImuInKalman, imuY, useImuInKalman);
		estimatedGpsData[0] = kalmanFilter.getState().get(0, 0);
		estimatedGpsData[1] = kalmanFilter.getState().get(1, 0);
		return estimatedGpsData;
	}

	/**
	 * Stores the four values for the next logSample call, which appends them to its line and
	 * clears them, so each set is logged at most once.
	 */
	public void setGpsFix(double lat, double lon, double alt, double time) {

		pendingGyroX = lat;
		pendingGyroY = lon;
		pendingGyroZ = alt;
		pendingGyroTime = time;

	}

	// shifts all values one position back and stores the new value at index 0
	private static void pushValue(double[] array, int size, double value) {
		// With size 1 only index 0 is replaced.
		for (int i = size - 1; i >= 1; i--) {
			array[i] = array[i - 1];
		}

		array[0] = value;
	}

	/**
	 * Shifts each of the four columns back one row and writes the new row at row 0, so row rows -
	 * 1 holds the oldest entry.
	 */
	private static void pushRow(double[][] matrix, int rows, double[] row) {
		for (int col = 0; col < 4; col++) {
			for (int r = rows - 1; r >= 1; r--) {
				matrix[r][col] = matrix[r - 1][col];
			}

			matrix[0][col] = row[col];
		}

	}

	// shifts all rows one position forward and stores the new vector in the last row
	private static void pushVector(double[][] matrix, int rows, int cols, double[] vector) {
		// After lookAhead pushes the whole matrix has been replaced, oldest push at index 0.
		for (int col = 0; col < cols; col++) {
			for (int r = 1; r < rows; r++) {
				matrix[r - 1][col] = matrix[r][col];
			}

			matrix[rows - 1][col] = vector[col];
		}

	}

	/**
	 * Sample standard deviation with divisor size - 1: values 1, 2, 3 give mean 2, squared sum 2,
	 * and sqrt(2/2) = 1.
	 */
	protected static double standardDeviation(double[] array, int size) {
		double avg = mean(array, size);
		double varianceSum = 0.0D;
		for (int i = 0; i < size; i++) {
			varianceSum += Math.pow(array[i] - avg, 2D);
		}
		return Math.sqrt(varianceSum / (size - 1));
	}

	/**
	 * Uses the first size entries only, including zeros in stacks that are not yet full.
	 */
	protected static double mean(double[] array, int size) {
		double sum = 0.0D;
		for (int i = 0; i < size; i++) {
			sum += array[i];
		}
		return sum / size;
	}

	/**
	 * Writes one tab-separated "Step" line per accepted step. Positions are written as -posY and
	 * posX, matching the output axes, and rotationXX and correctionXX as degrees of their arc
	 * cosine, which is NaN outside [-1, 1].
	 */
	public void logStep(double currentTime, int stepIndex, double stepTime, double distance, double posX, double posY,
			double height, double baroHeight, double gpsDistance, double gpsX, double gpsY, double rawBearing,
			double gpsBearing, double angleDiff, double catchRadius, double rawStepLength, double gpsStepLength,
			double stepLengthDiff, double headingStdDev, double rotationXX, double correctionXX, double slope,
			double averageAngle, double maxCatchDistance, double prevGpsX, double prevGpsY, double meanYaw,
			double maxDisplacement, double displacementChange, double averageHeight, double strapdownYaw,
			double lastMagneticYaw) {
		StringBuilder sb = new StringBuilder();
		sb.append("Step\t");
		sb.append(currentTime).append("\t");
		sb.append(stepIndex).append("\t");
		sb.append(stepTime).append("\t");
		sb.append(distance).append("\t");
		sb.append(-posY).append("\t");
		sb.append(posX).append("\t");
		sb.append(height).append("\t");
		sb.append(baroHeight).append("\t");
		sb.append(gpsDistance).append("\t");
		sb.append(prevGpsX).append("\t");
		sb.append(prevGpsY).append("\t");
		sb.append(gpsX).append("\t");
		sb.append(gpsY).append("\t");
		sb.append(Math.toDegrees(rawBearing)).append("\t");
		sb.append(Math.toDegrees(gpsBearing)).append("\t");
		sb.append(angleDiff).append("\t");
		sb.append(catchRadius).append("\t");
		sb.append(rawStepLength).append("\t");
		sb.append(gpsStepLength).append("\t");
		sb.append(stepLengthDiff).append("\t");
		sb.append(headingStdDev).append("\t");
		sb.append(Math.toDegrees(Math.acos(rotationXX))).append("\t");
		sb.append(Math.toDegrees(Math.acos(correctionXX))).append("\t");
		sb.append(slope).append("\t");
		sb.append(averageAngle).append("\t");
		sb.append(maxCatchDistance).append("\t");
		sb.append(Math.toDegrees(meanYaw)).append("\t");
		sb.append(maxDisplacement).append("\t");
		sb.append(displacementChange).append("\t");
		sb.append(averageHeight).append("\t");
		sb.append(-Math.toDegrees(strapdownYaw)).append("\t");
		sb.append(Math.toDegrees(magneticYaw));
		writeLog(sb.toString());
	}

	/**
	 * Writes one tab-separated "Settings" line per accepted step with the yaw monitor values and
	 * the settings that drive it.
	 */
	private void logSettings(double currentTime, int stepIndex, double stepTime, double distance, double posX,
			double posY, double height, double baroHeight, double meanYaw, double maxDisplacement,
			double displacementChange, double averageHeight, double strapdownYaw, double magneticYaw,
			double magneticHeading, double stepHeading, double meanYawDiff, double yawChange, double yawDiff,
			double yawThreshold, double magneticNoise) {
		StringBuilder sb = new StringBuilder();
		sb.append("Settings\t");
		sb.append(currentTime).append("\t");
		sb.append(stepIndex).append("\t");
		sb.append(stepTime).append("\t");
		sb.append(distance).append("\t");
		sb.append(-posY).append("\t");
		sb.append(posX).append("\t");
		sb.append(height).append("\t");
		sb.append(baroHeight).append("\t");
		sb.append(Math.toDegrees(meanYaw)).append("\t");
		sb.append(maxDisplacement).append("\t");
		sb.append(displacementChange).append("\t");
		sb.append(averageHeight).append("\t");
		sb.append(-Math.toDegrees(strapdownYaw)).append("\t");
		sb.append(Math.toDegrees(magneticYaw)).append("\t");
		sb.append(Math.toDegrees(magneticHeading)).append("\t");
		sb.append(Math.toDegrees(stepHeading)).append("\t");
		sb.append(meanYawDiff).append("\t");
		sb.append(yawChange).append("\t");
		sb.append(yawDiff).append("\t");
		sb.append(automaticParameterSetting).append("\t");
		sb.append(useStrapdownKalman).append("\t");
		sb.append(mergePositionsWithImu).append("\t");
		sb.append(useSensorAlignment).append("\t");
		sb.append(alignmentAngleThreshold).append("\t");
		sb.append(angleDiffSlope).append("\t");
		sb.append(upperYawThreshold).append("\t");
		sb.append(lowerYawThreshold).append("\t");
		sb.append(tryGyroRecalibrations).append("\t");
		sb.append(forceGyroBias).append("\t");
		sb.append(angleTestInterval).append("\t");
		sb.append(yawThreshold).append("\t");
		sb.append(magneticNoise);
		writeLog(sb.toString());
	}

	/**
	 * Writes one tab-separated line per sample with the raw columns 0 to 9, the rest tests and the
	 * yaw state; a pending GPS fix is appended and cleared, with a notice printed to standard
	 * output.
	 */
	public void logSample(int currentIndex, double[] sample, double currentAngle, double firstStatistic,
			double stepLength, double minStatistic2, double minStatistic0, double stepTime, double stepDistanceSum,
			double peakVelocity, double[] velocity, double accumulatedX, double accumulatedY, double accumulatedZ,
			double velocityThreshold, double accelThreshold, boolean initialized, double newStepMarker,
			boolean minimumReached, boolean angleStable, boolean belowVelocity, boolean decreasing,
			boolean angleAtMinimum, boolean belowAccel, boolean verticalAccelLow, boolean gyroStationary,
			double secondStatistic, double[] angularRate, double[] previousAngularRate, double magneticHeading,
			double magneticYaw, double strapdownYaw, double magneticYawDiff, double yawDiff, double yawThreshold) {
		StringBuilder sb = new StringBuilder();
		String source = "";

		if (pendingGyroY != null) {
			System.out.println("gyroupdate");
			source = "\t" + pendingGyroX + "\t" + pendingGyroY + "\t" + pendingGyroZ + "\t" + pendingGyroTime;
			pendingGyroX = null;
			pendingGyroY = null;
			pendingGyroZ = null;
			pendingGyroTime = null;

		}

		sb.append(currentIndex).append("\t");
		sb.append(sample[0]).append("\t");
		sb.append(sample[1]).append("\t");
		sb.append(sample[2]).append("\t");
		sb.append(sample[3]).append("\t");
		sb.append(sample[4]).append("\t");
		sb.append(sample[5]).append("\t");
		sb.append(sample[6]).append("\t");
		sb.append(sample[7]).append("\t");
		sb.append(sample[8]).append("\t");
		sb.append(sample[9]).append("\t");
		sb.append(currentAngle).append("\t");
		sb.append(firstStatistic).append("\t");
		sb.append(secondStatistic).append("\t");
		sb.append(stepLength).append("\t");
		sb.append(minStatistic2).append("\t");
		sb.append(minStatistic0).append("\t");
		sb.append(stepTime).append("\t");
		sb.append(stepDistanceSum).append("\t");
		sb.append(peakVelocity).append("\t");
		sb.append(velocity[0]).append("\t");
		sb.append(velocity[1]).append("\t");
		sb.append(velocity[2]).append("\t");
		sb.append(accumulatedX).append("\t");
		sb.append(accumulatedY).append("\t");
		sb.append(accumulatedZ).append("\t");
		sb.append(velocityThreshold).append("\t");
		sb.append(accelThreshold).append("\t");
		sb.append(initialized).append("\t");
		sb.append(newStepMarker).append("\t");
		sb.append(minimumReached).append("\t");
		sb.append(angleStable).append("\t");
		sb.append(belowVelocity).append("\t");
		sb.append(decreasing).append("\t");
		sb.append(angleAtMinimum).append("\t");
		sb.append(belowAccel).append("\t");
		sb.append(verticalAccelLow).append("\t");
		sb.append(gyroStationary).append("\t");
		sb.append(angularRate[0]).append("\t");
		sb.append(angularRate[1]).append("\t");
		sb.append(angularRate[2]).append("\t");
		sb.append(previousAngularRate[0]).append("\t");
		sb.append(previousAngularRate[1]).append("\t");
		sb.append(previousAngularRate[2]).append("\t");
		sb.append(Math.toDegrees(magneticHeading)).append("\t");
		sb.append(-Math.toDegrees(strapdownYaw)).append("\t");
		sb.append(Math.toDegrees(magneticYaw)).append("\t");
		sb.append(magneticYawDiff).append("\t");
		sb.append(yawDiff).append("\t");
		sb.append(yawThreshold).append(source);
		writeLog(sb.toString());
	}

	/**
	 * Writes five labelled blocks of tuning values (general, integration, GPS, barometer,
	 * strapdown filter); integrateSamples calls it once.
	 */
	private void logParameters(double vPrecision2, double amPrecision2, double stepTimeMin2, double stepTimeMax2,
			double minWeg2, double minInt2, int nullValueCount2, int lookAhead2, double speedFactorA2,
			double speedFactorB2, double speedFactorC2, boolean ifStairs2, double stairStepHeight2, double stairWidth2,
			double tPrecision2, boolean storeOnlyGps2, boolean gpsAvailable2, boolean gpsInitialAngle2,
			boolean gpsPositionCatch2, boolean gpsPermanentAngle2, double initialAngleGpsDistance2,
			double catchRadiusGps2, double maxCatchGps2, double angleMatchingImuGps2, double stdDevThreshold2,
			double minHeadingThreshold2, double stepLengthThresholdGps2, double curvatureThresholdGps2,
			int angleCalibrationSize2, double maxHeadingDifference2, double minAverageAngles2,
			double maxAverageAngles2, double gpsQualityParameter2, boolean storeOnlyBaro2, boolean doBaroFusion2,
			int baroStackSize2, int verticalStepStackSize2, double initialHeight2, boolean doPlausibilityCheck2,
			boolean performInitialAngleEstimation2, double angleTestDistance2, boolean useStrapdownKalman2,
			boolean useSensorAlignment2, boolean mergePositionsWithImu2, boolean tryGyroRecalibrations2,
			boolean forceGyroBias2, double alignmentAngleThreshold2, double yawMeasurementNoise2,
			double strapdownStartYawThreshold2, double upperYawThreshold2, double lowerYawThreshold2) {
		String msgInitial = "Initial General Parameters\nBIM_INTERACTION\t" + doPlausibilityCheck2
				+ "\tANGLE_ESTIMATION\t" + performInitialAngleEstimation2 + "\tSTART_DISTANCE\t" + angleTestDistance2;
		writeLog(msgInitial);
		String msgIntegration = "Integration3Foot Parameters\nV_PRECISION\t" + vPrecision2 + "\tAM_PRECISION\t" + amPrecision2
				+ "\tT_STEP_MIN\t" + stepTimeMin2 + "\tT_STEP_MAX\t" + stepTimeMax2
				+ "\tMIN_WEG\t" + minWeg2 + "\tMIN_INT\t" + minInt2
				+ "\nANZ_NULLWERTE\t" + nullValueCount2 + "\tLOOK_AHEAD\t" + lookAhead2
				+ "\tSPEED_FACTOR_A\t" + speedFactorA2 + "\tSPEED_FACTOR_B\t" + speedFactorB2
				+ "\tSPEED_FACTOR_C\t" + speedFactorC2 + "\tIF_TREPPE\t" + ifStairs2
				+ "\nSTUFEN_HOEHE\t" + stairStepHeight2 + "\tSTUFEN_BREITE\t" + stairWidth2
				+ "\tT_PRECISION\t" + tPrecision2;
		writeLog(msgIntegration);
		String msgGps = "GPS Fusion Parameters\nGPS_ONLY\t" + storeOnlyGps2 + "\tGPS_DATA\t" + gpsAvailable2
				+ "\tINIT_GPS_ANGLE\t" + gpsInitialAngle2 + "\tGPS_CATCH\t" + gpsPositionCatch2
				+ "\tGPS_RESTART\t" + gpsPermanentAngle2 + "\tINIT_ANGLE_DIST\t" + initialAngleGpsDistance2
				+ "\nGPS_CATCH_RADIUS\t" + catchRadiusGps2 + "\tMAX_CATCH_RADIUS\t" + maxCatchGps2
				+ "\tGPS_CATCH_ANGLE\t" + angleMatchingImuGps2 + "\tGPS_STAND_DEV\t" + stdDevThreshold2
				+ "\tGPS_MIN_HEADING\t" + minHeadingThreshold2 + "\tGPS_STEP_DIFF\t" + stepLengthThresholdGps2
				+ "\nGPS_CURV\t" + curvatureThresholdGps2 + "\tGPS_ANGLES\t" + angleCalibrationSize2
				+ "\tGPS_MAX_HEAD_DIF\t" + maxHeadingDifference2 + "\tGPS_MIN_AV_ANGLE\t" + minAverageAngles2
				+ "\tGPS_MIN_AV_ANGLE\t" + maxAverageAngles2 + "\tGPS_QUAL_FUNCT\t" + gpsQualityParameter2;
		writeLog(msgGps);
		String msgBaro = "Barometer Fusion Parameters\nBARO_ONLY\t" + storeOnlyBaro2 + "\tBARO_DATA_FUSION\t" + doBaroFusion2
				+ "\tBSTACK\t" + baroStackSize2 + "\tBSTEPSTACK\t" + verticalStepStackSize2
				+ "\tINITIAL_HEIGHT\t" + initialHeight2;
		writeLog(msgBaro);
		String msgStrapdown = "Kalman Filter Strap Down Parameters\nUSE_STRAPDOWN_KALMAN_FILTER\t" + useStrapdownKalman2
				+ "\tUSE_YEI_ALLIGNMENT\t" + useSensorAlignment2
				+ "\tMERGE_POSITIONS_WITH_IMU\t" + mergePositionsWithImu2 + "\tTRY_GYRO_RECALIBRATIONS\t" + tryGyroRecalibrations2
				+ "\tFORCE_RECALCULATED_GYRO_BIAS\t" + forceGyroBias2 + "\nSENSOR_ALIGNEMENT_THRESHOLD\t" + alignmentAngleThreshold2
				+ "\tINITIAL_MAGNETIC_NOISE_CONTROL\t" + yawMeasurementNoise2 + "\tSTART_MAGNETIC_YAW_UPDATE_THRESHOLD\t"
				+ strapdownStartYawThreshold2
				+ "\tUPPER_YAW_UPDATE_THRESHOLD_DEG\t" + upperYawThreshold2 + "\tLOWER_YAW_UPDATE_THRESHOLD_DEG\t" + lowerYawThreshold2;
		writeLog(msgStrapdown);

	}

}
