/*
 * Turns foot-mounted inertial samples into a track of step positions, with optional help from GPS,
 * a barometer and two Kalman filters. integrate takes one sample per pass into lpmsWindow and
 * imuWindow. It then refreshes strapdown, GPS, barometer and look-ahead statistics and tests
 * threshold rules on acceleration, gyro and velocity norms to find stance moments. Between stances
 * it adds trapezoidal integration into offsetVec. At a stance applyZupt turns that displacement
 * into emitted RawPosition objects. Nearly all state lives in instance fields kept across calls,
 * so the per-sample order in integrate matters.
 */
package at.ixdavan.bauinf.sensor.lpms;

import Jama.Matrix;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.kalman.BeltavioKalmanFilter;
import at.ixdavan.bauinf.sensor.kalman.KalmanFilterBase;
import at.ixdavan.bauinf.sensor.kalman.StrapdownKalmanFilter;
import at.ixdavan.bauinf.sensor.math.MatrixUtils;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.SettingsManager;
import at.ixdavan.bauinf.utils.Settings2;
import at.ixdavan.bauinf.utils.Vector2D;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Realizes LPMS integration with GPS support and Kalman filters.
 *
 */

public class LpmsIntegration4GpsImuKalman extends LpmsBaseIntegration {
    protected static final Logger LOG = Logger.getLogger(LpmsIntegration4GpsImuKalman.class);

    /**
     * Formats printPositions output with a comma as decimal mark and at most four fraction digits,
     * so 1.23456 prints as 1,2346 and 3.0 prints as 3.
     */
    protected static final DecimalFormat DECIMAL_FORMAT;


    static {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator(',');
        decimalFormatSymbols.setGroupingSeparator('.');
        DECIMAL_FORMAT = new DecimalFormat("#.####", decimalFormatSymbols);
    }

    /**
     * Position before the m rotation, built by adding each segment increment in applyZupt; a GPS
     * catch rebuilds it from posX/posY so that the m rotation of it gives the caught position
     * again.
     */
    private double rawPosX;
    private double rawPosY;
    private double rawHeight;
    /**
     * Sum of the horizontal lengths of accepted steps; it gates the magnetic yaw checks, the GPS
     * Kalman filter, the GPS comparison and the initial GPS alignment by distance walked.
     */
    private double totalDistance;
    /**
     * Second accumulator that receives the same increments as rawPosX/rawPosY, but no GPS catch
     * resets it; its m-rotated value goes to altPosition.
     */
    private double altPosX;
    private double altPosY;
    private double velNormSq;
    private double spareValue;
    /**
     * Largest look-ahead velocity norm seen since the last stance; it raises speedFactor and
     * sensitivityLimit, and applyZupt clears it.
     */
    private double maxVelocity;
    private double velocityNorm;
    private double prevVelocityNorm;
    private double speedFactor;
    private double accelSq;
    private double accelNorm;
    private double prevAccelNorm;
    /**
     * Magnitude of the last accepted acceleration sample, the reference for the accFault jump test
     * in integrate.
     */
    private double lastAccMagnitude;
    private double gyroNorm;
    private double gyroSq;
    /**
     * Sum of the magnetic heading over every strapdown iteration of the current step; applyZupt
     * divides it by headingSamples to get avgHeadingRad and then clears both.
     */
    private double sumHeadingRad;
    private double avgHeadingRad;
    /**
     * Running mean of the per-step peak horizontal acceleration over valid steps, the baseline
     * that the kick check compares a new peak against.
     */
    private double meanMaxAccel;
    private double distXY;
    private int validStepCount;
    private double angleGpsB;
    private double angleGpsA;
    private double angleDiffGps;
    /**
     * GPS estimate at the previous comparison, the start point of the GPS step whose angle is
     * angleGpsB.
     */
    private double gpsPrevX;
    private double gpsPrevY;
    /**
     * Distance between the GPS estimate and the current IMU position, compared against the catch
     * radius and the permanent-angle limit.
     */
    private double gpsLen;
    private double distGpsB;
    private double distGpsA;
    private double distDiffGps;
    private double stdAngle;
    private double gpsVecX;
    private double gpsVecY;
    /**
     * posX/posY as they were at the end of the previous valid step, the start point of the IMU
     * step vector used by the Kalman input and the GPS comparison.
     */
    private double anchorX;
    private double anchorY;
    private double catchRadius;
    private double catchCountValue;
    private double oldImuX;
    private double oldImuY;
    private double strapdownYaw;
    private double sensorYaw;
    private double magneticHeading;
    private boolean accelStill;
    private boolean velocityStill;
    private boolean gyroStill;
    private boolean zuptDetected;
    private double gpsSlopeB;
    private double meanDiff;
    private double meanAngle;
    /**
     * Pressure treated as zero height; baroHeight grows as the averaged stack falls below it.
     */
    private double referencePressure;
    private double baroHeight;
    /**
     * Strapdown filter position at the last valid step as (east, north, up) in the filter's
     * naming; differences between consecutive values give the strapdown step.
     */
    private double strapdownPosX;
    private double strapdownPosY;
    private double strapdownPosZ;
    private double prevStrapdownPosX;
    private double prevStrapdownPosY;
    private double prevStrapdownPosZ;
    private double yawDifferenceDeg;
    private double sumYaw;
    private double meanYaw;
    /**
     * Yaw update threshold last handed to the strapdown filter; integrate starts it at the upper
     * setting and updateMagneticYaw may lower it.
     */
    private double magneticYawThreshold;
    private double newestImuX;
    private double newestImuY;
    private double stdQuality;
    private double curvatureQuality;
    private double qualityParameter;
    /**
     * First GPS fix, the origin from which every GPS offset in posEst is measured.
     */
    private double initX;
    private double initY;
    /**
     * Position after the m rotation; emitted positions carry -posY as x and posY's partner posX as
     * y.
     */
    private double posX;
    private double posY;
    private double height;
    /**
     * Sine term of a correction rotation solved in the permanent-angle branch; it reaches corr01
     * only if the angle test at the end of applyZupt accepts it.
     */
    private double slopeCorr;
    /**
     * Unit step directions in emitted (x, y) order for IMU and GPS, inputs to the rotation solves.
     */
    private double imuDirX;
    private double imuDirY;
    private double gpsDirX;
    private double gpsDirY;
    private double gpsPrevLen;
    private double gpsSlopeA;
    private double gpsSlopePrev;
    private double initialHeadingDeg;
    private double referenceMeanYaw;
    private double angleTestTime;
    private double meanYawSlope;
    private double initialMeanYaw;
    private double meanYawDrift;
    private double yawDriftRatio;
    private double magneticYawNoise;

    public final boolean useKalman;
    protected final boolean avoidSensor;
    protected final boolean storeOnly;

    /**
     * Time since the last stance; applyZupt clears it, and accumulateStepLength clears it again
     * once it passes tStepMax.
     */
    private double stepDuration;
    private int stepCount;
    private int prevStepCount;
    private int iterationCount;
    private int windowCounter;
    private int windowSize;
    private int headingSamples;
    private int yawSamples;
    /**
     * Displacement of the current step, summed per sample and consumed and cleared by applyZupt;
     * index 2 is the vertical part.
     */
    private double[] offsetVec;
    /**
     * Displacement of the previous step, used in place of a new step whose horizontal length
     * exceeds maxWeg.
     */
    private double[] lastOffset;
    private double[] stepVel;
    /**
     * Velocity components carried into updateAccelAverages; the main loop overwrites them with the
     * integrated velocity each sample, so the look-ahead integration starts from that value.
     */
    private double[] velocityArr;
    private double[] prevVelocity;
    /**
     * Velocity components of the oldest look-ahead row, read by the drift, velocity and vertical
     * compensations in applyZupt.
     */
    private double[] attitudeAcc;
    private double[] prevAttitude;
    /**
     * Indexed like sample columns; entries 1 to 3 are subtracted from the acceleration columns of
     * the current sample.
     */
    private double[] biasCorr;
    /**
     * Set once the initial GPS rotation step has run, or at once when initial angle estimation is
     * off; stored in every RawPosition.
     */
    private boolean gpsAligned;
    /**
     * False means a permanent-angle correction was computed and waits for the test at the end of
     * applyZupt; it starts true so nothing is pending.
     */
    private boolean angleTestDone;
    /**
     * Number of GPS sample pairs processed; zero means posEst holds no GPS offset yet, which
     * blocks the GPS comparison and both rotation solves.
     */
    private int gpsCountA;
    /**
     * Consecutive steps where the IMU and GPS steps agree in angle and length; each one widens the
     * catch radius by catchRadiusForGps.
     */
    private int catchCount;
    /**
     * Comparisons since the last permanent-angle correction; a new correction needs a full history
     * of them.
     */
    private int gpsCountB;
    private int zeroCountB;
    private double oldGpsX;
    private double oldGpsY;
    private double gpsDistance;
    private double stepTotal;
    /**
     * Rotation from the initial GPS alignment, applied to the whole raw position; identity until
     * then, and afterwards m10 = -m01 and m11 = m00.
     */
    private double m00;
    private double m01;
    private double m10;
    private double m11;
    /**
     * Correction rotation applied to each segment increment when permanent angle estimation is on;
     * identity until a correction is accepted.
     */
    private double corr00;
    private double corr01;
    private double corr10;
    private double corr11;
    /**
     * GPS offset from the first fix in emitted (x, y) order; once the GPS Kalman filter runs, its
     * output overwrites it.
     */
    private double[] posEst;
    private double[] prevPosEst;
    private double[] altPosition;
    /**
     * One row of gpsHist: IMU posX and posY, then the GPS estimate x and y.
     */
    private double[] gpsComparison;
    /**
     * Consecutive valid steps with a vertical offset below tPrecision; a vertical step or a
     * barometer height reset sets it back to zero.
     */
    private int flatStepCount;
    /**
     * Latest accepted pressure; zero means none has been accepted yet, and the height logic then
     * falls back to the integrated IMU height.
     */
    private double lastPressure;
    private StrapdownKalmanFilter strapdownFilter;
    private double startTime;
    /**
     * Filled by setGyroUpdate; the next logState call appends X, Y and Z to its line and clears
     * them.
     */
    private Double gyroUpdateTime;
    private Double gyroUpdateX;
    private Double gyroUpdateY;
    private Double gyroUpdateZ;

    public final double sensitivity;
    public final double sensitivityFactor;
    public final double accFault;
    public final boolean kickCheck;
    public final double kickThreshold;
    protected final double vPrecision;
    protected final double amPrecision;
    protected final double tStepMin;
    protected final double tStepMax;
    protected final double minWeg;
    protected final double maxWeg;
    protected final double minInt;
    protected final int nullValueCount;
    protected final int lookAhead;
    protected final double speedFactorA;
    protected final double speedFactorB;
    protected final double speedFactorC;
    protected final boolean ifStairs;
    protected final double stepHeight;
    protected final double stufenBreite;
    protected final double tPrecision;
    protected final boolean logZupt;
    protected final boolean logStep;
    protected boolean logSettings;
    protected boolean logParameters;

    protected final boolean useExternalGps;
    protected final boolean useInternalGps;
    protected final boolean storeOnlyGps;
    protected final boolean gpsDataAvailable;
    protected final boolean gpsInitialAngle;
    protected final boolean gpsPositionCatching;
    protected final boolean gpsPermanentAngle;

    protected final double initialAngleGpsDistance;
    protected final double catchRadiusForGps;
    protected final double maxCatchForGps;
    protected final double gpsQualityParameter;
    protected final double angleMatchingBetweenImuAndGps;
    protected final double minimumAverageAngles;
    protected final double maximumAverageAngles;
    protected final double standardDeviationThreshold;
    protected final double minimumHeadingThreshold;
    protected final double maximumHeadingDifferenceThreshold;
    protected final double stepLengthThresholdForGps;
    protected final double curvatureThresholdForGps;
    protected final int numberOfValuesForAngleCalibrations;

    protected final boolean avoidSensorBarometer;
    protected final boolean baroDataAvailable;
    protected final boolean storeOnlyBaroData;
    protected final boolean doBaroDataFusion;
    protected final int sizeOfBarometerStack;
    protected final int sizeOfVerticalStepStack;
    protected final int numberOfStepsForBaroUpdate;

    protected final boolean driftCompensation;
    protected final boolean velocityCompensation;

    protected final boolean doHeadingCorrection;
    protected final boolean doAbsolutCorrection;
    protected final double headingLowerLimit;
    protected final int numberOfValuesForYawCalibrations;

    protected final boolean useKalmanFilter;
    protected final boolean useGpsInKalman;
    protected final boolean useImuInKalman;
    protected final double systemMS2;
    protected final double gpsXM;
    protected final double gpsYM;
    protected final double speedMS;
    protected final double compassDeg;

    protected final boolean useStrapdownKalmanFilter;
    public boolean useSensorInternalAlignment;
    public boolean alignmentFlag;

    protected final double sensorAlignmentAngleThreshold;
    protected final double averageAngleDifferenceSlope;
    protected final double manualClockwiseHeadingCorrectionDeg;
    protected final double startMagneticYawUpdateThresholdDeg;
    protected final double upperMagneticYawUpdateThresholdDeg;
    protected final double lowerMagneticYawUpdateThresholdDeg;

    protected final boolean logPositionsForMatlab;

    public boolean mergePositionsWithImu;

    protected final boolean tryGyroRecalibrations;
    protected final boolean dynamicMagneticYawThreshold;
    protected final boolean forceRecalculatedGyroBias;
    protected final boolean automaticParameterSetting;
    protected final double timeIntervalForAngleTest;
    protected final double initialAngleTestDistance;
    protected final double strapdownMagneticYawNoiseDeg;
    protected final int processingFrequencyHz;
    protected final boolean withGyroZupt;
    protected final boolean doGyroZuptOnly;
    protected final double initialHeight;
    protected final boolean doPlausibilityCheck;
    protected final boolean performInitialAngleEstimation;
    protected final double initialAngleTestDistanceAlt;

    /**
     * Look-ahead statistics, lookAhead rows by windowSize columns: mean acceleration norm, gyro
     * norm, velocity norm and three velocity components; pushRowsN appends new rows at the end.
     */
    private double[][] stats;

    private double[] angleHist;// angle Differences GPS-IMU
    private double[] diffHist;// Differences of GPS displacement between steps
    private double[][] gpsHist;
    /**
     * Recent pressures, newest first, one pushed per sample; their mean drives baroHeight and the
     * reference pressure.
     */
    private double[] baroStack;
    /**
     * Recent per-step barometer heights, newest first; their mean smooths baroHeight.
     */
    private double[] verticalStack;

    private final KalmanFilterBase beltavioFilter;

    private IntegrationState integrationState;

    /**
     * Per-sample minima of stats columns 0, 1 and 2, reset in integrate before updateAccelAverages
     * recomputes them.
     */
    private double minStatX;
    private double minStatY;
    private double minStatZ;
    /**
     * Peak horizontal acceleration of the current step; maxStatB is the drop from that peak to the
     * next sample's magnitude.
     */
    private double maxStat;
    private double maxStatB;
    /**
     * Largest heading magnitude in degrees seen during the current angle test interval; cleared
     * when the interval ends.
     */
    private double maxStatC;

    /**
     * Reads every tuning value from settings with a default and then sizes the history arrays from
     * those values, so the counts must be non-negative; identity matrices and zeroed accumulators
     * make the first step start in the raw IMU frame.
     */
    public LpmsIntegration4GpsImuKalman(Settings2 settings) {
        super(settings);

        this.useKalman = false;
        this.avoidSensor = false;
        this.storeOnly = false;
        this.stepDuration = 0.0D;
        this.stepCount = 0;
        this.prevStepCount = 0;
        this.iterationCount = 0;
        this.windowCounter = 0;
        // Column count of each stats row; it must match the six values built per row in
        // updateAccelAverages.
        this.windowSize = 6;
        this.headingSamples = 0;
        this.yawSamples = 0;
        this.offsetVec = new double[]{0.0D, 0.0D, 0.0D};
        this.lastOffset = new double[]{0.0D, 0.0D, 0.0D};
        this.stepVel = new double[]{0.0D, 0.0D, 0.0D};
        this.velocityArr = new double[]{0.0D, 0.0D, 0.0D};
        this.prevVelocity = new double[]{0.0D, 0.0D, 0.0D};
        this.attitudeAcc = new double[]{0.0D, 0.0D, 0.0D};
        this.prevAttitude = new double[]{0.0D, 0.0D, 0.0D};
        this.biasCorr = new double[]{0.0D, 0.0D, 0.0D, 0.0D};
        this.gpsAligned = false;
        this.angleTestDone = true;
        this.gpsCountA = 0;
        this.catchCount = 0;
        this.gpsCountB = 0;
        this.zeroCountB = 0;
        this.oldGpsX = 0.0D;
        this.oldGpsY = 0.0D;
        this.gpsDistance = 0.0D;
        this.stepTotal = 0.0D;
        this.m00 = 1.0D;
        this.m01 = 0.0D;
        this.m10 = 0.0D;
        this.m11 = 1.0D;
        this.corr00 = 1.0D;
        this.corr01 = 0.0D;
        this.corr10 = 0.0D;
        this.corr11 = 1.0D;
        this.posEst = new double[]{0.0D, 0.0D, 0.0D};
        this.prevPosEst = new double[]{0.0D, 0.0D, 0.0D};
        this.altPosition = new double[]{0.0D, 0.0D};
        this.gpsComparison = new double[4];
        this.flatStepCount = 0;
        this.lastPressure = 0.0D;
        this.strapdownFilter = null;
        // -1 marks an unset start time; integrate replaces it with the first sample's timestamp.
        this.startTime = -1.0D;
        this.gyroUpdateTime = null;
        this.gyroUpdateX = null;
        this.gyroUpdateY = null;
        this.gyroUpdateZ = null;

        this.sensitivity = settings.getDouble("SENSITIVITY", 1.5D);
        this.sensitivityFactor = settings.getDouble("SENSITIVITY_FACTOR", 0.2D);
        this.accFault = settings.getDouble("ACC_FAULT", 8.0D);
        this.kickCheck = settings.getBoolean("KICK_CHECK", true);
        this.kickThreshold = settings.getDouble("KICK_THRESHOLD", 50.0D);
        this.vPrecision = settings.getDouble("V_PRECISION", 0.3D);
        this.amPrecision = settings.getDouble("AM_PRECISION", 0.5D);
        this.tStepMin = settings.getDouble("T_STEP_MIN", 0.1D);
        this.tStepMax = settings.getDouble("T_STEP_MAX", 2.0D);
        this.minWeg = settings.getDouble("MIN_WEG", 0.3D);
        this.maxWeg = settings.getDouble("MAX_WEG", 5.0D);
        this.minInt = settings.getDouble("MIN_INT", 5.0D);
        this.nullValueCount = settings.getInt("ANZ_NULLWERTE", 5);
        this.lookAhead = settings.getInt("LOOK_AHEAD", 20);
        this.speedFactorA = settings.getDouble("SPEED_FACTOR_A", 0.06D);
        this.speedFactorB = settings.getDouble("SPEED_FACTOR_B", -0.2D);
        this.speedFactorC = settings.getDouble("SPEED_FACTOR_C", 1.2D);
        this.ifStairs = settings.getBoolean("IF_STAIRS", true);
        this.stepHeight = settings.getDouble("STEP_HEIGHT", 0.15D);
        this.stufenBreite = settings.getDouble("STUFEN_BREITE", 0.3D);
        this.tPrecision = settings.getDouble("T_PRECISION", 0.12D);
        this.logZupt = settings.getBoolean("LOG_ZUPT", false);
        this.logStep = settings.getBoolean("LOG_STEP", false);
        this.logSettings = settings.getBoolean("LOG_SETTINGS", true);
        this.logParameters = settings.getBoolean("LOG_PARAMETERS", true);

        this.useExternalGps = settings.getBoolean("use_external_GPS_data_for_integration", false);
        this.useInternalGps = settings.getBoolean("use_internal_GPS_data_for_integration", false);
        this.storeOnlyGps = settings.getBoolean("store_only_GPS_data", false);
        this.gpsDataAvailable = settings.getBoolean("GPS_data_are_available", true);
        this.gpsInitialAngle = settings.getBoolean("GPS_initial_angle_estimation", true);
        this.gpsPositionCatching = settings.getBoolean("GPS_position_catching", true);
        this.gpsPermanentAngle = settings.getBoolean("GPS_permanent_angle_estimation", true);
        this.initialAngleGpsDistance = settings.getDouble("initial_angle_GPS_distance", 5.0D);
        this.catchRadiusForGps = settings.getDouble("catch_radius_for_GPS", 1.0D);
        this.maxCatchForGps = settings.getDouble("maximum_catch_for_GPS", 7.0D);
        this.gpsQualityParameter = settings.getDouble("GPS_quality_parameter", 1.3D);
        this.angleMatchingBetweenImuAndGps = settings.getDouble("angle_matching_between_IMU_and_GPS", 0.15D);
        this.minimumAverageAngles = settings.getDouble("minimum_average_angles", 0.14D);
        this.maximumAverageAngles = settings.getDouble("maximum_average_angles", 0.25D);
        this.standardDeviationThreshold = settings.getDouble("standard_deviation_threshold", 0.15D);
        this.minimumHeadingThreshold = settings.getDouble("minimum_heading_threshold", 18.0D);
        this.maximumHeadingDifferenceThreshold = settings.getDouble("maximum_heading_difference_threshold", 0.05D);
        this.stepLengthThresholdForGps = settings.getDouble("step_length_threshold_for_GPS", 0.55D);
        this.curvatureThresholdForGps = settings.getDouble("curvature_threshold_for_GPS", 0.02D);
        this.numberOfValuesForAngleCalibrations = settings.getInt("number_of_values_for_angle_calibrations", 5);

        this.avoidSensorBarometer = settings.getBoolean("avoid_sensor_barometer", true);
        this.baroDataAvailable = settings.getBoolean("baro_data_are_available", true);
        this.storeOnlyBaroData = settings.getBoolean("store_only_baro_data", false);
        this.doBaroDataFusion = settings.getBoolean("do_Baro_data_fusion", true);
        this.sizeOfBarometerStack = settings.getInt("size_of_barometer_stack", 5);
        this.sizeOfVerticalStepStack = settings.getInt("size_of_vertical_step_stack", 3);
        this.numberOfStepsForBaroUpdate = settings.getInt("number_of_steps_for_baro_update", 1);

        this.driftCompensation = settings.getBoolean("DRIFT_COMPENSATION", false);
        this.velocityCompensation = settings.getBoolean("VELOCITY_COMPENSATION", false);

        this.doHeadingCorrection = settings.getBoolean("do_heading_correction", true);
        this.doAbsolutCorrection = settings.getBoolean("do_absolut_correction", true);
        this.headingLowerLimit = settings.getDouble("heading_lower_limit", 0.4D);
        this.numberOfValuesForYawCalibrations = settings.getInt("number_of_values_for_yaw_calibrations", 5);

        this.useKalmanFilter = settings.getBoolean("use_kalman_filter", true);
        this.useGpsInKalman = settings.getBoolean("use_GPS_in_kalman", true);
        this.useImuInKalman = settings.getBoolean("use_IMU_in_kalman", true);
        this.systemMS2 = settings.getDouble("system_m_s2", 1.01D);
        this.gpsXM = settings.getDouble("GPS_X_m", 5.1D);
        this.gpsYM = settings.getDouble("GPS_Y_m", 5.1D);
        this.speedMS = settings.getDouble("speed_m_s", 2.11D);
        this.compassDeg = settings.getDouble("compass_deg", 0.2D);
        this.useStrapdownKalmanFilter = settings.getBoolean("use_strapdown_Kalman_filter", true);
        this.useSensorInternalAlignment = settings.getBoolean("use_sensor_internal_alignment", true);
        // Starts equal to the alignment setting; integrate forces it true when positions are
        // merged with the IMU.
        this.alignmentFlag = this.useSensorInternalAlignment;
        this.sensorAlignmentAngleThreshold = settings.getDouble("sensor_alignment_angle_threshold", 3.0D);
        this.averageAngleDifferenceSlope = settings.getDouble("average_angle_difference_slope", 2.0D);
        this.manualClockwiseHeadingCorrectionDeg =
                settings.getDouble("manual_clockwise_heading_correction_deg", 0.0D);
        this.startMagneticYawUpdateThresholdDeg =
                settings.getDouble("strapdown_kalman_filter_start_magnetic_yaw_update_threshold_deg", 30.0D);
        this.upperMagneticYawUpdateThresholdDeg =
                settings.getDouble("strapdown_kalman_upper_magnetic_yaw_update_threshold_deg", 30.0D);
        this.lowerMagneticYawUpdateThresholdDeg =
                settings.getDouble("strapdown_kalman_lower_magnetic_yaw_update_threshold_deg", 3.0D);
        this.logPositionsForMatlab = settings.getBoolean("log_positions_for_matlab", false);
        this.mergePositionsWithImu = settings.getBoolean("merge_positions_with_IMU", true);
        this.tryGyroRecalibrations = settings.getBoolean("try_gyro_recalibrations", true);
        this.dynamicMagneticYawThreshold = settings.getBoolean("dynamic_magnetic_yaw_threshold", true);
        this.forceRecalculatedGyroBias =
                settings.getBoolean("force_recalculated_gyro_bias_in_kalman_filter", true);
        this.automaticParameterSetting = settings.getBoolean("automatic_parameter_setting", true);
        this.timeIntervalForAngleTest = settings.getDouble("time_interval_for_angle_test", 5.0D);
        // Comes from the General settings rather than this integration's settings; the same key is
        // read again for the parameter log.
        this.initialAngleTestDistance =
                SettingsManager.getSettings("General").getDouble("initial_angle_test_distance", 3.0D);
        this.strapdownMagneticYawNoiseDeg =
                settings.getDouble("strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 10.0D);
        this.processingFrequencyHz =
                settings.getInt("strapdown_kalman_filter_processing_frequency_Hz", -1);
        this.withGyroZupt = settings.getBoolean("with_gyro_ZUPT", false);
        this.doGyroZuptOnly = settings.getBoolean("do_gyro_ZUPT_only", false);
        this.initialHeight = settings.getDouble("initial_height", 2.6D);
        this.doPlausibilityCheck = settings.getBoolean("do_plausibility_check", false);
        this.performInitialAngleEstimation =
                SettingsManager.getSettings("General").getBoolean("perform_initial_angle_estimation", false);

        this.initialAngleTestDistanceAlt = SettingsManager.getSettings("General").getDouble("initial_angle_test_distance", 3.0D);

        // The histories are sized once here, so changing a count setting later does not resize
        // them.
        this.stats = new double[this.lookAhead][this.windowSize];
        this.angleHist = new double[this.numberOfValuesForAngleCalibrations];
        this.diffHist = new double[this.numberOfValuesForAngleCalibrations];
        this.gpsHist = new double[this.numberOfValuesForAngleCalibrations][4];

        this.baroStack = new double[this.sizeOfBarometerStack];
        this.verticalStack = new double[this.sizeOfVerticalStepStack];

        // The same system noise is passed for both axes, followed by the GPS x and y noise, speed
        // noise and compass noise.
        this.beltavioFilter = new BeltavioKalmanFilter("BELTAVIO-KalmanFilter", this.systemMS2, this.systemMS2,
                this.gpsXM, this.gpsYM, this.speedMS, this.compassDeg);

        this.integrationState = new IntegrationState(true, settings);

        // Minima start at the largest double so the first value lowers them; the maxima start at
        // Double.MIN_VALUE, the smallest positive double, so any positive magnitude replaces it.
        this.minStatX = Double.MAX_VALUE;
        this.minStatY = Double.MAX_VALUE;
        this.minStatZ = Double.MAX_VALUE;
        this.maxStat = Double.MIN_VALUE;
        this.maxStatB = Double.MIN_VALUE;
        this.maxStatC = Double.MIN_VALUE;
    }

    @Override
    public int getWindowSize() {
        // updateAccelAverages reads rows up to index lookAhead + nullValueCount - 2 and integrate
        // reads row lookAhead, so with defaults 20 + 5 = 25 rows cover both.
        return this.lookAhead + this.nullValueCount;
    }

    @Override
    protected IntegrationState getIntegrationState() {
        return this.integrationState;
    }

    @Override
    public boolean isCalibrated() {
        // Calibration counts as done as soon as the integration state holds one.
        return this.integrationState.getCalibration() != null;
    }

    @Override
    public void calibrate(ArrayList<double[]> data) {
        // Samples are only collected before a calibration exists; later batches are ignored.
        if(!this.isCalibrated()) {
            this.integrationState.addCalibrationSamples(data);
        }
    }

    @Override
    public boolean requiresImuData() {
        return true;
    }

    @Override
    public ArrayList<RawPosition> computePositions(List<double[]> lpmsData, List<double[]> imuData) {
        return this.integrate(lpmsData, imuData);
    }

    /**
     * Processes samples one by one until lpmsData is empty and returns only the positions emitted
     * by stances in this batch; the loop ends only if shiftSamples takes a sample out of lpmsData
     * on each pass.
     */
    private ArrayList<RawPosition> integrate(List<double[]> lpmsData, List<double[]> imuData) {
        // The first call records the first sample's timestamp; an empty lpmsData makes get(0)
        // throw on that call.
        if(this.startTime == -1.0D) {
            this.startTime = lpmsData.get(0)[0];
            LOG.info("*** start sample sample time: " + this.startTime);
        }

        // The integrated velocity of each processed sample is appended to this list.
        ArrayList result = this.createVelocityList(lpmsData, imuData);
        ArrayList<RawPosition> raw = new ArrayList<>();

        // The strapdown filter is built once, on the first call where it is enabled and imuWindow
        // already holds more than one sample.
        if(this.useStrapdownKalmanFilter && this.strapdownFilter == null && this.imuWindow != null
                && this.imuWindow.size() > 1) {
            // Merging with the IMU forces the initial alignment to use the sensor's own
            // orientation.
            if(this.mergePositionsWithImu) {
                this.alignmentFlag = true;
            }

            this.magneticYawThreshold = this.upperMagneticYawUpdateThresholdDeg;
            this.magneticYawNoise = this.strapdownMagneticYawNoiseDeg;
            this.initStrapdown();
        }

        // Without initial GPS angle estimation the track counts as aligned from the start, and the
        // alignment solve in applyZupt never runs.
        if(!this.gpsInitialAngle) {
            this.gpsAligned = true;
        }

        while (lpmsData.size() > 0) {
            this.shiftSamples(lpmsData, this.lpmsWindow);
            this.shiftSamples(imuData, this.imuWindow);
            // Rows 0 and 1 are the previous and current samples; updateGpsHeading relies on dt
            // being exactly the difference of these two timestamps.
            double dt = this.lpmsWindow.get(1)[0] - this.lpmsWindow.get(0)[0];
            // A reading above 200000 is divided by ten, so 1013250 becomes 101325 and falls in the
            // range above 80000 that updateBaro accepts.
            if(this.previousPressure > 200000.0D) {
                this.previousPressure /= 10.0D;
            }

            if(this.currentPressure > 200000.0D) {
                this.currentPressure /= 10.0D;
            }

            // Berechne ACC-Normen Lesefenster
            int start = this.iterationCount + 1;
            // The first pass checks rows 1 to lookAhead, the second rows 2 to lookAhead, and later
            // passes only the newly entered row lookAhead.
            if(this.iterationCount > 1) {
                start = this.lookAhead;
            }

            for(int sample = start; sample <= this.lookAhead; ++sample) {
                double magnitude = Math.sqrt( this.lpmsWindow.get(sample)[1] * this.lpmsWindow.get(sample)[1] +
                        this.lpmsWindow.get(sample)[2] * this.lpmsWindow.get(sample)[2] +
                        this.lpmsWindow.get(sample)[3] * this.lpmsWindow.get(sample)[3] );
                // A jump larger than accFault from the last accepted magnitude replaces the whole
                // row, except its timestamp, by the row before it; with accFault 8 and a last
                // magnitude of 9.8, a reading of 25 is replaced.
                if(Math.abs(magnitude - this.lastAccMagnitude) > this.accFault) {
                    System.arraycopy(this.lpmsWindow.get(sample - 1), 1, this.lpmsWindow.get(sample), 1,
                            IntegrationState.SAMPLE_COLUMNS.length - 1);
                    System.arraycopy(this.imuWindow.get(sample - 1), 1, this.imuWindow.get(sample), 1,
                            IntegrationState.RAW_SAMPLE_COLUMNS.length - 1);
                    magnitude = this.lastAccMagnitude;
                }

                this.lastAccMagnitude = magnitude;
            }

            // Incremented after the fault check, so it controls that check's start row on the next
            // pass.
            ++this.iterationCount;
            // mean bias correction
            for(int axis = 1; axis <= 3; ++axis) {
                // Only row 1 is corrected, once, as it becomes the current sample; biasCorr entry
                // 0 pairs with the timestamp column and is not applied.
                this.lpmsWindow.get(1)[axis] -= this.biasCorr[axis];
            }

            // Reset so the minima found by updateAccelAverages describe this window only.
            this.minStatX = Double.MAX_VALUE;
            this.minStatY = Double.MAX_VALUE;
            this.minStatZ = Double.MAX_VALUE;

            // Saved before updateAccelAverages overwrites accelNorm, so accelFalling compares
            // consecutive passes.
            this.prevAccelNorm = this.accelNorm;

            // Propagates the strapdown filter with the previous IMU sample, then reads its yaw and
            // the magnetic heading for the yaw checks.
            if(this.useStrapdownKalmanFilter && this.strapdownFilter != null) {
                this.logMessage("STRAPDOWN Bewegung raw (NWU): ");
                Matrix gyro = new Matrix(new double[][]{{this.imuWindow.get(0)[4]}, {this.imuWindow.get(0)[5]},
                        {this.imuWindow.get(0)[6]}});
                Matrix acc = new Matrix(new double[][]{{this.imuWindow.get(0)[1]}, {this.imuWindow.get(0)[2]},
                        {this.imuWindow.get(0)[3]}});
                Matrix measurement = new Matrix(6, 1);
                // Gyro rates fill rows 0 to 2 and accelerations rows 3 to 5, both turned into NWU
                // axes first.
                measurement.setMatrix(0, 2, 0, 0, MatrixUtils.toNwu(gyro));
                measurement.setMatrix(3, 5, 0, 0, MatrixUtils.toNwu(acc));
                this.strapdownFilter.propagate(measurement, this.imuWindow.get(0)[0], null);
                Matrix sensorAngles = MatrixUtils.toEulerAngles(
                        new Matrix(this.integrationState.getRotationMatrix(this.imuWindow.get(0))));
                Matrix attitude = this.strapdownFilter.getAttitude();
                this.strapdownYaw = attitude.get(2, 0);
                // Heading from lpmsWindow row 0 columns 8 and 7 via atan2; it is summed per step
                // for avgHeadingRad.
                this.magneticHeading = Math.atan2(this.lpmsWindow.get(0)[8], this.lpmsWindow.get(0)[7]);
                ++this.headingSamples;
                this.sumHeadingRad += this.magneticHeading;
                if(this.automaticParameterSetting) {
                    this.updateMagneticYaw(this.strapdownYaw, this.magneticHeading, dt);
                }

                // While enabled, the sensor's own Euler angles are fed in as yaw and roll/pitch
                // measurements; updateMagneticYaw may switch this off.
                if(this.useSensorInternalAlignment) {
                    this.strapdownFilter.updateYaw(this.imuWindow.get(0)[0], sensorAngles.get(2, 0));
                    this.strapdownFilter.updateRollPitch(this.imuWindow.get(0)[0],
                            sensorAngles.getMatrix(0, 1, 0, 0).getColumnPackedCopy());
                }
            }

            // GPS, barometer and look-ahead statistics must all be refreshed before the stance
            // test below reads them.
            if(this.gpsDataAvailable) {
                this.updateGpsHeading(dt);
            }

            if(this.baroDataAvailable || this.storeOnlyBaroData) {
                this.updateBaro();
            }

            this.updateAccelAverages();

            // Cubic in maxVelocity; with defaults and maxVelocity 2 it is 0.06*8 - 0.2*2 + 1.2 =
            // 1.28, and at rest it is 1.2.
            this.speedFactor = this.speedFactorA * Math.pow(this.maxVelocity, 3.0D) +
                    this.speedFactorB * this.maxVelocity + this.speedFactorC;
            double duration = this.stepDuration;
            // Before the first stance no step duration has been counted, so the limits are not
            // widened yet.
            if(this.stepCount == 0) {
                duration = 0.0D;
            }
            // Both limits widen with step duration; with speedFactor 1.28 and duration 0.5 they
            // are 0.3*1.28*1.5 = 0.576 and 0.5*1.28*1.5 = 0.96.
            double velocityLimit = this.vPrecision * this.speedFactor * (1.0D + duration);
            double accelLimit = this.amPrecision * this.speedFactor * (duration + 1.0D);
            double velocityDelta = Math.abs(this.velocityNorm - this.minStatZ);
            // Rises steeply with speed; maxVelocity 2 gives 0.2*16/500 + 1.5 = 1.5064.
            double sensitivityLimit = this.sensitivityFactor * Math.pow(this.maxVelocity, 4.0D) / 500.0D
                    + this.sensitivity;
            double horizontalAcc = Math.sqrt(this.lpmsWindow.get(0)[1] * this.lpmsWindow.get(0)[1] +
                    this.lpmsWindow.get(0)[2] * this.lpmsWindow.get(0)[2]);
            // Tracks the step's peak horizontal acceleration and the drop from it to the next
            // row's magnitude, both read by the kick check in applyZupt.
            if(horizontalAcc > this.maxStat) {
                this.maxStat = horizontalAcc;
                this.maxStatB = Math.abs(horizontalAcc -
                        Math.sqrt(this.lpmsWindow.get(1)[1] * this.lpmsWindow.get(1)[1] +
                                this.lpmsWindow.get(1)[2] * this.lpmsWindow.get(1)[2]));
            }

            boolean accelMinimum = false;
            // Exact equality with the window minimum means the current norm is the smallest in the
            // look-ahead, so it marks a local minimum below the sensitivity limit.
            if(this.accelNorm == this.minStatX && this.accelNorm < sensitivityLimit) {
                accelMinimum = true;
            }

            boolean velocityStable = false;
            if(velocityDelta < this.vPrecision * this.speedFactor) {
                velocityStable = true;
            }

            boolean velocityLow = false;
            if(this.velocityNorm < velocityLimit) {
                velocityLow = true;
            }

            boolean accelFalling = false;
            if(this.prevAccelNorm > this.accelNorm) {
                accelFalling = true;
            }

            this.accelStill = false;
            // Acceleration stance needs all four signs at once: an acceleration minimum, velocity
            // near its minimum, low velocity and acceleration still falling.
            if(accelMinimum && velocityStable && velocityLow && accelFalling) {
                this.accelStill = true;
            }

            boolean velocityMinimum = false;
            if(this.velocityNorm == this.minStatZ) {
                velocityMinimum = true;
            }

            boolean accelLow = false;
            if(this.accelNorm < Math.min(accelLimit, sensitivityLimit)) {
                accelLow = true;
            }

            boolean verticalAccLow = false;
            if(Math.abs(this.lpmsWindow.get(1)[3]) < this.amPrecision * accelLimit) {
                verticalAccLow = true;
            }

            this.velocityStill = false;
            // Velocity stance needs velocity at its window minimum, acceleration under both limits
            // and a small vertical acceleration; with amPrecision 0.5 and accelLimit 0.96 that
            // bound is 0.48.
            if(velocityMinimum && accelLow && verticalAccLow) {
                this.velocityStill = true;
            }

            boolean gyroLow = false;
            // Gyro stance needs the gyro norm at its window minimum and below 0.5 while the
            // acceleration stays under the sensitivity limit.
            if(this.gyroNorm == this.minStatY && this.gyroNorm < 0.5D && this.accelNorm < sensitivityLimit) {
                gyroLow = true;
            }

            this.gyroStill = false;
            if(gyroLow) {
                this.gyroStill = true;
            }

            this.zuptDetected = false;
            // stepMarker is 0.1 on the first logged sample after the step count rose, otherwise 0.
            if(this.logZupt) {
                double stepMarker = 0.0D;
                if(this.stepCount > this.prevStepCount) {
                    stepMarker = 0.1D;
                }

                this.prevStepCount = this.stepCount;
                this.logState(this.stepCount, this.lpmsWindow.get(1), this.velocityNorm, this.accelNorm,
                        this.speedFactor, this.minStatZ, this.minStatX, this.stepDuration, this.stepTotal,
                        this.maxVelocity, this.offsetVec, this.rawPosX, this.rawPosY, this.rawHeight,
                        velocityLimit, accelLimit, this.isInitialized(), stepMarker, accelMinimum, velocityStable,
                        velocityLow, accelFalling, velocityMinimum, accelLow, verticalAccLow, gyroLow,
                        this.gyroNorm, this.attitudeAcc, this.prevAttitude, this.magneticHeading, this.sensorYaw,
                        this.strapdownYaw, this.yawDifferenceDeg, this.meanYawDrift, this.magneticYawThreshold);
            }

            // Gyro-only mode takes precedence over the mixed mode; without either flag only the
            // acceleration and velocity tests count.
            if(this.doGyroZuptOnly) {
                if(this.gyroStill) {
                    this.zuptDetected = true;
                }
            } else if(this.withGyroZupt) {
                if(this.accelStill || this.velocityStill || this.gyroStill) {
                    this.zuptDetected = true;
                }
            } else if(this.accelStill || this.velocityStill) {
                this.zuptDetected = true;
            }

            // A stance is ignored until at least tStepMin of motion has been counted, which also
            // blocks stances right after a reset.
            if(this.stepDuration < this.tStepMin) {
                this.zuptDetected = false;
            }

            // A stance closes the step; otherwise the sample's time is added to the step duration.
            if(this.zuptDetected) {
                this.applyZupt(raw);
            } else {
                this.accumulateStepLength(dt);
            }

            double[] velocity = new double[]{this.lpmsWindow.get(1)[0], 0.0D, 0.0D, 0.0D};

            for(int axis = 1; axis <= 3; ++axis) {
                // Trapezoidal integration: accelerations 1 and 3 with dt 0.01 and a last velocity
                // of 0 give 0.02, and the position step is the mean velocity 0.01 times dt,
                // 0.0001.
                velocity[axis] = (this.lpmsWindow.get(1)[axis] + this.lpmsWindow.get(0)[axis]) / 2.0D * dt
                        + this.lastVelocity[axis];
                this.velocityArr[axis - 1] = velocity[axis];
                double meanVelocity = (velocity[axis] + this.lastVelocity[axis]) / 2.0D;
                this.stepVel[axis - 1] = meanVelocity * dt;
                this.offsetVec[axis - 1] = this.offsetVec[axis - 1] + this.stepVel[axis - 1];
            }

            // Sums the 3D path length of the step, cleared again by applyZupt.
            this.stepTotal += Math.sqrt(this.stepVel[0] * this.stepVel[0] + this.stepVel[1] * this.stepVel[1] +
                    this.stepVel[2] * this.stepVel[2]);
            result.add(velocity);
            // After a stance lastVelocity is zero, so integration restarts from rest.
            this.lastVelocity = velocity;

            if(this.logParameters) {
                this.logParameters(this.vPrecision, this.amPrecision, this.tStepMin, this.tStepMax, this.minWeg,
                        this.minInt, this.nullValueCount, this.lookAhead, this.speedFactorA, this.speedFactorB,
                        this.speedFactorC, this.ifStairs, this.stepHeight, this.stufenBreite, this.tPrecision,
                        this.storeOnlyGps, this.gpsDataAvailable, this.gpsInitialAngle,
                        this.gpsPositionCatching, this.gpsPermanentAngle, this.initialAngleGpsDistance,
                        this.catchRadiusForGps, this.maxCatchForGps, this.angleMatchingBetweenImuAndGps,
                        this.standardDeviationThreshold, this.minimumHeadingThreshold,
                        this.stepLengthThresholdForGps, this.curvatureThresholdForGps,
                        this.numberOfValuesForAngleCalibrations, this.maximumHeadingDifferenceThreshold,
                        this.minimumAverageAngles, this.maximumAverageAngles, this.gpsQualityParameter,
                        this.storeOnlyBaroData, this.doBaroDataFusion, this.sizeOfBarometerStack,
                        this.sizeOfVerticalStepStack, this.initialHeight, this.doPlausibilityCheck,
                        this.performInitialAngleEstimation, this.initialAngleTestDistanceAlt,
                        this.useStrapdownKalmanFilter, this.useSensorInternalAlignment,
                        this.mergePositionsWithImu, this.tryGyroRecalibrations,
                        this.forceRecalculatedGyroBias, this.dynamicMagneticYawThreshold,
                        this.sensorAlignmentAngleThreshold, this.strapdownMagneticYawNoiseDeg,
                        this.startMagneticYawUpdateThresholdDeg, this.upperMagneticYawUpdateThresholdDeg,
                        this.lowerMagneticYawUpdateThresholdDeg);
            }

            // Cleared after the first pass, so the parameter dump is written once unless the flag
            // is set again.
            this.logParameters = false;
        }

        // Writes this batch's positions to standard output when enabled.
        if(this.logPositionsForMatlab) {
            this.printPositions(raw);
        }

        return raw;
    }

    private void logAngles(String message, Matrix[] angles) {
        Math.toDegrees(angles[0].get(0, 0));
        Math.toDegrees(angles[0].get(1, 0));
        Math.toDegrees(angles[0].get(2, 0));
    }

    /**
     * Writes one tab-separated line per position, timestamp, x, y and z, using the comma-decimal
     * format.
     */
    private void printPositions(ArrayList<RawPosition> positions) {
        for (RawPosition position : positions) {
            System.out.println(DECIMAL_FORMAT.format(position.timestamp) +
                    "\t" + DECIMAL_FORMAT.format(position.x) +
                    "\t" + DECIMAL_FORMAT.format(position.y) +
                    "\t" + DECIMAL_FORMAT.format(position.z));
        }
    }

    /**
     * Builds the strapdown filter from the sensor orientation or a coarse alignment, zero velocity
     * and position, and the calibrated gyro and acceleration biases, then registers it with the
     * integration state.
     */
    private void initStrapdown() {
        String message;
        double[] angles;

        if(this.alignmentFlag) {
            message = "*** use Lpms for INITIAL ALIGNMENT ***\n";
            angles = MatrixUtils.toEulerAngles(new Matrix(this.integrationState.getOrientationMatrix())).getColumnPackedCopy();

        } else {
            message = "*** use INITIAL COARSE ALGINMENT ***\n";
            angles = this.integrationState.getCoarseAlignment();
        }

        // The manual correction is added to yaw in radians; 5 degrees adds about 0.0873.
        angles[2] += Math.toRadians(this.manualClockwiseHeadingCorrectionDeg);
        LOG.info("\n" + message + "\tinitial roll [deg]: " + Math.toDegrees(angles[0]) +
                "\n\tinitial pitch [deg]: " + Math.toDegrees(angles[1]) +
                "\n\tinitial yaw [deg]: " + Math.toDegrees(angles[2]) + "\n");

        double[] initialVelocity = new double[]{0.0D, 0.0D, 0.0D};
        double[] initialPosition = new double[]{0.0D, 0.0D, 0.0D};
        double[] gyroBias = this.integrationState.getGyroBias();
        LOG.info("\nSet Gyro Bias [rad/s]\n\t" + gyroBias[0] + " | " + gyroBias[1] + " | " + gyroBias[2]);
        // The acceleration bias is taken for the rotation given by the initial angles and then
        // transformed.
        double[] accBias = MatrixUtils.transformVector(this.integrationState.getAccBias(
                MatrixUtils.eulerToRotationMatrix(new Matrix(new double[][]{angles}).transpose())));
        LOG.info("\nSet Acc Bias [m/s^2]\n\t" + accBias[0] + " | " + accBias[1] + " | " + accBias[2]);
        // A non-positive processing frequency setting is passed as -1.
        this.strapdownFilter = new StrapdownKalmanFilter("StrapdownKalmanFilter", false, false, angles,
                initialVelocity, initialPosition, gyroBias, accBias,
                this.processingFrequencyHz > 0 ? this.processingFrequencyHz : -1.0D, this.filterSettings);
        this.integrationState.setStrapdownFilter(this.strapdownFilter);
    }

    private void logMessage(String message) {
    }

    /**
     * Compares the sensor's yaw with the strapdown yaw, tracks how their mean difference drifts,
     * adjusts the filter's yaw threshold and measurement noise, and turns off merging and internal
     * alignment when the difference looks unreliable; only called while the strapdown filter
     * exists.
     */
    private void updateMagneticYaw(double yaw, double heading, double dt) {
        this.sensorYaw = this.lpmsWindow.get(0)[15];
        double headingDeg = Math.abs(Math.toDegrees(heading));
        // The two yaws are added rather than subtracted, matching the negated strapdown yaw
        // written by the log methods; the result is folded into 0 to 180, so 350 becomes 10.
        this.yawDifferenceDeg = Math.abs(Math.toDegrees(this.sensorYaw + yaw));
        if(this.yawDifferenceDeg > 180.0D) {
            this.yawDifferenceDeg = 360.0D - this.yawDifferenceDeg;
        }

        // A difference above twenty times the alignment threshold (60 degrees with the default 3)
        // turns off merging and internal alignment; nothing in this class turns them back on.
        if(this.yawDifferenceDeg > this.sensorAlignmentAngleThreshold * 20.0D) {
            this.mergePositionsWithImu = false;
            this.useSensorInternalAlignment = false;
        }

        ++this.yawSamples;
        this.sumYaw += this.yawDifferenceDeg;
        // Running mean of the yaw difference over all samples since the filter started.
        this.meanYaw = this.sumYaw / this.yawSamples;
        double avgHeadingDeg = Math.abs(Math.toDegrees(this.avgHeadingRad));
        // validStepCount stays 1 for the whole span between the first and second valid step, so
        // these start values keep updating through that span.
        if(this.validStepCount == 1) {
            this.initialHeadingDeg = avgHeadingDeg;
            this.initialMeanYaw = this.meanYaw;
            this.referenceMeanYaw = this.initialMeanYaw;
        }

        // The checks below start only after initialAngleTestDistance metres of accepted steps.
        if(this.totalDistance >= this.initialAngleTestDistance) {
            this.angleTestTime += dt;
            this.maxStatC = Math.max(this.maxStatC, headingDeg);
            // At the end of each interval the slope is the change of the mean yaw difference
            // during it, and an upper threshold of 0 disables threshold changes.
            if(this.angleTestTime > this.timeIntervalForAngleTest) {
                this.meanYawSlope = this.meanYaw - this.referenceMeanYaw;
                this.referenceMeanYaw = this.meanYaw;
                this.angleTestTime = 0.0D;
                if(this.upperMagneticYawUpdateThresholdDeg != 0.0D) {
                    // A fast-growing difference drops the threshold to the lower setting; with the
                    // dynamic option a heading below the upper setting becomes the threshold
                    // instead.
                    if(this.meanYawSlope > this.averageAngleDifferenceSlope) {
                        this.magneticYawThreshold = this.lowerMagneticYawUpdateThresholdDeg;
                        this.strapdownFilter.setYawUpdateThreshold(this.magneticYawThreshold);
                    }

                    if(this.dynamicMagneticYawThreshold && headingDeg < this.upperMagneticYawUpdateThresholdDeg) {
                        this.magneticYawThreshold = headingDeg;
                        this.strapdownFilter.setYawUpdateThreshold(this.magneticYawThreshold);
                    }
                }

                this.maxStatC = 0.0D;
            }

            // Large headings raise the noise, 60 degrees with base 10 giving 30; smaller ones let
            // it fall to max(heading, base), and since integrate starts it at the base it does not
            // go below it.
            if(headingDeg > 30.0D) {
                this.magneticYawNoise = Math.max(this.magneticYawNoise,
                        headingDeg / 3.0D + this.strapdownMagneticYawNoiseDeg);
            } else {
                this.magneticYawNoise = Math.min(this.magneticYawNoise,
                        Math.max(headingDeg, this.strapdownMagneticYawNoiseDeg));
            }

            this.strapdownFilter.setYawMeasurementNoise(this.magneticYawNoise);
            this.meanYawDrift = this.meanYaw - this.initialMeanYaw;
            // Requires a non-zero drift and a non-zero mean, so the ratio is never divided by
            // zero; otherwise the old ratio stays; mean 12 with drift 2 gives 6.
            if(this.meanYawDrift != 0.0D && this.meanYaw / this.meanYawDrift != 0.0D) {
                this.yawDriftRatio = Math.abs(this.meanYaw / this.meanYawDrift);
            }

            // Any of several drift patterns turns off merging and internal alignment: fast drift
            // beyond the threshold, a large starting heading, a high drift ratio early on, a large
            // heading with rising slope, or a steep slope alone.
            if((this.mergePositionsWithImu || this.useSensorInternalAlignment) &&
                    (this.meanYawDrift > this.sensorAlignmentAngleThreshold &&
                            this.meanYawSlope > this.averageAngleDifferenceSlope / 5.0D ||
                            this.initialHeadingDeg > 150.0D ||
                            this.yawDriftRatio > 30.0D && avgHeadingDeg > 10.0D &&
                                    this.totalDistance < 2.0D * this.initialAngleTestDistance ||
                            avgHeadingDeg > 90.0D && this.meanYawSlope > 0.15D ||
                            this.meanYawSlope > this.averageAngleDifferenceSlope / 2.0D)) {
                this.mergePositionsWithImu = false;
                this.useSensorInternalAlignment = false;
            }
        }
    }

    /**
     * Rebuilds the look-ahead statistics for this window: for each of lookAhead rows it averages
     * nullValueCount accelerations, takes the gyro norm, integrates velocity forward, appends the
     * row to stats, and finally records the window minima.
     */
    private void updateAccelAverages() {
        double[] stats = new double[]{0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D};
        // Set to lookAhead - 1 unless applyZupt just cleared it, then incremented below.
        if(this.windowCounter != 0) {
            this.windowCounter = this.lookAhead - 1;
        }

        for(int i = 0; i < this.lookAhead; ++i) {
            double[] axisSums = new double[]{0.0D, 0.0D, 0.0D};

            // Mean of nullValueCount consecutive accelerations starting at row i; x values 1, 2,
            // 3, 4 and 5 average to 3.
            for(int j = i; j < this.nullValueCount + i; ++j) {
                for(int k = 0; k < 3; ++k) {
                    axisSums[k] += this.lpmsWindow.get(j)[k + 1] / this.nullValueCount;
                }
            }

            this.accelSq = axisSums[0] * axisSums[0] + axisSums[1] * axisSums[1] + axisSums[2] * axisSums[2];
            stats[0] = Math.sqrt(this.accelSq);
            this.gyroSq = this.lpmsWindow.get(i)[4] * this.lpmsWindow.get(i)[4] +
                    this.lpmsWindow.get(i)[5] * this.lpmsWindow.get(i)[5] +
                    this.lpmsWindow.get(i)[6] * this.lpmsWindow.get(i)[6];
            stats[1] = Math.sqrt(this.gyroSq);
            // Needs row i + 1, so the window must hold lookAhead + 1 rows for this loop.
            double dt = this.lpmsWindow.get(i + 1)[0] - this.lpmsWindow.get(i)[0];

            for(int j = 1; j <= 3; ++j) {
                double accel = (this.lpmsWindow.get(i + 1)[j] + this.lpmsWindow.get(i)[j]) / 2.0D;
                int idx = j - 1;
                // Row 0 continues from velocityArr as set by the main loop; later rows continue
                // from the value just computed.
                if(i == 0) {
                    this.velocityArr[idx] = accel * dt + this.velocityArr[idx];
                } else {
                    this.velocityArr[idx] = accel * dt + this.prevVelocity[idx];
                }

                this.prevVelocity[idx] = this.velocityArr[idx];
                stats[j + 2] = this.velocityArr[idx];
            }

            this.velNormSq = this.velocityArr[0] * this.velocityArr[0] + this.velocityArr[1] *
                    this.velocityArr[1] + this.velocityArr[2] * this.velocityArr[2];
            stats[2] = Math.sqrt(this.velNormSq);
            // Appends at the end, so after all lookAhead pushes row k of stats holds this call's
            // row k.
            pushRowsN(this.stats, this.lookAhead, this.windowSize, stats);
            // Read right after the first push, stats[0] still holds the row pushed as i == 1 by
            // the previous call, all zeros on the first call, not the row just computed.
            if(i == 0) {
                this.accelNorm = this.stats[0][0];
                this.gyroNorm = this.stats[0][1];
                this.velocityNorm = this.stats[0][2];
                this.maxVelocity = Math.max(this.maxVelocity, this.stats[0][2]);

                for(int axis = 0; axis < 3; ++axis) {
                    this.attitudeAcc[axis] = this.stats[0][axis + 3];
                }
            }
        }

        ++this.windowCounter;

        // Minima over every row; integrate reset them beforehand, so they cover this window only.
        for(int row = 0; row < this.lookAhead; ++row) {
            this.minStatX = Math.min(this.minStatX, this.stats[row][0]);
            this.minStatY = Math.min(this.minStatY, this.stats[row][1]);
            this.minStatZ = Math.min(this.minStatZ, this.stats[row][2]);
        }

    }

    /**
     * Closes a step at a stance: zeroes velocities, updates the strapdown filter, and for a valid
     * step corrects the displacement, applies GPS and barometer fusion, emits the step's positions
     * and resets the per-step accumulators.
     */
    private void applyZupt(ArrayList<RawPosition> positions) {
        if(this.useStrapdownKalmanFilter && this.strapdownFilter != null) {
            this.logMessage("++++++++ STRAPDOWN ZUPT raw (NWU): +++++++++");
            // Zero velocity and magnetic updates at the previous IMU sample's time.
            this.strapdownFilter.zeroVelocityUpdate(this.imuWindow.get(0)[0]);
            double[] angles = MatrixUtils.transformVector(new double[]{this.imuWindow.get(0)[7],
                    this.imuWindow.get(0)[8], this.imuWindow.get(0)[9]});
            this.strapdownFilter.getAttitude();
            Matrix[] corrected = this.strapdownFilter.magneticUpdate(this.imuWindow.get(0)[0],
                    angles[0], angles[1], angles[2]);
            new RawPosition(this.strapdownFilter.getTime(), this.strapdownFilter.getEast(),
                    this.strapdownFilter.getNorth(), -this.strapdownFilter.getDown(), this.gpsAligned);
            Matrix acc = new Matrix(new double[][]{{this.imuWindow.get(0)[1]}, {this.imuWindow.get(0)[2]},
                    {this.imuWindow.get(0)[3]}});
            MatrixUtils.eulerToRotationMatrix(corrected[0].getMatrix(0, 2, 0, 0)).times(MatrixUtils.toNwu(acc));
        }

        // Clears the carried velocities so integration of the next step starts at rest.
        for(int axis = 1; axis < 4; ++axis) {
            this.lastVelocity[axis] = 0.0D;
            this.prevVelocity[axis - 1] = 0.0D;
        }

        this.maxVelocity = 0.0D;
        this.windowCounter = 0;
        this.prevStepCount = this.stepCount;
        ++this.stepCount;
        if(this.stepTotal < 0.0D) {
            ++this.zeroCountB;
            if(this.zeroCountB >= 1) {
                this.attitudeAcc[0] = this.prevAttitude[0];
                this.attitudeAcc[1] = this.prevAttitude[1];
                this.attitudeAcc[2] = this.prevAttitude[2];
                this.velocityNorm = this.prevVelocityNorm;
            }

            if(this.velocityNorm > 2.0D * this.vPrecision) {
                this.offsetVec[0] += this.attitudeAcc[0] * this.stepDuration;
                this.offsetVec[1] += this.attitudeAcc[1] * this.stepDuration;
                this.prevAttitude[0] = this.attitudeAcc[0];
                this.prevAttitude[1] = this.attitudeAcc[1];
                this.prevAttitude[2] = this.attitudeAcc[2];
                this.prevVelocityNorm = this.velocityNorm;
            }
        }

        this.distXY = Math.hypot(this.offsetVec[0], this.offsetVec[1]);
        // A valid step needs more than tStepMin of motion and at least minWeg of horizontal
        // travel; shorter ones only reset the accumulators at the end.
        if(this.stepDuration > this.tStepMin && this.distXY >= this.minWeg) {
            // Running mean update: mean 20 over 3 steps and a new peak 40 give (60 + 40) / 4 = 25.
            this.meanMaxAccel = this.meanMaxAccel * this.validStepCount + this.maxStat;
            ++this.validStepCount;
            // The position before this step is kept as the start of the IMU step vector.
            this.anchorX = this.posX;
            this.anchorY = this.posY;
            this.gpsPrevLen = this.gpsLen;
            this.gpsSlopePrev = this.gpsSlopeA;
            this.meanMaxAccel /= this.validStepCount;
            this.avgHeadingRad = this.sumHeadingRad / this.headingSamples;
            if(this.zeroCountB == 0) {
                // Removes half the window velocity times the step duration; velocity 0.2 over 1 s
                // removes 0.1.
                if(this.driftCompensation && this.velocityNorm < 1.0D) {
                    this.offsetVec[0] -= this.attitudeAcc[0] * this.stepDuration / 2.0D;
                    this.offsetVec[1] -= this.attitudeAcc[1] * this.stepDuration / 2.0D;
                }

                // The strapdown step is taken as the change of the filter position since the last
                // valid step, getNorth's change going to offset x and minus getEast's change to
                // offset y.
                if(this.useStrapdownKalmanFilter) {
                    this.prevStrapdownPosX = this.strapdownPosX;
                    this.prevStrapdownPosY = this.strapdownPosY;
                    this.prevStrapdownPosZ = this.strapdownPosZ;
                    this.strapdownPosX = this.strapdownFilter.getEast();
                    this.strapdownPosY = this.strapdownFilter.getNorth();
                    this.strapdownPosZ = -this.strapdownFilter.getDown();
                    double deltaX = this.strapdownPosX - this.prevStrapdownPosX;
                    double deltaY = this.strapdownPosY - this.prevStrapdownPosY;
                    double deltaZ = this.strapdownPosZ - this.prevStrapdownPosZ;
                    if(this.mergePositionsWithImu) {
                        // Merging averages the two estimates, so an inertial 0.6 and a strapdown
                        // 0.8 give 0.7; otherwise the strapdown step replaces the inertial one.
                        this.offsetVec[0] = (deltaY + this.offsetVec[0]) / 2.0D;
                        this.offsetVec[1] = (this.offsetVec[1] - deltaX) / 2.0D;
                        this.offsetVec[2] = (this.offsetVec[2] + deltaZ) / 2.0D;
                    } else {
                        this.offsetVec[0] = deltaY;
                        this.offsetVec[1] = -deltaX;
                        this.offsetVec[2] = deltaZ;
                    }
                }

                this.distXY = Math.hypot(this.offsetVec[0], this.offsetVec[1]);
                // A kick is a peak more than kickThreshold above the mean peak, a drop to the next
                // sample of more than a third of it, and a step over 3 m or 3 s; mean 30, peak 90,
                // drop 40 and length 3.5 qualify.
                if(this.kickCheck && this.maxStat - this.meanMaxAccel > this.kickThreshold &&
                        this.maxStatB > this.maxStat / 3.0D && (this.distXY > 3.0D || this.stepDuration > 3.0D)) {
                    // The step shrinks to a token 0.01 by 0.01 and the stored velocities are
                    // cleared.
                    this.offsetVec[0] = 0.01D;
                    this.offsetVec[1] = 0.01D;
                    this.offsetVec[2] = 0.0D;
                    this.attitudeAcc[0] = 0.0D;
                    this.attitudeAcc[1] = 0.0D;
                    this.attitudeAcc[2] = 0.0D;
                    this.velocityNorm = 0.0D;
                    this.prevAttitude[0] = 0.0D;
                    this.prevAttitude[1] = 0.0D;
                    this.prevAttitude[2] = 0.0D;
                    this.prevVelocityNorm = 0.0D;
                    this.distXY = Math.hypot(this.offsetVec[0], this.offsetVec[1]);
                }

                // Adds the change of window velocity since the last step times the step duration.
                if(this.velocityCompensation && this.velocityNorm > 1.0D * this.vPrecision) {
                    this.offsetVec[0] = this.offsetVec[0] +
                            (this.attitudeAcc[0] - this.prevAttitude[0]) * this.stepDuration;
                    this.offsetVec[1] = this.offsetVec[1] +
                            (this.attitudeAcc[1] - this.prevAttitude[1]) * this.stepDuration;
                }

                // Stored for the next step's velocity compensation.
                this.prevAttitude[0] = this.attitudeAcc[0];
                this.prevAttitude[1] = this.attitudeAcc[1];
                this.prevAttitude[2] = this.attitudeAcc[2];
                this.prevVelocityNorm = this.velocityNorm;
                // A step longer than maxWeg is replaced by the previous step's displacement.
                if(this.distXY > this.maxWeg) {
                    this.offsetVec[0] = this.lastOffset[0];
                    this.offsetVec[1] = this.lastOffset[1];
                    this.offsetVec[2] = this.lastOffset[2];
                }
            } else {
                this.offsetVec[2] = 5.0D;
            }

            this.distXY = Math.hypot(this.offsetVec[0], this.offsetVec[1]);
            this.totalDistance += this.distXY;
            double verticalOffset = Math.abs(this.offsetVec[2]);
            // When merging, the window's vertical velocity times the duration is removed, divided
            // by 3 for small offsets and 5 for larger ones.
            if(this.mergePositionsWithImu) {
                double divisor = verticalOffset < this.tPrecision ? 3.0D : 5.0D;
                this.offsetVec[2] = this.offsetVec[2] - this.attitudeAcc[2] * this.stepDuration / divisor;
                verticalOffset = Math.abs(this.offsetVec[2]);
            }

            // Below tPrecision the step counts as flat; otherwise, with stairs enabled, it becomes
            // exactly two stepHeight in its direction, plus or minus 0.3 m with defaults.
            if(verticalOffset < this.tPrecision) {
                this.offsetVec[2] = 0.0D;
                ++this.flatStepCount;
            } else {
                if(this.ifStairs) {
                    this.offsetVec[2] = this.offsetVec[2] / verticalOffset * 2.0D * this.stepHeight;
                }

                this.flatStepCount = 0;
            }

            this.zeroCountB = 0;
            // Once a pressure is accepted, height is the drop of the averaged pressure below the
            // reference times 0.08, so 25 below gives 2, then averaged over the vertical stack.
            if(this.lastPressure != 0.0D) {
                this.baroHeight = -(averageValues(this.baroStack, this.sizeOfBarometerStack) - this.referencePressure)
                        * 0.08D;
                pushValue(this.verticalStack, this.sizeOfVerticalStepStack, this.baroHeight);
                this.baroHeight = averageValues(this.verticalStack, this.sizeOfVerticalStepStack);
            }

            // Long steps are split into segments of about minInt seconds; with minInt 5, a 12 s
            // step gives 2 segments of 6 s and anything under 10 s gives 1.
            int segments = (int) Math.max(1.0D, this.stepDuration / this.minInt);
            double segmentDuration = this.stepDuration / segments;
            // Segment times run from the step start to the current sample's time.
            double time = this.lpmsWindow.get(1)[0] - this.stepDuration;
            double segmentX = this.offsetVec[0] / segments;
            double segmentY = this.offsetVec[1] / segments;
            double segmentZ = this.offsetVec[2] / segments;

            for(int segment = 0; segment < segments; ++segment) {
                // With permanent angle estimation each increment is turned by the correction
                // matrix before it is added.
                if(this.gpsPermanentAngle && this.gpsDataAvailable) {
                    double correctedX = this.corr00 * segmentX + this.corr01 * segmentY;
                    double correctedY = this.corr10 * segmentX + this.corr11 * segmentY;
                    this.rawPosX += correctedX;
                    this.rawPosY += correctedY;
                    this.altPosX += correctedX;
                    this.altPosY += correctedY;
                } else {
                    this.rawPosX += segmentX;
                    this.rawPosY += segmentY;
                    this.altPosX += segmentX;
                    this.altPosY += segmentY;
                }

                // The initial alignment rotation is applied to the whole raw position, not to each
                // increment.
                this.posX = this.m00 * this.rawPosX + this.m01 * this.rawPosY;
                this.posY = this.m10 * this.rawPosX + this.m11 * this.rawPosY;
                this.altPosition[0] = this.m00 * this.altPosX + this.m01 * this.altPosY;
                this.altPosition[1] = this.m10 * this.altPosX + this.m11 * this.altPosY;
                this.rawHeight += segmentZ;
                time += segmentDuration;

                // The height source is chosen in this order: barometer only; IMU only when
                // barometer fusion is off or no pressure came; or fused, resetting the IMU height to
                // the barometer height after numberOfStepsForBaroUpdate consecutive flat steps.
                if(this.storeOnlyBaroData && this.lastPressure != 0.0D) {
                    this.height = this.baroHeight;
                }

                if(this.lastPressure == 0.0D || !this.doBaroDataFusion && !this.storeOnlyBaroData) {
                    this.height = this.rawHeight;
                }

                if(this.doBaroDataFusion && this.lastPressure != 0.0D && !this.storeOnlyBaroData) {
                    if(this.flatStepCount == this.numberOfStepsForBaroUpdate) {
                        this.height = this.baroHeight;
                        this.rawHeight = this.baroHeight;
                        this.flatStepCount = 0;
                    } else {
                        this.height = this.rawHeight;
                    }
                }

                // initialHeight is added after the source is chosen, so every emitted height
                // includes it.
                this.height += this.initialHeight;
                // The last segment is held back and emitted after GPS processing, which can still
                // move the position.
                if(!this.storeOnlyGps && segment != segments - 1) {
                    positions.add(new RawPosition(time, -this.posY, this.posX, this.height,
                            this.gpsAligned));
                }
            }

            this.prevPosEst[0] = this.posEst[0];
            this.prevPosEst[1] = this.posEst[1];
            // The GPS Kalman filter runs only after twice initialAngleGpsDistance of travel, 10 m
            // with defaults.
            if(this.useKalmanFilter && this.totalDistance >= 2.0D * this.initialAngleGpsDistance) {
                boolean useGps = this.useGpsInKalman;
                boolean useImu = this.useImuInKalman;
                // Angle of the step in emitted coordinates: emitted x is -posY and emitted y is
                // posX, so the change of posX is the y part.
                double heading = Math.atan2(this.posX - this.anchorX, this.anchorY - this.posY);
                double velocityX = (this.posX - this.anchorX) / this.stepDuration;
                double velocityY = (this.posY - this.anchorY) / this.stepDuration;
                double speed = Math.hypot(velocityX, velocityY);
                // The IMU velocity is passed in emitted order, x as -velocityY and y as velocityX,
                // over the step duration.
                double[] fused = this.filterGpsPosition(this.stepDuration, useGps, this.posEst[0], this.posEst[1], useImu,
                        -velocityY, velocityX, speed, heading);
                this.posEst[0] = fused[0];
                this.posEst[1] = fused[1];
            }

            // Compares the IMU step with the GPS step once GPS fixes exist and the track exceeds
            // twice initialAngleGpsDistance.
            if(this.gpsDataAvailable && this.gpsCountA != 0 &&
                    this.totalDistance > 2.0D * this.initialAngleGpsDistance) {
                this.angleGpsA = Math.atan2(this.posX - this.anchorX, this.anchorY - this.posY);
                this.distGpsA = Math.hypot(this.posX - this.anchorX, this.anchorY - this.posY);
                // posEst is handled in the same emitted (x, y) order as the IMU angle above.
                this.angleGpsB = Math.atan2(this.posEst[1] - this.gpsPrevY, this.posEst[0] - this.gpsPrevX);
                this.distGpsB = Math.hypot(this.posEst[1] - this.gpsPrevY, this.posEst[0] - this.gpsPrevX);
                this.angleDiffGps = Math.abs(this.angleGpsA - this.angleGpsB);
                // Wraps to 0 to pi, so 170 and -170 degrees, 340 apart, count as 20.
                if(this.angleDiffGps > 3.141592653589793D) {
                    this.angleDiffGps = 6.283185307179586D - this.angleDiffGps;
                }

                this.distDiffGps = Math.abs(this.distGpsA - this.distGpsB);
                // Offset from the IMU position to the GPS estimate in emitted coordinates; its
                // length is the GPS distance gpsLen.
                this.gpsVecX = this.posEst[0] + this.posY;
                this.gpsVecY = this.posEst[1] - this.posX;
                this.gpsLen = Math.hypot(this.gpsVecX, this.gpsVecY);
                // First and second rate of change of that offset per metre of step; 2.0 growing to
                // 2.3 over a 0.75 m step gives a slope of 0.4.
                this.gpsSlopeA = (this.gpsLen - this.gpsPrevLen) / this.distXY;
                this.gpsSlopeB = (this.gpsSlopeA - this.gpsSlopePrev) / this.distXY;
                this.gpsComparison[0] = this.posX;
                this.gpsComparison[1] = this.posY;
                this.gpsComparison[2] = this.posEst[0];
                this.gpsComparison[3] = this.posEst[1];
                ++this.gpsCountB;
                // The histories keep the newest entry at index 0; they start zero-filled, which
                // the counters below wait out.
                pushRows(this.gpsHist, this.numberOfValuesForAngleCalibrations, this.gpsComparison);
                pushValue(this.angleHist, this.numberOfValuesForAngleCalibrations, this.angleDiffGps);
                // The mean angle covers only the newest three differences, while the spread uses
                // the full history.
                this.meanAngle = averageValues(this.angleHist, 3);
                this.stdAngle = stdDev(this.angleHist, this.numberOfValuesForAngleCalibrations);
                pushValue(this.diffHist, this.numberOfValuesForAngleCalibrations, this.gpsSlopeB);
                this.meanDiff = averageValues(this.diffHist, this.numberOfValuesForAngleCalibrations);
                this.qualityParameter = this.gpsQualityParameter;
                // Each factor falls linearly from the quality parameter at zero spread to 1 at the
                // threshold; spread 0.075 with threshold 0.15 and 1.3 gives 1.15.
                if(this.stdAngle <= this.standardDeviationThreshold) {
                    this.stdQuality = this.qualityParameter + (1.0D - this.qualityParameter) * this.stdAngle
                            / this.standardDeviationThreshold;
                } else {
                    this.stdQuality = 1.0D;
                }

                if(Math.abs(this.meanDiff) <= this.curvatureThresholdForGps) {
                    this.curvatureQuality = this.qualityParameter + (1.0D - this.qualityParameter)
                            * Math.abs(this.meanDiff) / this.curvatureThresholdForGps;
                } else {
                    this.curvatureQuality = 1.0D;
                }

                this.gpsPrevX = this.posEst[0];
                this.gpsPrevY = this.posEst[1];
                // Counts consecutive steps whose angle and length both agree with GPS; any
                // disagreement restarts it.
                if(this.angleDiffGps <= this.angleMatchingBetweenImuAndGps &&
                        this.distDiffGps < this.stepLengthThresholdForGps) {
                    ++this.catchCount;
                } else {
                    this.catchCount = 0;
                }

                this.catchCountValue = this.catchCount;
                // Grows by catchRadiusForGps per agreeing step up to maxCatchForGps, so 1, 2, 3
                // and so on up to 7 m with defaults.
                this.catchRadius = Math.min(this.maxCatchForGps, this.catchRadiusForGps * this.catchCountValue);
                // A catch snaps the IMU position onto the GPS estimate when the angle agrees and
                // GPS lies within the current radius.
                if(this.gpsPositionCatching && this.angleDiffGps <= this.angleMatchingBetweenImuAndGps &&
                        this.gpsLen <= this.catchRadius) {
                    this.catchCount = 0;
                    this.posX = this.posEst[1];
                    this.posY = -this.posEst[0];
                    // Multiplying by the transpose of m undoes m when m is a rotation, so m
                    // applied to the new raw position gives the caught position again.
                    this.rawPosX = this.m00 * this.posX + this.m10 * this.posY;
                    this.rawPosY = this.m01 * this.posX + this.m11 * this.posY;
                } else if(this.gpsPermanentAngle && Math.abs(this.meanDiff) <= this.curvatureThresholdForGps &&
                        this.gpsCountB >= this.numberOfValuesForAngleCalibrations &&
                        this.gpsLen < this.maxCatchForGps * this.stdQuality * this.curvatureQuality &&
                        this.stdAngle < this.standardDeviationThreshold &&
                        this.meanAngle < this.maximumAverageAngles && this.meanAngle > this.minimumAverageAngles) {
                    // The permanent-angle branch also needs low curvature, a full history since
                    // the last correction, a close GPS estimate and a consistent mean angle inside
                    // its band; it snaps the position like a catch and then solves a correction.
                    this.catchCount = 0;
                    this.gpsCountB = 0;
                    this.posX = this.posEst[1];
                    this.posY = -this.posEst[0];
                    this.rawPosX = this.m00 * this.posX + this.m10 * this.posY;
                    this.rawPosY = this.m01 * this.posX + this.m11 * this.posY;
                    // The last history row is the oldest comparison and row 0 the newest, so the
                    // directions span the whole history.
                    this.oldImuX = this.gpsHist[this.numberOfValuesForAngleCalibrations - 1][0];
                    this.oldImuY = this.gpsHist[this.numberOfValuesForAngleCalibrations - 1][1];
                    this.oldGpsX = this.gpsHist[this.numberOfValuesForAngleCalibrations - 1][2];
                    this.oldGpsY = this.gpsHist[this.numberOfValuesForAngleCalibrations - 1][3];
                    this.newestImuX = this.gpsHist[0][0];
                    this.newestImuY = this.gpsHist[0][1];
                    double gpsDeltaX = this.posEst[0] - this.oldGpsX;
                    double gpsDeltaY = this.posEst[1] - this.oldGpsY;
                    this.gpsDirX = gpsDeltaX / Math.hypot(gpsDeltaX, gpsDeltaY);
                    this.gpsDirY = gpsDeltaY / Math.hypot(gpsDeltaX, gpsDeltaY);
                    // The IMU direction is taken in emitted order, x from the change of -posY and
                    // y from the change of posX.
                    double imuDeltaX = this.newestImuX - this.oldImuX;
                    double imuDeltaY = this.oldImuY - this.newestImuY;
                    this.imuDirX = imuDeltaY / Math.hypot(imuDeltaX, imuDeltaY);
                    this.imuDirY = imuDeltaX / Math.hypot(imuDeltaX, imuDeltaY);
                    // Solves the rotation [[c, s], [-s, c]] that maps the IMU direction onto the
                    // GPS direction and keeps s; imuDirX must be non-zero, as both terms divide by
                    // it.
                    this.slopeCorr = -(this.gpsDirY - this.imuDirY * this.gpsDirX / this.imuDirX) /
                            (this.imuDirX + this.imuDirY * this.imuDirY / this.imuDirX);
                    // Marks a correction as pending when the new sine and the current m01 differ,
                    // less the angle difference, by under the threshold.
                    if(Math.abs(this.slopeCorr - this.m01) - this.angleDiffGps <
                            this.maximumHeadingDifferenceThreshold) {
                        this.angleTestDone = false;
                    }
                }
            }

            // Emits the step's final position, after any catch; in GPS-only mode the GPS estimate
            // is emitted at the current sample's time instead.
            if(!this.storeOnlyGps) {
                positions.add(new RawPosition(time, -this.posY, this.posX, this.height,
                        this.gpsAligned));
            } else {
                positions.add(new RawPosition(this.lpmsWindow.get(1)[0], this.posEst[0], this.posEst[1],
                        this.height, this.gpsAligned));
            }

            if(this.gpsDataAvailable) {
                // The initial alignment runs once, when the track first reaches
                // initialAngleGpsDistance; gpsAligned becomes true even without GPS fixes, leaving
                // m as identity.
                if(this.gpsInitialAngle && !this.gpsAligned &&
                        this.totalDistance >= this.initialAngleGpsDistance) {
                    this.gpsAligned = true;
                    if(this.gpsCountA != 0) {
                        this.gpsDirX = this.posEst[0] / Math.hypot(this.posEst[0], this.posEst[1]);
                        this.gpsDirY = this.posEst[1] / Math.hypot(this.posEst[0], this.posEst[1]);
                        this.imuDirX = -this.rawPosY / Math.hypot(this.rawPosX, this.rawPosY);
                        this.imuDirY = this.rawPosX / Math.hypot(this.rawPosX, this.rawPosY);
                        // Solves the rotation mapping the IMU direction onto the GPS direction
                        // from the origin: IMU (1, 0) and GPS (0.8, 0.6) give s = -0.6 and c =
                        // 0.8, which maps (1, 0) to (0.8, 0.6).
                        this.m01 = -(this.gpsDirY - this.imuDirY * this.gpsDirX / this.imuDirX) /
                                (this.imuDirX + this.imuDirY * this.imuDirY / this.imuDirX);
                        this.m10 = -this.m01;
                        this.m00 = (this.gpsDirX - this.imuDirY * this.m01) / this.imuDirX;
                        this.m11 = this.m00;
                    }
                }

                // A pending correction is tested once and then cleared, whether or not it is
                // accepted.
                if(this.gpsPermanentAngle && !this.angleTestDone) {
                    this.angleTestDone = true;
                    // Accepted if its angle is at least minimumHeadingThreshold minus gpsLen, so
                    // 0.3, about 17.5 degrees, passes against 18 - 2, or if the mean angle is too
                    // large; a sine outside [-1, 1] gives NaN and fails the first test.
                    if(this.gpsCountA != 0 &&
                            (Math.abs(Math.toDegrees(Math.asin(this.slopeCorr))) >=
                                    this.minimumHeadingThreshold - this.gpsLen ||
                                    this.meanAngle > this.maximumAverageAngles)) {
                        this.corr01 = this.slopeCorr;
                        this.corr10 = -this.corr01;
                        this.corr00 = (this.gpsDirX - this.imuDirY * this.corr01) / this.imuDirX;
                        this.corr11 = this.corr00;
                    }
                }
            }

            if(this.logStep) {
                this.logStep(this.lpmsWindow.get(1)[0], this.validStepCount, this.stepDuration, this.totalDistance,
                        this.posX, this.posY, this.height, this.baroHeight, this.gpsLen, this.posEst[0],
                        this.posEst[1], this.angleGpsA, this.angleGpsB, this.angleDiffGps, this.catchRadius,
                        this.distGpsA, this.distGpsB, this.distDiffGps, this.stdAngle, this.m00, this.corr00,
                        this.meanDiff, this.meanAngle, this.maxCatchForGps * this.stdQuality * this.curvatureQuality,
                        this.prevPosEst[0], this.prevPosEst[1], this.avgHeadingRad, this.maxStat, this.maxStatB,
                        this.meanMaxAccel, this.strapdownYaw, this.sensorYaw);
            }

            if(this.logSettings) {
                double offsetAngle = Math.atan2(this.offsetVec[1], this.offsetVec[0]);
                this.logSettings(this.lpmsWindow.get(1)[0], this.validStepCount, this.stepDuration,
                        this.totalDistance, this.posX, this.posY, this.height, this.baroHeight, this.avgHeadingRad,
                        this.maxStat, this.maxStatB, this.meanMaxAccel, this.strapdownYaw, this.sensorYaw,
                        this.magneticHeading, offsetAngle, this.meanYaw, this.meanYawSlope, this.meanYawDrift,
                        this.magneticYawThreshold, this.magneticYawNoise);
            }
        }

        // The step's displacement is saved for the maxWeg fallback and cleared for the next step.
        for(int axis = 0; axis < 3; ++axis) {
            this.lastOffset[axis] = this.offsetVec[axis];
            this.offsetVec[axis] = 0.0D;
        }

        // Per-step accumulators and peaks are reset for every stance, valid or not.
        this.stepDuration = 0.0D;
        this.stepTotal = 0.0D;
        this.headingSamples = 0;
        this.sumHeadingRad = 0.0D;
        this.maxStat = Double.MIN_VALUE;
        this.maxStatB = Double.MIN_VALUE;
    }

    /**
     * Adds dt while the step is shorter than tStepMax; a swing that reaches it drops the
     * accumulated displacement and restarts timing, so with dt 0.01 about 200 samples pass before
     * the reset.
     */
    private void accumulateStepLength(double dt) {
        if(this.stepDuration < this.tStepMax) {
            this.stepDuration += dt;
        } else {
            for(int axis = 0; axis < 3; ++axis) {
                this.offsetVec[axis] = 0.0D;
            }

            this.stepDuration = 0.0D;
        }

    }

    /**
     * Keeps a stack of recent pressures, rejecting implausible readings, and sets the reference
     * pressure from the first steps; called once per sample before the stance test.
     */
    private void updateBaro() {
        double currentValue;
        double previousValue;
        // Uses column 20 of the window rows unless sensor barometer data is avoided, then the
        // pressures held by the base class.
        if(!this.avoidSensorBarometer) {
            previousValue = this.lpmsWindow.get(0)[20];
            currentValue = this.lpmsWindow.get(1)[20];
        } else {
            previousValue = this.previousPressure;
            currentValue = this.currentPressure;
        }

        // Runs on every sample before the first stance: the reference comes from the previous
        // reading when it is non-zero, fills the stack, and height starts at initialHeight.
        if(this.stepCount == 0) {
            if(previousValue != 0.0D) {
                this.referencePressure = previousValue;
            }

            this.lastPressure = this.referencePressure;

            for(int index = 0; index < this.sizeOfBarometerStack; ++index) {
                this.baroStack[index] = this.lastPressure;
            }

            this.height = this.initialHeight;
        }

        // Readings above 80000 count as valid; a jump of more than 5000 keeps the previous value,
        // so 101300 then 90000 pushes 101300, while 101300 then 101310 pushes 101310.
        if(currentValue > 80000.0D) {
            if(!(Math.abs(currentValue - previousValue) > 5000.0D)) {
                previousValue = currentValue;
            }

            // Sets the reference if none was taken during the first samples.
            if(this.lastPressure == 0.0D) {
                this.referencePressure = previousValue;
            }

            this.lastPressure = previousValue;
            pushValue(this.baroStack, this.sizeOfBarometerStack, previousValue);

            // Leftover entries below 80000 are overwritten with the latest accepted pressure.
            for(int index = 0; index < this.sizeOfBarometerStack; ++index) {
                if(this.baroStack[index] < 80000.0D) {
                    this.baroStack[index] = this.lastPressure;
                }
            }
        } else {
            // An invalid reading repeats the last accepted pressure so the stack keeps moving.
            pushValue(this.baroStack, this.sizeOfBarometerStack, this.lastPressure);
        }

        // During the step whose count is stack size minus one (4 with defaults) the reference
        // becomes the stack mean on every sample, fixing the zero height from the first steps.
        if(this.stepCount == this.sizeOfBarometerStack - 1) {
            this.referencePressure = averageValues(this.baroStack, this.sizeOfBarometerStack);
        }

    }

    /**
     * Updates posEst from GPS: from columns 18 and 19 of the window rows when neither GPS source
     * flag is set, otherwise from the base class's previous and current fixes, with offsets
     * measured from the first fix.
     */
    private void updateGpsHeading(double dt) {
        double[] previous = this.lpmsWindow.get(0);
        double[] current = this.lpmsWindow.get(1);
        // The window path needs column 17 non-zero in both the previous and current rows.
        if(!this.useExternalGps && !this.useInternalGps && previous[17] != 0.0D && current[17] != 0.0D) {
            // The first processed pair fixes the origin for all later offsets.
            if(this.gpsCountA == 0) {
                this.initX = previous[18];
                this.initY = previous[19];
            }

            GeoPoint start = new GeoPoint(previous[18], previous[19]);
            GeoPoint end = new GeoPoint(current[18], current[19]);
            Vector2D step = start.vectorTo(end);
            GeoPoint origin = new GeoPoint(this.initX, this.initY);
            Vector2D startOffset = origin.vectorTo(start);
            Vector2D endOffset = origin.vectorTo(end);
            ++this.gpsCountA;
            this.gpsDistance += step.length();
            // A step with a zero x or y part, including no movement, leaves posEst unchanged.
            if(step.x != 0.0D && step.y != 0.0D) {
                // Because dt equals the same timestamp difference, the factor is 1 and the
                // estimate is extrapolated one interval ahead: offsets 1 then 2 give 3.
                this.posEst[0] = (endOffset.x - startOffset.x) * (this.lpmsWindow.get(1)[0] - previous[0]) / dt
                        + endOffset.x;
                double deltaY = endOffset.y - startOffset.y;
                this.posEst[1] = (this.lpmsWindow.get(1)[0] - previous[0]) * deltaY / dt + endOffset.y;
            }
        } else if((this.useExternalGps || this.useInternalGps) && this.previousGps != null
                && this.currentGps != null) {
            // The fix-object path keeps its own origin but sets posEst to the previous fix's
            // offset without extrapolation.
            if(this.gpsCountA == 0) {
                this.initX = this.previousGps.latitude;
                this.initY = this.previousGps.longitude;
            }

            GeoPoint start = new GeoPoint(this.previousGps.latitude, this.previousGps.longitude);
            GeoPoint end = new GeoPoint(this.currentGps.latitude, this.currentGps.longitude);
            Vector2D step = start.vectorTo(end);
            GeoPoint origin = new GeoPoint(this.initX, this.initY);
            Vector2D startOffset = origin.vectorTo(start);
            origin.vectorTo(end);
            ++this.gpsCountA;
            this.gpsDistance += step.length();
            if(step.x != 0.0D && step.y != 0.0D) {
                this.posEst[0] = startOffset.x;
                this.posEst[1] = startOffset.y;
            }
        }

    }

    /**
     * Stores a gyro update to be appended once to the next logState line.
     */
    public void setGyroUpdate(double time, double x, double y, double z) {
        this.gyroUpdateTime = time;
        this.gyroUpdateX = x;
        this.gyroUpdateY = y;
        this.gyroUpdateZ = z;
    }

    /**
     * Runs one predict and update cycle of the GPS Kalman filter, using the GPS position and IMU
     * velocity as measurements each enabled by its flag, and returns the first two state entries
     * as the fused position.
     */
    private double[] filterGpsPosition(double dt, boolean useGps, double gpsX, double gpsY, boolean useImu, double imuX,
                                double imuY, double speed, double heading) {
        double[] fused = new double[2];
        this.beltavioFilter.predict(dt, this.systemMS2, this.systemMS2);
        this.beltavioFilter.setMeasurement(gpsX, gpsY, speed, heading);
        this.beltavioFilter.update(gpsX, useGps, gpsY, useGps, imuX, useImu, imuY, useImu);
        fused[0] = this.beltavioFilter.getState().get(0, 0);
        fused[1] = this.beltavioFilter.getState().get(1, 0);
        return fused;
    }

    /**
     * Shifts the first max entries one place right, drops the oldest and puts the new value at
     * index 0, so [a, b, c] with d becomes [d, a, b].
     */
    private static void pushValue(double[] vec, int max, double val) {
        for(int index = max - 1; index >= 1; --index) {
            vec[index] = vec[index - 1];
        }

        vec[0] = val;
    }

    /**
     * Same newest-first shift as pushValue for the four columns of each row.
     */
    private static void pushRows(double[][] rows, int count, double[] row) {
        for(int column = 0; column < 4; ++column) {
            for(int index = count - 1; index >= 1; --index) {
                rows[index][column] = rows[index - 1][column];
            }

            rows[0][column] = row[column];
        }

    }

    /**
     * Shifts the other way: rows move toward index 0, the oldest row at index 0 is dropped and the
     * new row goes to index count - 1.
     */
    private static void pushRowsN(double[][] rows, int count, int columns, double[] row) {
        for(int column = 0; column < columns; ++column) {
            for(int index = 1; index < count; ++index) {
                rows[index - 1][column] = rows[index][column];
            }

            rows[count - 1][column] = row[column];
        }

    }

    /**
     * Sample standard deviation with count - 1 in the divisor, so count must be at least 2; 1, 2
     * and 3 give 1.
     */
    protected static double stdDev(double[] values, int count) {
        double mean = averageValues(values, count);
        double sum = 0.0D;

        for(int index = 0; index < count; ++index) {
            sum += Math.pow(values[index] - mean, 2.0D);
        }

        return Math.sqrt(sum / (count - 1));
    }

    /**
     * Plain mean of the first count entries; count must be positive.
     */
    protected static double averageValues(double[] values, int count) {
        double sum = 0.0D;

        for(int index = 0; index < count; ++index) {
            sum += values[index];
        }

        return sum / count;
    }

    /**
     * Writes a tab-separated line tagged Step with positions, GPS comparison values, correction
     * angles and peaks, x first as -posY to match emitted positions.
     */
    public void logStep(double time, int step, double stepDuration, double totalDistance, double posX, double posY,
                        double height, double baroHeight, double gpsOffset, double gpsX, double gpsY,
                        double imuAngle, double gpsAngle, double angleDifference, double catchRadius,
                        double imuDistance, double gpsStepDistance, double distanceDifference,
                        double angleStdDev, double rotation00, double correction00, double meanCurvature,
                        double meanAngle, double catchLimit, double prevGpsX, double prevGpsY,
                        double avgHeading, double maxAccel, double maxAccelDelta, double meanMaxAccel,
                        double strapdownYaw, double sensorYaw) {
        StringBuilder line = new StringBuilder();
        line.append("Step").append("\t");
        line.append(time).append("\t");
        line.append(step).append("\t");
        line.append(stepDuration).append("\t");
        line.append(totalDistance).append("\t");
        line.append(-posY).append("\t");
        line.append(posX).append("\t");
        line.append(height).append("\t");
        line.append(baroHeight).append("\t");
        line.append(gpsOffset).append("\t");
        line.append(prevGpsX).append("\t");
        line.append(prevGpsY).append("\t");
        line.append(gpsX).append("\t");
        line.append(gpsY).append("\t");
        line.append(Math.toDegrees(imuAngle)).append("\t");
        line.append(Math.toDegrees(gpsAngle)).append("\t");
        line.append(angleDifference).append("\t");
        line.append(catchRadius).append("\t");
        line.append(imuDistance).append("\t");
        line.append(gpsStepDistance).append("\t");
        line.append(distanceDifference).append("\t");
        line.append(angleStdDev).append("\t");
        // The cosine terms of the rotations are turned back into angles in degrees for the log.
        line.append(Math.toDegrees(Math.acos(rotation00))).append("\t");
        line.append(Math.toDegrees(Math.acos(correction00))).append("\t");
        line.append(meanCurvature).append("\t");
        line.append(meanAngle).append("\t");
        line.append(catchLimit).append("\t");
        line.append(Math.toDegrees(avgHeading)).append("\t");
        line.append(maxAccel).append("\t");
        line.append(maxAccelDelta).append("\t");
        line.append(meanMaxAccel).append("\t");
        // The strapdown yaw is negated to match the sign of the sensor yaw next to it.
        line.append(-Math.toDegrees(strapdownYaw)).append("\t");
        line.append(Math.toDegrees(sensorYaw));

        this.logLine(line.toString());
    }

    /**
     * Writes a tab-separated line tagged Settings with per-step results followed by the current
     * strapdown and yaw settings.
     */
    private void logSettings(double time, int step, double stepDuration, double totalDistance, double posX,
                             double posY, double height, double baroHeight, double avgHeading, double maxAccel,
                             double maxAccelDelta, double meanMaxAccel, double strapdownYaw, double sensorYaw,
                             double magneticHeading, double offsetAngle, double meanYaw, double meanYawSlope,
                             double meanYawDrift, double yawThreshold, double yawNoise) {
        StringBuilder line = new StringBuilder();
        line.append("Settings").append("\t");
        line.append(time).append("\t");
        line.append(step).append("\t");
        line.append(stepDuration).append("\t");
        line.append(totalDistance).append("\t");
        line.append(-posY).append("\t");
        line.append(posX).append("\t");
        line.append(height).append("\t");
        line.append(baroHeight).append("\t");
        line.append(Math.toDegrees(avgHeading)).append("\t");
        line.append(maxAccel).append("\t");
        line.append(maxAccelDelta).append("\t");
        line.append(meanMaxAccel).append("\t");
        line.append(-Math.toDegrees(strapdownYaw)).append("\t");
        line.append(Math.toDegrees(sensorYaw)).append("\t");
        line.append(Math.toDegrees(magneticHeading)).append("\t");
        line.append(Math.toDegrees(offsetAngle)).append("\t");
        line.append(meanYaw).append("\t");
        line.append(meanYawSlope).append("\t");
        line.append(meanYawDrift).append("\t");
        line.append(this.automaticParameterSetting).append("\t");
        line.append(this.useStrapdownKalmanFilter).append("\t");
        line.append(this.mergePositionsWithImu).append("\t");
        line.append(this.useSensorInternalAlignment).append("\t");
        line.append(this.sensorAlignmentAngleThreshold).append("\t");
        line.append(this.averageAngleDifferenceSlope).append("\t");
        line.append(this.upperMagneticYawUpdateThresholdDeg).append("\t");
        line.append(this.lowerMagneticYawUpdateThresholdDeg).append("\t");
        line.append(this.tryGyroRecalibrations).append("\t");
        line.append(this.forceRecalculatedGyroBias).append("\t");
        line.append(this.timeIntervalForAngleTest).append("\t");
        line.append(yawThreshold).append("\t");
        line.append(yawNoise);

        this.logLine(line.toString());
    }

    /**
     * Writes one tab-separated line per sample with its raw values, stance test results, limits,
     * velocities and yaw values, plus any pending gyro update.
     */
    public void logState(int step, double[] sample, double velocityNorm, double accelNorm, double speedFactor,
                         double minVelocity, double minAccel, double stepDuration, double stepTotal,
                         double maxVelocity, double[] offset, double rawX, double rawY, double rawZ,
                         double velocityLimit, double accelLimit, boolean initialized, double stepMarker,
                         boolean accelMinimum, boolean velocityStable, boolean velocityLow, boolean accelFalling,
                         boolean velocityMinimum, boolean accelLow, boolean verticalAccLow, boolean gyroLow,
                         double gyroNorm, double[] windowVelocity, double[] prevWindowVelocity,
                         double magneticHeading, double sensorYaw, double strapdownYaw, double yawDifference,
                         double yawDrift, double yawThreshold) {
        String gyroText = "";
        // A pending update is printed once and its axes cleared, so it appears on one line only.
        if(this.gyroUpdateX != null) {
            System.out.println("gyroupdate");
            gyroText = "\t" + this.gyroUpdateX + "\t" + this.gyroUpdateY +
                    "\t" + this.gyroUpdateZ;
            this.gyroUpdateX = null;
            this.gyroUpdateY = null;
            this.gyroUpdateZ = null;
        }

        this.logLine(step + "\t" + sample[0] + "\t" + sample[1] + "\t" + sample[2] + "\t" +
                sample[3] + "\t" + sample[4] + "\t" + sample[5] + "\t" +
                sample[6] + "\t" + sample[7] + "\t" + sample[8] + "\t" +
                sample[9] + "\t" + velocityNorm + "\t" + accelNorm + "\t" +
                gyroNorm + "\t" + speedFactor + "\t" + minVelocity + "\t" +
                minAccel + "\t" + stepDuration + "\t" + stepTotal + "\t" +
                maxVelocity + "\t" + offset[0] + "\t" + offset[1] +
                "\t" + offset[2] + "\t" + rawX + "\t" + rawY +
                "\t" + rawZ + "\t" + velocityLimit + "\t" + accelLimit +
                "\t" + initialized + "\t" + stepMarker + "\t" + accelMinimum +
                "\t" + velocityStable + "\t" + velocityLow + "\t" + accelFalling + "\t" +
                velocityMinimum + "\t" + accelLow + "\t" + verticalAccLow + "\t" +
                gyroLow + "\t" + windowVelocity[0] + "\t" + windowVelocity[1] + "\t" +
                windowVelocity[2] + "\t" + prevWindowVelocity[0] + "\t" + prevWindowVelocity[1] + "\t" +
                prevWindowVelocity[2] + "\t" + Math.toDegrees(magneticHeading) + "\t" +
                -Math.toDegrees(strapdownYaw) + "\t" + Math.toDegrees(sensorYaw) + "\t" +
                yawDifference + "\t" + yawDrift + "\t" + yawThreshold + gyroText);
    }

    /**
     * Writes the tuning values in five labelled blocks, once per instance unless logParameters is
     * set again.
     */
    private void logParameters(double vPrecision, double amPrecision, double tStepMin, double tStepMax,
                               double minWeg, double minInt, int nullValueCount, int lookAhead,
                               double speedFactorA, double speedFactorB, double speedFactorC, boolean ifStairs,
                               double stepHeight, double stufenBreite, double tPrecision, boolean gpsOnly,
                               boolean gpsData, boolean initGpsAngle, boolean gpsCatch, boolean gpsRestart,
                               double initAngleDist, double catchRadius, double maxCatchRadius, double catchAngle,
                               double standDev, double minHeading, double stepDiff, double curvature,
                               int angleCount, double maxHeadingDiff, double minAvgAngle, double maxAvgAngle,
                               double qualityFunction, boolean baroOnly, boolean baroFusion, int baroStackSize,
                               int baroStepStackSize, double initialHeight, boolean bimInteraction,
                               boolean angleEstimation, double startDistance, boolean useStrapdown,
                               boolean useAlignment, boolean mergePositions, boolean tryRecalibrations,
                               boolean forceGyroBias, boolean dynamicYawThreshold, double alignmentThreshold,
                               double magneticNoise, double startYawThreshold, double upperYawThreshold,
                               double lowerYawThreshold) {
        this.logLine("Initial General Parameters" +
                "\n" + "BIM_INTERACTION" + "\t" + bimInteraction + "\t" + "ANGLE_ESTIMATION" + "\t" +
                angleEstimation + "\t" + "START_DISTANCE" + "\t" + startDistance);
        this.logLine("Integration3Foot Parameters" +
                "\n" + "V_PRECISION" + "\t" + vPrecision + "\t" + "AM_PRECISION" + "\t" +
                amPrecision + "\t" + "T_STEP_MIN" + "\t" + tStepMin + "\t" + "T_STEP_MAX" +
                "\t" + tStepMax + "\t" + "MIN_WEG" + "\t" + minWeg + "\t" + "MIN_INT" +
                "\t" + minInt + "\n" + "ANZ_NULLWERTE" + "\t" + nullValueCount + "\t" +
                "LOOK_AHEAD" + "\t" + lookAhead + "\t" + "SPEED_FACTOR_A" + "\t" + speedFactorA +
                "\t" + "SPEED_FACTOR_B" + "\t" + speedFactorB + "\t" + "SPEED_FACTOR_C" + "\t" +
                speedFactorC + "\t" + "IF_TREPPE" + "\t" + ifStairs + "\n" + "STUFEN_HOEHE" + "\t" +
                stepHeight + "\t" + "STUFEN_BREITE" + "\t" + stufenBreite + "\t" + "T_PRECISION" + "\t" +
                tPrecision);
        this.logLine("GPS Fusion Parameters" +
                "\n" + "GPS_ONLY" + "\t" + gpsOnly + "\t" + "GPS_DATA" + "\t" +
                gpsData + "\t" + "INIT_GPS_ANGLE" + "\t" + initGpsAngle + "\t" + "GPS_CATCH" + "\t" +
                gpsCatch + "\t" + "GPS_RESTART" + "\t" + gpsRestart + "\t" + "INIT_ANGLE_DIST" +
                "\t" + initAngleDist + "\n" + "GPS_CATCH_RADIUS" + "\t" + catchRadius + "\t" + "MAX_CATCH_RADIUS" +
                "\t" + maxCatchRadius + "\t" + "GPS_CATCH_ANGLE" + "\t" + catchAngle + "\t" + "GPS_STAND_DEV" +
                "\t" + standDev + "\t" + "GPS_MIN_HEADING" + "\t" + minHeading + "\t" + "GPS_STEP_DIFF" +
                "\t" + stepDiff + "\n" + "GPS_CURV" + "\t" + curvature + "\t" + "GPS_ANGLES" + "\t" +
                angleCount + "\t" + "GPS_MAX_HEAD_DIF" + "\t" + maxHeadingDiff + "\t" + "GPS_MIN_AV_ANGLE" + "\t" +
                minAvgAngle + "\t" + "GPS_MIN_AV_ANGLE" + "\t" + maxAvgAngle + "\t" + "GPS_QUAL_FUNCT" + "\t" +
                qualityFunction);
        this.logLine("Barometer Fusion Parameters" +
                "\n" + "BARO_ONLY" + "\t" + baroOnly + "\t" + "BARO_DATA_FUSION" + "\t" +
                baroFusion + "\t" + "BSTACK" + "\t" + baroStackSize + "\t" + "BSTEPSTACK" + "\t" +
                baroStepStackSize + "\t" + "INITIAL_HEIGHT" + "\t" + initialHeight);
        this.logLine("Kalman Filter Strap Down Parameters" +
                "\n" + "USE_STRAPDOWN_KALMAN_FILTER" + "\t" + useStrapdown + "\t" + "USE_XSENS_ALLIGNMENT" +
                "\t" + useAlignment + "\t" + "MERGE_POSITIONS_WITH_IMU" + "\t" + mergePositions + "\t" +
                "TRY_GYRO_RECALIBRATIONS" + "\t" + tryRecalibrations + "\t" + "FORCE_RECALCULATED_GYRO_BIAS" + "\t" +
                forceGyroBias + "\t" + "DYNAMIC_MAGNETIC_YAW_THRESHOLD" + "\t" + dynamicYawThreshold +
                "\n" + "SENSOR_ALIGNEMENT_THRESHOLD" + "\t" + alignmentThreshold + "\t" +
                "INITIAL_MAGNETIC_NOISE_CONTROL" + "\t" + magneticNoise + "\t" +
                "START_MAGNETIC_YAW_UPDATE_THRESHOLD" + "\t" + startYawThreshold + "\t" +
                "UPPER_YAW_UPDATE_THRESHOLD_DEG" + "\t" + upperYawThreshold + "\t" + "LOWER_YAW_UPDATE_THRESHOLD_DEG" +
                "\t" + lowerYawThreshold);
    }
}
