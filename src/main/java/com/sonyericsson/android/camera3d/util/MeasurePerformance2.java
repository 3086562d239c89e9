package com.sonyericsson.android.camera3d.util;

import android.os.Environment;

import com.sonyericsson.android.camera3d.CameraConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * This class is measuring performance.
 */
public class MeasurePerformance2 {
    private static final String TAG = "MeasurePerformance2";
    //Measure type
    /** Indicates start of measurement. */
    public static final int MEASURE_START = 1;
    /** Indicates end of measurement. */
    public static final int MEASURE_END = 2;
    private static final String FILE = "camera_perform.csv";
    private static final int MAX_PERFORMANCE_TYPE = 5;
    private static PerformnaceData[] mPerformanceData;

    private static boolean sTimerFlag = false;
    private static boolean sMemoryFlag = false;
    private static ArrayList<MeasureTime> mTimeList = new ArrayList<MeasureTime>();
    private static ArrayList<MeasureResource> mResourceList =
            new ArrayList<MeasureResource>();
    /**
     * Static fields initialize in textual order, so the lists above already exist when this
     * constructor's init() clears them. Declaring this field before them would hand init() null
     * lists.
     */
    private static MeasurePerformance2 sInstance = new MeasurePerformance2();

    /**
     * Constructor.
     * Initialized with an empty.
     * Get start time.
     * @category LIFE_CYCLE
     */
    protected MeasurePerformance2() {
        init();

        // Base for the RelativeTime column in the dump. init() does not reset it, so relative
        // times count from class load across every output.
        originalTime = System.currentTimeMillis();
    }

    /**
     * Initialized.
     */
    private void init() {
        mTimeList.clear();
        mResourceList.clear();
        resetMeasuredResults();
    }

    /**
     * Reset with the current measurement result.
     */
    public static void resetMeasuredResults() {
        // Each call replaces the whole array, so a PerformnaceData reference held across a reset
        // keeps updating a detached object.
        mPerformanceData = new PerformnaceData[MAX_PERFORMANCE_TYPE];
        for (int i = 0; i < mPerformanceData.length; i++) {
            mPerformanceData[i] = new PerformnaceData();
        }
    }

    /**
     * Set the time measuring function.
     * @param flag True:Enable / False:Disable
     * @category SET/GET
     */
    public static final void setTimerFlag(final boolean flag) {
        sTimerFlag = flag;
    }

    /**
     * Set the memory measuring function.
     * @param flag True:Enable / False:Disable
     * @category SET/GET
     */
    public static final void setMemoryFlag(boolean flag) {
        sMemoryFlag = flag;
    }

    /**
     * Record a time measurement point.
     * @param id ID for identification of data
     * @param kind Differentiation between measuring start or end
     * @param comment Additional information to the measurement
     * @category SET/GET
     */
    public static final void measureTime(CameraConfig.PerformanceIds id,
            int kind, final String comment) {
        // With the flag off, the call records nothing. The flag is read at record time, so
        // enabling it later does not recover earlier points.
        if (sTimerFlag) {
            long sysTime = System.currentTimeMillis();

            MeasureTime time = new MeasureTime();
            time.mId = id;
            time.mAdditionalInfo = comment;
            time.mTime = sysTime;
            time.mKind = kind;
            mTimeList.add(time);
        }
    }

    /**
     * Record a time measurement point.
     * @param id ID for identification of data
     * @param isStart Differentiation between measuring start or end
     * @param comment Additional information to the measurement
     * @category SET/GET
     */
    public static final void measureTime(final CameraConfig.PerformanceIds id,
            boolean isStart, final String comment) {
        int measureType = isStart ? MEASURE_START : MEASURE_END;
        measureTime(id, measureType, comment);
    }

    /**
     * Record a time measurement point.
     * @param id ID for identification of data
     * @param isStart Differentiation between measuring start or end
     * @category SET/GET
     */
    public static final void measureTime(final CameraConfig.PerformanceIds id,
            boolean isStart) {
        int measureType = isStart ? MEASURE_START : MEASURE_END;
        measureTime(id, measureType, "");
    }

    /**
     * Record a memory measurement.
     * @param id ID for identification of data
     * @category SET/GET
     */
    public static final void measureResource(final int id) {
        if (sMemoryFlag) {
            // The id is stored as text in mTag, so this row's tag column prints the id.
            MeasureResource resource = new MeasureResource();
            resource.mTag = Integer.toString(id);

            Runtime runtime = Runtime.getRuntime();
            long totalMem = runtime.totalMemory();
            long freeMem = runtime.freeMemory();
            resource.mTotalMemory = totalMem;
            resource.mFreeMemory = freeMem;
            mResourceList.add(resource);
        }
    }

    /**
     * Record a memory measurement.
     * @param tag Tag for identification of data
     * @category SET/GET
     */
    public static final void measureResource(final String tag) {
        if (sMemoryFlag) {
            MeasureResource resource = new MeasureResource();

            Runtime runtime = Runtime.getRuntime();
            long totalMem = runtime.totalMemory();
            long freeMem = runtime.freeMemory();
            resource.mTag = tag;
            resource.mTotalMemory = totalMem;
            resource.mFreeMemory = freeMem;
            mResourceList.add(resource);
        }
    }

    /**
     * All measurements are completed.
     * Output the result to a file.
     * @category SET/GET
     */
    public static final void outResult() {

        // With both flags off, nothing is written and the lists are not cleared.
        if (sTimerFlag || sMemoryFlag) {

            String result = "";

            if (sTimerFlag) {
                result += sInstance.setResultTime();
            }
            if (sMemoryFlag) {
                result += sInstance.setResultResource();
            }
            sInstance.writeFile(result);

            // Runs even when writeFile failed, so that run's records and the per-type statistics
            // are discarded either way.
            sInstance.init();
        }
    }

    /**
     * Organize the time results.
     * @return Result of time measuring
     * @category SET/GET
     */
    private String setResultTime() {

        // One slot per PerformanceIds constant, indexed by ordinal, holding the latest unmatched
        // START.
        MeasureTime[] start = new MeasureTime[CameraConfig.PerformanceIds.values().length];
        StringBuffer buffer = new StringBuffer();

        // Create result
        buffer.append("---Measure Time Start---\n");
        buffer.append("ID,Time[ms],Comment\n");

        for (Iterator<MeasureTime> it = mTimeList.iterator(); it.hasNext();) {
            MeasureTime data = it.next();
            // A second START for the same id overwrites the earlier one. Only the latest START
            // pairs with the next END.
            if (data.mKind == MEASURE_START) {
                start[data.mId.ordinal()] = data;
            } else {
                // An END with no pending START is left out of the summary but still appears in the
                // dump. Clearing the slot makes a repeated END skip too. Example: START at 1000
                // and END at 1250 give a row of 250.
                if (start[data.mId.ordinal()] != null) {
                    buffer.append(data.mId.name());
                    buffer.append(", ");
                    buffer.append(Long.toString(data.mTime - start[data.mId.ordinal()].mTime));
                    buffer.append(", ");
                    buffer.append(data.mAdditionalInfo);
                    // The END comment is written first, followed directly by the START comment
                    // with no separator.
                    buffer.append(start[data.mId.ordinal()].mAdditionalInfo);
                    buffer.append("\n");
                    start[data.mId.ordinal()] = null;
                }
            }
        }

        buffer.append("---Measure Time End---\n\n");

        buffer.append("---Measure Time Dump Start---\n");
        buffer.append("ID,Type(1:Start/2:End),SytemTime,RelativeTime,Comment\n");
        for (Iterator<MeasureTime> it = mTimeList.iterator(); it.hasNext();) {
            MeasureTime data = it.next();
            buffer.append(data.mId.name());
            buffer.append(", ");
            buffer.append(Integer.toString(data.mKind));
            buffer.append(", ");
            buffer.append(Long.toString(data.mTime));
            buffer.append(", ");
            buffer.append(Long.toString(data.mTime - originalTime));
            buffer.append(", ");
            buffer.append(data.mAdditionalInfo);
            buffer.append("\n");
        }

        buffer.append("---Measure Time Dump End---\n");
        return buffer.toString();
    }

    /**
     * Organize the resource results.
     * @return Result of resource measuring
     * @category SET/GET
     */
    private String setResultResource() {

        StringBuffer buffer = new StringBuffer();

        // Create result
        buffer.append("---Measure Resource Start---\n");
        buffer.append("ID,Total,Used,free\n");

        for (Iterator<MeasureResource> it = mResourceList.iterator(); it.hasNext();) {
            MeasureResource data = it.next();
            String tag = data.mTag;
            long totalMem = data.mTotalMemory;
            long freeMem = data.mFreeMemory;
            // Heap figures from Runtime. Example: total 8000000 and free 3000000 give used
            // 5000000.
            long usedMem = totalMem - freeMem;
            buffer.append(tag + "," + totalMem + "," + usedMem + "," + freeMem + "\n");
        }
        buffer.append("---Measure Resource End---\n");

        return buffer.toString();
    }

    /**
     * Write time and resource result.
     * @param result string value
     * @category SET/GET
     */
    private void writeFile(String result) {
        File file = new File(android.os.Environment.getExternalStorageDirectory()
                + "/" + FILE);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                CameraLogger.e(TAG, "Create output file failed");
                // Returning here still lets outResult clear the collected data.
                return;
            }
        }

        OutputStreamWriter out = null;
        try {
            // FileOutputStream without append truncates, so each output replaces the previous
            // file's contents.
            out = new OutputStreamWriter(new FileOutputStream(
                    android.os.Environment.getExternalStorageDirectory()
                            + "/" + FILE));
            out.write(result);
        } catch (FileNotFoundException e) {
            CameraLogger.e(TAG, "[MeasurePerformance::writeFile]:Error = " + e);
        } catch (IOException e) {
            CameraLogger.e(TAG, "[MeasurePerformance::writeFile]:Error = " + e);
        } finally {
            if (out != null) {
                try {
                    // Flushing before closing pushes buffered text to the file. Failures here are
                    // only logged.
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    CameraLogger.e(TAG, "[MeasurePerformance::writeFile]:Error = " + e);
                }
            }
        }
    }

    /**
     * Time of measurement.
     */
    private static class MeasureTime {
        /** Id for identification of data */
        public CameraConfig.PerformanceIds mId;
        /** Time */
        public long mTime;
        /** Type of data */
        public int mKind;
        /** Additional information to the measurement */
        public String mAdditionalInfo;
    }

    /**
     * Resource of measurement.
     */
    private static class MeasureResource {
        /** Id for identification of data */
        public String mTag;
        /** Total memory */
        public long mTotalMemory;
        /** Free memory */
        public long mFreeMemory;
    }

    private static class PerformnaceData {
        public double mSumOfDifference = 0;
        public double mSumOfSquareDifference = 0;
        public int mMeasuredCount = 0;
        public long mPreviousMeasuredTime = 0;
        public long mMax = 0;
        public long mMin = Long.MAX_VALUE;
    }

    private long originalTime;

    /**
     * Set the start time.
     * @param type Type of measurement time
     * @category SET/GET
     */
    public static void measureStartFrom(int type) {
        long current = System.currentTimeMillis();

        // type must be in 0..MAX_PERFORMANCE_TYPE-1 (0..4), otherwise the array access throws.
        PerformnaceData target = mPerformanceData[type];
        target.mPreviousMeasuredTime = current;
    }

    /**
     * Set the end time.
     * @param type Type of measurement time
     * @category SET/GET
     */
    public static void measureEndTo(int type) {
        long current = System.currentTimeMillis();

        PerformnaceData target = mPerformanceData[type];
        // A zero start time means no start since the last reset, so this END adds no sample.
        if (target.mPreviousMeasuredTime != 0) {
            long diff = current - target.mPreviousMeasuredTime;
            target.mSumOfDifference += diff;
            target.mSumOfSquareDifference += Math.pow(diff, 2);
            target.mMeasuredCount++;
            // The comparisons include equality, so equal values also update. mMin starts at
            // Long.MAX_VALUE so the first sample always replaces it.
            if (target.mMax <= diff) {
                target.mMax = diff;
            }
            if (target.mMin >= diff) {
                target.mMin = diff;
            }
        }
    }

    /**
     * Set the time from the beginning to the end.
     * @param type Type of measurement time
     * @category SET/GET
     */
    public static void measure(int type) {
        // End before start makes consecutive calls measure the gap between calls. Calls at 100,
        // 133 and 166 ms give two 33 ms samples, and the first call only starts. Reversing the
        // order would make every sample zero.
        measureEndTo(type);
        measureStartFrom(type);
    }

    /**
     * Get the average.
     * @param type Type of measurement time
     * @return Average
     */
    public static double getAverage(int type) {
        PerformnaceData target = mPerformanceData[type];
        // With no samples this is 0.0/0, which gives NaN.
        return target.mSumOfDifference / target.mMeasuredCount;
    }

    /**
     * Get the distribution.
     * @param type Type of measurement time
     * @return Distribution
     */
    public static double getSampleVariance(int type) {
        PerformnaceData target = mPerformanceData[type];
        return target.mSumOfSquareDifference / target.mMeasuredCount
                - Math.pow(getAverage(type), 2);
    }

    /**
     * Get the max.
     * @param type Type of measurement time
     * @return Max
     */
    public static double getMax(int type) {
        PerformnaceData target = mPerformanceData[type];
        return target.mMax;
    }

    /**
     * Get the min.
     * @param type Type of measurement time
     * @return Min
     */
    public static double getMin(int type) {
        PerformnaceData target = mPerformanceData[type];
        return target.mMin;
    }

    /**
     * Create string from the average and fps.
     * @param type Type of measurement time
     * @param format The format of printf
     * @return String
     */
    public static String getResult(int type, String format) {
        // Converts millisecond figures to per-second rates, e.g. an average of 40 ms gives 25.
        // format must take four floating arguments in this order. 1000/getMax is the lowest rate.
        // With no samples, max is 0 and gives Infinity.
        String res = String.format(Locale.US,
                format,
                1000 / getAverage(type),
                1000 / getMax(type),
                1000 / getMin(type),
                1000 / getSampleVariance(type));
        return res;
    }
}
