/*
 * Renders a stream of (x, y) readings as an SVG line chart and keeps it updated on disk. Readings
 * enter through addValue or addRawPoint, which gate them by time and require x never to fall
 * behind the last accepted x. They collapse runs of equal y into end points and queue the result
 * in pendingSamples. flush or save moves the queue into sentSamples and writes the points just
 * before the chart file's CUT marker. Everything after the marker is then rewritten: RANGE and
 * AVERAGE comments, scaling animations, grid, frame, axis text and header, so the file stays a
 * complete SVG after every save. State is shared through the object monitor, the two list monitors
 * and ChartStorage.fileLock, which every file access and the bounds reset take.
 */
package app.chart;

import android.content.Context;
import android.text.SpannableStringBuilder;

import app.collect.DoubleArithmetic;
import app.collect.SimpleList;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.collect.XmlUtils;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.meter.MeterHelper;
import app.prefs.Prefs;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;
import app.util.AppUtils;

import com.dorvero.urbanbiker.ActivitySettings;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.ChartStorage;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public abstract class SvgChart {
    /**
     * Samples accepted since the last save; appendPendingSamples empties it in one step under its
     * monitor, and lastIsEnd reads its tail to decide whether a break already ends the segment.
     */
    private final SimpleList<Sample> pendingSamples = new SimpleList<>();
    /**
     * Samples handed to a file write; they stay here until the write succeeds, are removed by
     * removeSentSamples, or are unmarked by clearSentFlags so the next save writes them again.
     */
    private final SimpleList<Sample> sentSamples = new SimpleList<>();
    /**
     * Used both as the slowFilter period in seconds and as the tolerance passed to
     * filter.acceptMax in shouldAccept.
     */
    protected final double smoothing = 0.85;
    protected final DoubleArithmetic filter = new DoubleArithmetic();
    /**
     * Time gate checked first for every reading in accept; it is reset whenever a reading is
     * rejected later in accept or a new segment starts, so the next reading can pass at once.
     */
    protected final ThreadUtils.TimeGate slowFilter = new ThreadUtils.TimeGate(UnitConverter.secondsToNanos(smoothing));
    /**
     * Second, five-second gate that readings must also pass while paused or stopped, which thins
     * the chart during those phases.
     */
    protected final ThreadUtils.TimeGate fastFilter = new ThreadUtils.TimeGate(UnitConverter.secondsToNanos(5));
    protected volatile boolean enabled = false;
    protected volatile boolean paused = false;
    protected volatile boolean stopped = false;
    /**
     * Once a raw step has been recorded, appendPendingSamples lets a sample share the furthest x
     * drawn, because a step writes two points with the same x.
     */
    protected volatile boolean hasRawPoint = false;
    /**
     * Set when a reading repeated the previous y and was held back; the held point (lastX, lastY)
     * is written when y changes, on flush or before a segment break, so a flat stretch still ends
     * at the right x.
     */
    protected volatile boolean zeroPending = false;

    // -8.900295434028806e-308 marks a value that is not set
    private volatile double lastX = 0.0;
    private volatile double lastY = -8.900295434028806e-308;
    /**
     * True until accept has seen one valid reading after construction or reset; while true,
     * shouldAccept takes any x and lastIsEnd reports a segment end.
     */
    private volatile boolean empty = true;
    private volatile double averageFirst = -8.900295434028806e-308;
    private volatile double averageSecond = -8.900295434028806e-308;
    /**
     * Last sample processed by appendPendingSamples, kept across saves so a break right after
     * another break is written only once; it is cleared when a new file is created and on reset.
     */
    private volatile Sample lastSample = null;
    /**
     * Data extent of everything written to the file, either grown point by point or restored from
     * the RANGE comment; it drives every scale, grid and label position.
     */
    private final Bounds bounds = new Bounds();

    /**
     * Compiled lazily on first header read and then reused; the four groups are min x, min y, max
     * x, max y in the order appendMetadataComments writes them.
     */
    private volatile Pattern rangePattern = null;
    private volatile Pattern averagePattern = null;

    protected volatile String type = "";
    protected volatile String subtype = "";
    protected final int xDecimals = 1;
    /**
     * Decimal places for y coordinates in the file; addValue also compares consecutive y values at
     * this precision, so 3.001 and 3.004 count as equal with 2 decimals.
     */
    protected final int yDecimals;

    /**
     * Data units per displayed unit: labels show value / scale, so an xScale of 1000 turns x =
     * 2500 into 2.5. A value of exactly 60 switches x labels to minute-second text.
     */
    protected volatile double xScale = 1.0;
    protected volatile double yScale = 1.0;
    protected volatile String xUnit = "";
    protected volatile String yUnit = "";

    private volatile String copyright = null;
    private volatile String website = null;

    protected final String fileName;
    protected ChartStorage storage;

    /**
     * One chart point, or a segment break when built with the no-argument constructor; sent marks
     * it as processed by the current save.
     */
    public static class Sample {
        volatile double xValue = 0.0;
        volatile double yValue = 0.0;
        volatile boolean sent = false;
        volatile boolean endMarker = false;

        public Sample(double xValue, double yValue) {
            this.xValue = xValue;
            this.yValue = yValue;
        }

        public Sample() {
            this.endMarker = true;
        }

        public boolean isBreak() {
            return this.endMarker;
        }

        /**
         * A break is always valid; a point is valid only when neither coordinate carries the
         * not-set marker.
         */
        public boolean isValid() {
            return this.endMarker || (xValue != -8.900295434028806e-308 && yValue != -8.900295434028806e-308);
        }
    }

    /**
     * Running min/max of the drawn data. The reset state has min 1 above max -1, which isValid
     * treats as no data. The getters replace degenerate or tiny extents so scales never divide by
     * zero.
     */
    private static class Bounds {
        private volatile double minX = 1.0;
        private volatile double maxX = -1.0;
        private volatile double minY = 1.0;
        private volatile double maxY = -1.0;

        // Values that are tiny compared to the extent snap to zero
        private void normalize() {
            // Example: minY 0.3 and maxY 100 give a height of 99.7 and a ratio near 0.003, under
            // 0.005, so minY becomes 0 and the axis starts at zero.
            minX = ignoreSmall(minX, getWidth());
            maxX = ignoreSmall(maxX, getWidth());
            minY = ignoreSmall(minY, getHeight());
            maxY = ignoreSmall(maxY, getHeight());
        }

        /**
         * Returns 0 for a zero value or zero norm, so zero never counts as small and nothing is
         * divided by zero.
         */
        private double ratio(double value, double norm) {
            if (norm != 0.0 && value != 0.0) {
                return Math.abs(value / norm);
            }
            return 0.0;
        }

        private double ignoreSmall(double value, double norm) {
            return ratio(value, norm) < 0.005 ? 0.0 : value;
        }

        /**
         * A width that is not positive, NaN included, becomes 1. Otherwise the width is at least a
         * thousandth of the midpoint: 1000 to 1000.5 gives max(0.5, 1.00025) = 1.00025.
         */
        public synchronized double getWidth() {
            double width = getMaxX() - getMinX();
            if (!(width > 0.0)) {
                return 1.0;
            }
            return Math.max(width, 0.001 * ((getMinX() + getMaxX()) / 2.0));
        }

        /**
         * When min is not below max, for example a single point, the range is treated as one unit
         * wide starting at min.
         */
        public double getMaxX() {
            if (minX < maxX) {
                return maxX;
            }
            return minX + 1.0;
        }

        public double getMaxY() {
            if (minY < maxY) {
                return maxY;
            }
            return minY + 1.0;
        }

        /**
         * Adds one sixteenth of the height above the data, but clamps to 0 if the margin would
         * carry the top across zero; a top of exactly 0 stays 0.
         */
        public double getPaddedMaxY() {
            double maxY = getMaxY();
            if (maxY == 0.0) {
                return maxY;
            }
            double newMaxY = maxY + getMargin();
            return MyUtils.haveOppositeSigns(newMaxY, maxY) ? 0.0 : newMaxY;
        }

        public double getMinX() {
            return minX;
        }

        public double getMinY() {
            return minY;
        }

        /**
         * Example: minY 10, maxY 90 gives height 80 and margin 5, so the padded minimum is 5; with
         * minY 2 it would be -3, which changes sign, so it becomes 0.
         */
        public double getPaddedMinY() {
            double minY = getMinY();
            if (minY == 0.0) {
                return minY;
            }
            double newMinY = minY - getMargin();
            return MyUtils.haveOppositeSigns(newMinY, minY) ? 0.0 : newMinY;
        }

        public synchronized double getHeight() {
            double height = getMaxY() - getMinY();
            if (!(height > 0.0)) {
                return 1.0;
            }
            return Math.max(height, 0.001 * ((getMinY() + getMaxY()) / 2.0));
        }

        public synchronized double getMargin() {
            return 0.0625 * getHeight();
        }

        public synchronized double getSpan() {
            return getPaddedMaxY() - getPaddedMinY();
        }

        /**
         * Tells whether x is outside what can still be drawn. An x below the furthest drawn x is
         * outside; a larger one is inside. An equal x, or NaN, is inside only when sameXAllowed.
         * Nothing is outside while the bounds hold no data.
         */
        public synchronized boolean isOutside(double value, boolean sameXAllowed) {
            return isValid() && (value < maxX || !(value > maxX || sameXAllowed));
        }

        /**
         * Valid only once both axes have min not above max, which extend or set provide.
         */
        public synchronized boolean isValid() {
            return (minX > maxX || minY > maxY) ? false : true;
        }

        /**
         * Restores min 1 above max -1 on both axes, which isValid reads as empty.
         */
        public synchronized void reset() {
            minY = 1.0;
            minX = 1.0;
            maxY = -1.0;
            maxX = -1.0;
        }

        public synchronized void set(double minX, double maxX, double minY, double maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            normalize();
        }

        /**
         * The first point on an empty axis sets both ends to its value; later points only widen
         * the range. Values are snapped with normalize after every call.
         */
        public synchronized void extend(double x, double y) {
            if (minX > maxX) {
                minX = maxX = x;
            } else {
                if (x < minX) {
                    minX = x;
                }
                if (x > maxX) {
                    maxX = x;
                }
            }
            if (minY > maxY) {
                minY = maxY = y;
            } else {
                if (y < minY) {
                    minY = y;
                }
                if (y > maxY) {
                    maxY = y;
                }
            }
            normalize();
        }
    }

    public SvgChart(ChartStorage storage, String fileName, int yDecimals, boolean failOnIoError) {
        this.storage = storage;
        this.fileName = fileName;
        this.yDecimals = yDecimals;
    }

    public SvgChart(ChartStorage storage, String fileName, boolean failOnIoError) {
        this(storage, fileName, 2, failOnIoError);
    }

    /**
     * Restores bounds and averages from the comments written by the previous save, so a chart
     * reopened after restart keeps its scale. Any exception is only logged, leaving the fields as
     * they were.
     */
    private void readHeader(RandomAccessFile file) {
        if (file != null) {
            try {
                if (fileContains(file, "<!-- RANGE ")) {
                    // Reads up to 250 bytes from the current pointer, which the search for the
                    // RANGE comment left in place; the pointer is restored afterwards so callers
                    // can keep searching from there.
                    int maxBytes = 250;
                    long origin = file.getFilePointer();
                    byte[] data = new byte[maxBytes];
                    file.read(data);
                    file.seek(origin);
                    String headerData = new String(data, "UTF-8");
                    if (MyUtils.notEmpty(headerData)) {
                        if (rangePattern == null) {
                            rangePattern = Pattern.compile("<!--\\s+RANGE\\s+(.*?),(.*?)\\s+(.*?),(.*?)\\s*-->.*", Pattern.DOTALL);
                        }
                        Matcher rangeMatcher = rangePattern.matcher(headerData);
                        String[] matches = XmlUtils.groups(rangeMatcher, false);
                        if (matches != null) {
                            // Groups 1 and 2 are min x and min y, groups 3 and 4 are max x and max
                            // y. The bounds are set only if all four parse.
                            Double minX = MyUtils.parseDouble(matches[1]);
                            Double maxX = MyUtils.parseDouble(matches[3]);
                            Double minY = MyUtils.parseDouble(matches[2]);
                            Double maxY = MyUtils.parseDouble(matches[4]);
                            if (minX != null && maxX != null && minY != null && maxY != null) {
                                bounds.set(minX, maxX, minY, maxY);
                            }
                        }
                        if (averagePattern == null) {
                            // A leading lazy wildcard lets the AVERAGE comment appear anywhere in
                            // the 250 bytes after the RANGE comment.
                            averagePattern = Pattern.compile(".*?<!--\\s+AVERAGE\\s+(.*?)\\s*-->.*?", Pattern.DOTALL);
                        }
                        Matcher averageMatcher = averagePattern.matcher(headerData);
                        String[] matches2 = XmlUtils.groups(averageMatcher, false);
                        if (matches2 != null) {
                            Double ave = MyUtils.parseDouble(matches2[1]);
                            if (ave != null && Smoothing.isValid(ave.doubleValue())) {
                                averageFirst = ave.doubleValue();
                            }
                        }
                        // The same matcher is asked a second time and its result fills
                        // averageSecond, matching the up to two AVERAGE comments that
                        // appendMetadataComments writes.
                        matches2 = XmlUtils.groups(averageMatcher, false);
                        if (matches2 != null) {
                            Double ave = MyUtils.parseDouble(matches2[1]);
                            if (ave != null && Smoothing.isValid(ave.doubleValue())) {
                                averageSecond = ave.doubleValue();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    private String withUnit(String title, String unit) {
        return title + " [" + unit + "]";
    }

    /**
     * Drops sent samples from the head of the list and stops at the first unsent one. Because a
     * save marks every sample it processes, a successful save normally empties the list.
     */
    private void removeSentSamples() {
        Iterator<Sample> iterator;
        synchronized(sentSamples) {
            iterator = sentSamples.iterator();
            while (iterator.hasNext()) {
                Sample sample = iterator.next();
                if (sample.sent) {
                    iterator.remove();
                } else {
                    return;
                }
            }
        }
    }

    public static String formatTime(double seconds) {
        return formatDuration(seconds, false);
    }

    /**
     * Delegates to ChartStorage.seekTo with a limit of 20000; later reads and writes in this class
     * go from wherever that search leaves the file pointer.
     */
    private boolean fileContains(RandomAccessFile file, String find) {
        return ChartStorage.seekTo(file, find, 20000);
    }

    /**
     * Splits seconds into whole minutes and the rest. For 125 s, minutes is 2 and the remainder 5,
     * giving "2′" followed by 5 formatted to width 2 and "″". Exactly 60 s gives only "1′", and 0
     * s gives an empty string.
     */
    public static String formatDuration(double seconds, boolean showSeconds) {
        long minutes = (long) (seconds / 60.0);
        double minutesRemainder = seconds % 60.0;
        SpannableStringBuilder timeStr = new SpannableStringBuilder();
        if (minutes > 0) {
            timeStr.append(MyUtils.formatInteger(minutes, 1));
            timeStr.append("′");
        }
        if (minutesRemainder > 0.0) {
            if (showSeconds) {
                timeStr.append(MyUtils.formatDecimal(minutesRemainder, 2));
            } else {
                timeStr.append(MyUtils.formatInteger((long) minutesRemainder, 2));
            }
            timeStr.append("″");
        }
        return timeStr.toString();
    }

    /**
     * Writes one save under fileLock. openFile positions the pointer at the data section; new
     * points, then the closing metadata, then the grid and text are written from there and the
     * file is truncated after them.
     */
    private boolean saveFile() {
        ReentrantLock lock = ChartStorage.fileLock;
        ThreadUtils.lockSafe(lock);
        boolean result = false;
        try {
            RandomAccessFile file = openFile();
            if (file != null) {
                StringBuilder buf = new StringBuilder();
                // Must come first: the points continue the open polyline's points attribute, and
                // this step also grows the bounds that the range and grid below depend on.
                appendPendingSamples(buf);
                appendMetadataComments(buf);
                appendRange(buf);
                buf.append("\n").append("\n</g>\n</svg>\n");
                // Everything from the pointer onward is overwritten, including the old closing
                // quote, CUT marker and grid.
                result = ChartStorage.writeAtPointer(file, buf);
                // Cuts off any bytes from the old, possibly longer tail that the new content did
                // not overwrite.
                ChartStorage.truncateAtPointer(file);
                // On failure the sent flags are cleared instead, so the samples stay in
                // sentSamples and flush writes them again next time.
                if (result) {
                    removeSentSamples();
                } else {
                    clearSentFlags();
                }
                try {
                    // The descriptor is synced and closed separately; an error here is logged but
                    // does not change the returned result.
                    FileUtils.sync(file.getFD());
                    file.close();
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                }
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
        ThreadUtils.unlockIfHeld(lock);
        return result;
    }

    private double getPlotHeight() {
        return 150;
    }

    /**
     * View units per data unit on x: the whole data width maps to 1000 of the 1200-unit viewBox.
     */
    private double getXScale() {
        return getMetersPerUnit() / bounds.getWidth();
    }

    /**
     * View units per data unit on y: the padded span maps to 150 view units.
     */
    private double getYScale() {
        return getPlotHeight() / bounds.getSpan();
    }

    /**
     * The data point drawn at the viewBox origin; the scaling transforms center the plot on it.
     */
    private double getCenterX() {
        return bounds.getMinX() + bounds.getWidth() / 2.0;
    }

    private double getCenterY() {
        return bounds.getPaddedMinY() + bounds.getSpan() / 2.0;
    }

    private double getMetersPerUnit() {
        return 1000.0;
    }

    private boolean isNotEmpty() {
        return !empty;
    }

    /**
     * The first reading is always accepted. After that, an x is accepted only if it is not below
     * lastX, and either a segment has just ended or filter.acceptMax passes it.
     */
    private boolean shouldAccept(double value) {
        if (empty) {
            return true;
        } else if (lastIsEnd() || filter.acceptMax(value, smoothing)) {
            return value >= lastX;
        } else {
            return false;
        }
    }

    /**
     * True when the last queued sample is a break or no reading has been accepted yet. Samples
     * already moved to sentSamples are not seen, so the check only covers the current queue.
     */
    private boolean lastIsEnd() {
        synchronized(pendingSamples) {
            Sample sample = pendingSamples != null && pendingSamples.size() >= 1 ?
                pendingSamples.get(pendingSamples.size() - 1) :
                null;
            return sample != null && sample.endMarker || empty;
        }
    }

    private void appendVerticalGrid(double xPos, double baseline, double topline, StringBuilder buf) {
        appendGridLine(xPos, baseline, xPos, topline, buf);
        buf.append("\n");
    }

    /**
     * Text coordinates are in viewBox units: data positions are mapped through the center and
     * scales, y is flipped, and the label sits 25 units below the given level.
     */
    private void appendXLabel(double xPos, double yPos, String text, StringBuilder buf) {
        if (buf != null) {
            appendText(-(getCenterX() - xPos) * getXScale(), -(yPos - getCenterY()) * getYScale() + 25.0, 15, "labelArg", text, buf);
        }
    }

    /**
     * Same mapping as the axis label but without the offset; the markerArg style hangs the text
     * below the point.
     */
    private void appendXMarker(double xPos, double yPos, String text, StringBuilder buf) {
        if (buf != null) {
            appendText(-(getCenterX() - xPos) * getXScale(), -(yPos - getCenterY()) * getYScale(), 13, "markerArg", text, buf);
        }
    }

    private void appendAverageLine(double x1, double y1, double x2, double y2, StringBuilder buf) {
        appendLine(x1, y1, x2, y2, buf, "<line class=\"average\" stroke-dasharray=\"5,5\"");
    }

    /**
     * Draws a dashed horizontal line at the average level from x = baseline to x = top, in data
     * coordinates.
     */
    private void appendAverageLineAt(double yLevel, double baseline, double top, StringBuilder buf) {
        appendAverageLine(baseline, yLevel, top, yLevel, buf);
        buf.append("\n");
    }

    /**
     * Both resource strings are loaded once and cached in the fields; the date part is taken from
     * the current time on every save.
     */
    private void appendCopyright(StringBuilder buf) {
        if (buf != null) {
            long time = System.currentTimeMillis();
            if (copyright == null) {
                copyright = AppUtils.getCachedString(R.string.svgCopyright);
                copyright += " — ";
            }
            if (website == null) {
                website = AppUtils.getCachedString(R.string.website);
            }
            String text = copyright + AppUtils.formatMediumDate(time);
            buf.append("<a target=\"_blank\" xlink:href=\"").append(website).append("\">\n");
            appendText(0, 165, 11, "about", text, buf);
            buf.append("</a>\n");
        }
    }

    /**
     * Moves the queue into sentSamples, then writes every listed sample the bounds allow. Breaks
     * are written only if the previous sample was not one. Points behind the furthest drawn x are
     * dropped but still marked sent. Returns whether anything was written.
     */
    private boolean appendPendingSamples(StringBuilder buf) {
        boolean needsChange = false;
        if (buf != null) {
            SimpleList<Sample> samplesToSave = new SimpleList<>();
            // The pending monitor is released before the sent monitor is taken, so addSample
            // callers wait only for the copy.
            synchronized(pendingSamples) {
                samplesToSave.addAll(pendingSamples);
                pendingSamples.clear();
            }
            synchronized(sentSamples) {
                sentSamples.addAll(samplesToSave);
                // Iterates all of sentSamples, so samples kept from a failed save are written
                // again before the new ones.
                for (Sample sample : sentSamples) {
                    if (sample != null) {
                        if (sample.isValid()) {
                            if (sample.isBreak()) {
                                if (lastSample == null || !lastSample.isBreak()) {
                                    if (!appendSample(buf, sample)) {
                                        return needsChange;
                                    }
                                    needsChange = true;
                                }
                            } else if (!bounds.isOutside(sample.xValue, lastSample == null || lastSample.isBreak() || hasRawPoint)) {
                                if (!appendSample(buf, sample)) {
                                    return needsChange;
                                }
                                // Bounds grow right after each point, so the next point in the
                                // same loop is checked against the updated furthest x.
                                bounds.extend(sample.xValue, sample.yValue);
                                needsChange = true;
                            }
                        }
                        // Marked even when skipped, so removeSentSamples discards rejected samples
                        // too; lastSample follows every processed sample.
                        sample.sent = true;
                        lastSample = sample;
                    }
                }
            }
        }
        return needsChange;
    }

    /**
     * Appends a complete empty chart at the end of the file: header, style, metadata, an open
     * group, an empty data polyline closed by the CUT marker, and closing tags. The closing tags
     * are only a placeholder, since the first save rewrites everything after the marker.
     */
    private boolean createFile(RandomAccessFile file) {
        if (file != null) {
            boolean result = false;
            StringBuilder buf = new StringBuilder();

            String accentColor = getAccentColor();

            buf.append(("<svg class=\"svg\"\n" +
                             "\txmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n" +
                             "\twidth=\"1200\" height=\"400\" preserveAspectRatio=\"none\"\n" +
                             "\tviewBox=\"-600 -200 1200 400\"\n" +
                             "\t>\n\n<defs><style type=\"text/css\"><![CDATA[\n" +
                             "\t.svg {background-color: white;}\n" +
                             "\t.data {stroke: crimson; stroke-width: 1; stroke-linecap: round; stroke-linejoin: round; vector-effect: non-scaling-stroke; fill:none;}\n" +
                             "\t.average {stroke: crimson; stroke-width: 1; stroke-opacity: 0.75; vector-effect: non-scaling-stroke; fill:none;}\n" +
                             "\t.frame {stroke: crimson; stroke-width: 1; stroke-opacity: 1; vector-effect: non-scaling-stroke;}\n" +
                             "\t.grid {stroke: black; stroke-width: 1; stroke-opacity: 0.05; stroke-dasharray: 2,2; vector-effect: non-scaling-stroke; fill:none;}\n" +
                             "\t.zero {stroke: black; stroke-width: 1; stroke-opacity: 0.2; vector-effect: non-scaling-stroke; fill:none;}\n" +
                             "\t.markerArg {text-anchor: middle; dominant-baseline: text-before-edge; font-family: Helvetica; fill: crimson; vector-effect: non-scaling-stroke;}\n" +
                             "\t.markerVal {text-anchor: end; dominant-baseline: middle; font-family: Helvetica; fill: crimson; vector-effect: non-scaling-stroke;}\n" +
                             "\t.labelArg {text-anchor: middle; dominant-baseline: text-before-edge; font-family: Helvetica; fill: crimson; vector-effect: non-scaling-stroke;}\n" +
                             "\t.labelVal {text-anchor: middle; font-family: Helvetica; fill: crimson; vector-effect: non-scaling-stroke;}\n" +
                             "\t.title {text-anchor: middle; dominant-baseline: hanging; font-family: Helvetica; fill: navy; vector-effect: non-scaling-stroke;}\n" +
                             "\t.subtitle {text-anchor: middle; dominant-baseline: hanging; font-family: Helvetica; fill: darkgray; vector-effect: non-scaling-stroke;}\n" +
                             "\t.about {text-anchor: middle; font-weight: normal; font-family: Helvetica; fill: black; opacity: 0.15; vector-effect: non-scaling-stroke;}\n" +
                             "\t]]></style></defs>\n\n")
                   .replace(": crimson;", ": " + accentColor + ";"));

            appendMetadata(buf);

            buf.append("\n").append("<g>\n\n");
            // The empty points attribute followed by the closing quote and CUT comment forms the
            // exact marker openFile searches for.
            buf.append("<polyline class=\"data\" points=\"\n")
              .append("\" />\n")
              .append("<!-- CUT -->")
              .append("\n")
              .append("</g>\n")
              .append("\n")
              .append("\n</g>\n</svg>\n");

            try {
                // Writes at the end of the file, so for a new file the template is its whole
                // content.
                file.seek(file.length());
                file.write(buf.toString().getBytes("UTF-8"));
                result = true;
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
            return result;
        }
        return false;
    }

    /**
     * Half a view unit is converted back to data units on each axis, so the frame sits just
     * outside the plotted data. The frame is filled with the smallGrid pattern.
     */
    private void appendFrame(StringBuilder buf) {
        if (buf != null) {
            double margin = 0.5;
            double unitMargin = margin / getXScale();
            double yUnitMargin = margin / getYScale();

            buf.append("<rect class=\"frame\" fill=\"url(#smallGrid)\" x=\"");
            buf.append(UnitConverter.doubleToString(bounds.getMinX() - unitMargin));
            buf.append("\" y=\"");
            buf.append(UnitConverter.doubleToString(bounds.getPaddedMinY() - yUnitMargin));
            buf.append("\" width=\"");
            buf.append(UnitConverter.doubleToString(bounds.getWidth() + 2.0 * unitMargin));
            buf.append("\" height=\"");
            buf.append(UnitConverter.doubleToString(bounds.getSpan() + 2.0 * yUnitMargin));
            buf.append("\" />\n");
        }
    }

    private void appendGridLine(double x1, double y1, double x2, double y2, StringBuilder buf) {
        appendLine(x1, y1, x2, y2, buf, "<line class=\"grid\"");
    }

    /**
     * Defines the tile for the frame fill: a rectangle outline of the given width and height in
     * user units, used as a fine grid.
     */
    private void appendPattern(double width, double height, StringBuilder buf) {
        if (buf != null) {
            buf.append("<defs>\n" +
                             "<pattern id=\"smallGrid\" patternUnits=\"userSpaceOnUse\" width=\"")
               .append(UnitConverter.doubleToString(width))
               .append("\" height=\"")
               .append(UnitConverter.doubleToString(height))
               .append("\">\n" +
                             "<polyline class=\"grid\" points=\"")
               .append("0,0 ")
               .append(UnitConverter.doubleToString(width))
               .append(",0 ")
               .append(UnitConverter.doubleToString(width))
               .append(",")
               .append(UnitConverter.doubleToString(height))
               .append(" 0,")
               .append(UnitConverter.doubleToString(height))
               .append(" 0,0")
               .append("\" />\n" +
                             "</pattern>\n" +
                             "</defs>\n");
        }
    }

    /**
     * Draws average lines, a zero line and grid lines in data coordinates, then the fine pattern,
     * frame and axis text. baseline and topline are the x ends; smallBase and smallTop are the
     * padded y ends.
     */
    private void appendGrid(double baseline, double topline, double smallBase, double smallTop, StringBuilder buf) {
        getMetersPerUnit();
        getPlotHeight();
        double targetSpaceX = 11.0;
        double targetSpaceY = 4.0;
        double rangeX = bounds.getWidth() / xScale;
        double rangeY = bounds.getSpan() / yScale;
        // Ranges are in displayed units. The first guess is the power of ten nearest to a
        // twentieth of the x range, aiming at about 11 lines (4 on y). Example: width 12345 with
        // xScale 1000 gives range 12.345, 12.345 / 22 ≈ 0.56, which rounds to an order of 1.
        double bestOrderX = Math.pow(10.0, Math.round(Math.log10(rangeX / (targetSpaceX * 2.0))));
        double bestOrderY = Math.pow(10.0, Math.round(Math.log10(rangeY / (targetSpaceY * 2.0))));
        // Lines the current step would produce relative to the target; in the example 12.345 / 1 /
        // 11 ≈ 1.12.
        double optimalStepX = rangeX / bestOrderX / targetSpaceX;
        double optimalStepY = rangeY / bestOrderY / targetSpaceY;
        double stepValueX = bestOrderX;
        double stepValueY = bestOrderY;

        // Steps are 1, 2, 2.5 or 5 times a power of ten, whichever gives a count closest to the target
        double[] coeffList = new double[] { 2.0, 2.5, 5.0 };
        // Each candidate's ratio is folded to at least 1, so too few and too many lines compare
        // alike. In the example, steps 2, 2.5 and 5 score 1.78, 2.23 and 4.46; none beats 1.12, so
        // the step stays 1 km.
        for (double coeff : coeffList) {
            double nextBestOrderX = bestOrderX * coeff;
            double nextOptimalStepX = rangeX / nextBestOrderX / targetSpaceX;
            if (nextOptimalStepX > 0.0) {
                if (nextOptimalStepX < 1.0) {
                    nextOptimalStepX = 1.0 / nextOptimalStepX;
                }
                if (nextOptimalStepX < optimalStepX) {
                    optimalStepX = nextOptimalStepX;
                    stepValueX = nextBestOrderX;
                }
            }

            double nextBestOrderY = bestOrderY * coeff;
            double nextOptimalStepY = rangeY / nextBestOrderY / targetSpaceY;
            if (nextOptimalStepY > 0.0) {
                if (nextOptimalStepY < 1.0) {
                    nextOptimalStepY = 1.0 / nextOptimalStepY;
                }
                if (nextOptimalStepY < optimalStepY) {
                    optimalStepY = nextOptimalStepY;
                    stepValueY = nextBestOrderY;
                }
            }
        }

        // Steps are converted back to data units, e.g. 1 km becomes 1000.
        double xStep = stepValueX * xScale;
        double yStep = stepValueY * yScale;

        // An average is drawn only if it lies inside the padded y range.
        if (Smoothing.isValid(averageFirst) && MyUtils.isBetween(averageFirst, smallBase, smallTop)) {
            appendAverageLineAt(averageFirst, baseline, topline, buf);
        }
        if (Smoothing.isValid(averageSecond) && MyUtils.isBetween(averageSecond, smallBase, smallTop)) {
            appendAverageLineAt(averageSecond, baseline, topline, buf);
        }
        // A zero line is drawn only when the padded range has values on both sides of zero.
        if (MyUtils.haveOppositeSigns(smallBase, smallTop)) {
            appendHorizontalZeroLine(0.0, baseline, topline, buf);
        }

        // Starts at a multiple of the step at or below baseline for positive values; only lines
        // strictly inside the range are drawn. Example: baseline 2300, step 1000 starts at 2000,
        // skips it, and draws 3000, 4000 and so on up to topline.
        double start = baseline - (baseline % xStep);
        for (double base = start; base < topline; base += xStep) {
            if (base > baseline) {
                appendVerticalGrid(base, smallBase, smallTop, buf);
            }
        }
        // Same stepping on y between the padded bounds, drawing horizontal lines across the full x
        // range.
        start = smallBase - (smallBase % yStep);
        for (double base = start; base < smallTop; base += yStep) {
            if (base > smallBase) {
                appendHorizontalGrid(base, baseline, topline, buf);
            }
        }
        // The fine pattern cell is a fifth of a grid step on each axis.
        appendPattern(xStep / 5.0, yStep / 5.0, buf);
        appendFrame(buf);
        appendAxes(baseline, topline, smallBase, smallTop, xStep, yStep, buf);
    }

    /**
     * Written only when the bounds hold data; otherwise the save ends right after the metadata
     * comments with no grid or text.
     */
    private void appendRange(StringBuilder buf) {
        if (buf != null && bounds.isValid()) {
            buf.append("\n\n");
            appendAnimation(buf);
            appendGrid(bounds.getMinX(), bounds.getMaxX(), bounds.getPaddedMinY(), bounds.getPaddedMaxY(), buf);
        }
    }

    private void appendGroupEnd(StringBuilder buf) {
        if (buf != null) {
            buf.append("</g>");
        }
    }

    /**
     * Opens a group whose transform undoes the outer scale and translate, writes the tick values,
     * axis labels and header in viewBox units, and closes that group.
     */
    private void appendAxes(double baseline, double topline, double smallBase, double smallTop, double xStep, double yStep, StringBuilder buf) {
        // The translate-then-inverse-scale transform composes with the outer animated transform to
        // the identity, so the text coordinates below are plain viewBox positions and the glyphs
        // are not stretched.
        appendTransform(buf);
        double start = baseline - (baseline % xStep);
        String previousString = null;
        for (double base = start; base < topline; base += xStep) {
            if (base > baseline) {
                // xScale 60 means time on x, so ticks show as minutes and seconds; otherwise the
                // value is divided by the scale.
                String text = (xScale == 60.0) ? formatTime(base) : MyUtils.formatNumber(base / xScale);
                // Consecutive ticks whose formatted text is identical are labeled only once.
                if (!MyUtils.stringsEqual(text, previousString)) {
                    previousString = text;
                    appendXMarker(base, smallBase, text, buf);
                }
            }
        }
        start = smallBase - (smallBase % yStep);
        previousString = null;
        for (double base = start; base < smallTop; base += yStep) {
            if (base > smallBase) {
                // The trailing space, kept by xml:space preserve, together with end-anchored text,
                // separates the values from the left edge.
                String text = (yScale == 60.0 && smallBase == 0.0) ? formatTime(base) + " " : MyUtils.formatNumber(base / yScale) + " ";
                if (!MyUtils.stringsEqual(text, previousString)) {
                    previousString = text;
                    appendYMarker(base, baseline, text, buf);
                }
            }
        }

        // The x unit is centered under the plot and the y unit placed above the top-left corner.
        appendXLabel((topline + baseline) / 2.0, smallBase, xUnit, buf);
        appendYLabel(smallTop, baseline, yUnit, buf);

        appendHeader(ChartStorage.getTitle(), buf);

        appendGroupEnd(buf);
    }

    /**
     * Writes one line element. x values use xDecimals and y values use yDecimals, in data
     * coordinates.
     */
    private void appendLine(double x1, double y1, double x2, double y2, StringBuilder buf, String prefix) {
        if (buf != null) {
            buf.append(prefix).append(" x1=\"")
                .append(MyUtils.formatFixed(x1, xDecimals))
                .append("\" y1=\"")
                .append(MyUtils.formatFixed(y1, yDecimals))
                .append("\" x2=\"")
                .append(MyUtils.formatFixed(x2, xDecimals))
                .append("\" y2=\"")
                .append(MyUtils.formatFixed(y2, yDecimals))
                .append("\" />");
        }
    }

    /**
     * Closes the data polyline and writes the CUT marker, then the RANGE and AVERAGE comments that
     * readHeader parses after a restart. The marker must be rewritten exactly, because openFile
     * finds the insertion point by it.
     */
    private void appendMetadataComments(StringBuilder buf) {
        if (buf != null) {
            // This quote ends the points attribute that appendPendingSamples just extended.
            buf.append("\" />\n");
            buf.append("<!-- CUT -->");
            if (bounds.isValid()) {
                buf.append("\n").append("<!-- RANGE ")
                   .append(UnitConverter.doubleToString(bounds.getMinX()))
                   .append(",")
                   .append(UnitConverter.doubleToString(bounds.getMinY()))
                   .append(" ")
                   .append(UnitConverter.doubleToString(bounds.getMaxX()))
                   .append(",")
                   .append(UnitConverter.doubleToString(bounds.getMaxY()))
                   .append(" -->");
            }
            if (Smoothing.isValid(averageFirst)) {
                buf.append("\n")
                   .append("<!-- AVERAGE ")
                   .append(UnitConverter.doubleToString(averageFirst))
                   .append(" -->");
            }
            if (Smoothing.isValid(averageSecond)) {
                buf.append("\n")
                   .append("<!-- AVERAGE ")
                   .append(UnitConverter.doubleToString(averageSecond))
                   .append(" -->");
            }
            buf.append("\n\n");
        }
    }

    /**
     * Writes a Dublin Core block with the app name, the unit pair, the title, the current
     * timestamp, the current profile name and "type-subtype".
     */
    private void appendMetadata(StringBuilder buf) {
        if (buf != null) {
            String creator = AppUtils.getCachedString(R.string.app_name);
            String description = xUnit + " — " + yUnit;
            String title = ChartStorage.getTitle();
            String date = AppUtils.formatIsoTimestamp(System.currentTimeMillis());
            String subject = ProfileManager.getCurrentName();
            String type = this.type + "-" + subtype;

            buf.append("\n<metadata>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<rdf:Description>\n");
            XmlUtils.appendEscapedTag(buf, "dc:creator", creator);
            buf.append("\n");
            XmlUtils.appendEscapedTag(buf, "dc:description", description);
            buf.append("\n");
            XmlUtils.appendEscapedTag(buf, "dc:title", title);
            buf.append("\n");
            XmlUtils.appendEscapedTag(buf, "dc:date", date);
            buf.append("\n");
            XmlUtils.appendEscapedTag(buf, "dc:subject", subject);
            buf.append("\n");
            XmlUtils.appendEscapedTag(buf, "dc:type", type);
            buf.append("\n");
            buf.append("</rdf:Description>\n</rdf:RDF>\n</metadata>\n");
        }
    }

    /**
     * Animates the outer group to a frozen final transform: x scaled by getXScale, y by the
     * negated getYScale so values grow upward.
     */
    private void appendAnimation(StringBuilder buf) {
        if (buf != null) {
            buf.append("<animateTransform attributeName=\"transform\" ")
               .append("type=\"scale\" ")
               .append("fill=\"freeze\" ")
               .append("values=\"")
               .append(UnitConverter.doubleToString(getXScale()))
               .append(" ")
               .append(UnitConverter.doubleToString(-getYScale()))
               .append("\" />\n");
            // additive="sum" combines this translate with the scale, so a data point p lands at
            // scale times (p minus center). The plot is therefore centered on the viewBox origin.
            buf.append("<animateTransform attributeName=\"transform\" ")
               .append("type=\"translate\" ")
               .append("fill=\"freeze\" ")
               .append("additive=\"sum\" ")
               .append("values=\"")
               .append(UnitConverter.doubleToString(-getCenterX()))
               .append(" ")
               .append(UnitConverter.doubleToString(-getCenterY()))
               .append("\" />\n");
        }
    }

    /**
     * The subtitle shows the date of the first activity from the tracking statistics.
     */
    private void appendSubtitle(StringBuilder buf) {
        if (buf != null) {
            long startTime = TrackingManager.getStats().firstActivityDate;
            String str = MyUtils.formatDateTime(App.getAppContext(), startTime);
            appendText(0, -150, 17, "subtitle", str, buf);
        }
    }

    /**
     * A point becomes "x,y" on its own line inside the open points attribute. Returns false only
     * when buf is null.
     */
    private boolean appendSample(StringBuilder buf, Sample sample) {
        if (buf != null) {
            StringBuilder outBuf = new StringBuilder();
            if (sample.isBreak()) {
                // A break closes the current polyline and opens a new one, so no line is drawn
                // across the gap.
                outBuf.append("\" /><polyline class=\"data\" points=\"\n");
            } else {
                outBuf.append(MyUtils.formatFixed(sample.xValue, xDecimals))
                      .append(",")
                      .append(MyUtils.formatFixed(sample.yValue, yDecimals))
                      .append("\n");
            }
            if (outBuf.length() > 0) {
                buf.append(outBuf);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one text element with the label XML-escaped; position and font size are in the units
     * of the enclosing group.
     */
    private void appendText(double xPos, double yPos, double fontSize, String className, String label, StringBuilder buf) {
        if (buf != null) {
            buf.append("<text")
               .append(" class=\"")
               .append(className)
               .append("\"")
               .append(" font-size=\"")
               .append(MyUtils.formatFixed(fontSize, 1))
               .append("\"")
               .append(" x=\"")
               .append(MyUtils.formatFixed(xPos, xDecimals) + "\"")
               .append(" y=\"")
               .append(MyUtils.formatFixed(yPos, yDecimals)).append("\"")
               .append(">")
               .append(MyUtils.escapeXml(label))
               .append("</text>\n");
        }
    }

    private void appendTransform(StringBuilder buf) {
        if (buf != null) {
            buf.append("<g xml:space=\"preserve\" transform=\"translate(")
               .append(UnitConverter.doubleToString(getCenterX()))
               .append(" ")
               .append(UnitConverter.doubleToString(getCenterY()))
               .append(") scale(")
               .append(UnitConverter.doubleToString(1.0 / getXScale()))
               .append(" ")
               .append(UnitConverter.doubleToString(-1.0 / getYScale()))
               .append(")\">\n");
        }
    }

    /**
     * Titles are truncated at 200 characters before being written.
     */
    private void appendTitle(String title, StringBuilder buf) {
        if (buf != null) {
            String displayTitle = MyUtils.truncate(title, 200, true);
            appendText(0, -185, 20, "title", displayTitle, buf);
        }
    }

    private void appendHeader(String title, StringBuilder buf) {
        if (buf != null) {
            appendTitle(title, buf);
            appendSubtitle(buf);
            appendCopyright(buf);
        }
    }

    private void appendHorizontalGrid(double yPos, double baseline, double topline, StringBuilder buf) {
        appendGridLine(baseline, yPos, topline, yPos, buf);
        buf.append("\n");
    }

    /**
     * Placed 25 units above the given level, horizontally at xPos mapped into viewBox units.
     */
    private void appendYLabel(double yPos, double xPos, String text, StringBuilder buf) {
        if (buf != null) {
            appendText(-(getCenterX() - xPos) * getXScale(), -(yPos - getCenterY()) * getYScale() - 25.0, 15, "labelVal", text, buf);
        }
    }

    /**
     * Shifted 3 units left of the axis so end-anchored values do not touch it.
     */
    private void appendYMarker(double yPos, double xPos, String text, StringBuilder buf) {
        if (buf != null) {
            appendText(-(getCenterX() - xPos) * getXScale() - 3.0, -(yPos - getCenterY()) * getYScale(), 13, "markerVal", text, buf);
        }
    }

    /**
     * Decides whether a reading enters the chart. storage and its settings must be non-null, or an
     * exception is thrown. Readings are refused while disabled or when x, y or time fails
     * Smoothing.areValid3. lastX and lastY change only for accepted readings.
     */
    private boolean accept(double x, double y, double time) {
        Objects.requireNonNull(storage);
        Objects.requireNonNull(storage.settings);
        if (!enabled || !Smoothing.areValid3(x, y, time)) {
            return false;
        }
        long timeNanos = UnitConverter.secondsToNanos(time);
        // The slow gate is tried first; the fast gate is consulted only while paused or stopped.
        boolean acceptSito = slowFilter.tryPassAt(timeNanos);
        if (acceptSito) {
            // A refused fast gate also resets the slow gate, so the next reading can pass it at
            // once.
            if (paused || stopped) {
                acceptSito = fastFilter.tryPassAt(timeNanos);
                if (!acceptSito) {
                    slowFilter.reset();
                    return false;
                }
            }
            synchronized(pendingSamples) {
                // Under the pending monitor so lastIsEnd and a concurrent startNewSegment see a
                // consistent queue and last values.
                if (shouldAccept(x)) {
                    lastX = x;
                    lastY = y;
                } else {
                    acceptSito = false;
                    slowFilter.reset();
                    fastFilter.reset();
                }
                // Cleared even when the x check fails, since any reading reaching this point
                // counts.
                empty = false;
            }
        }
        return acceptSito;
    }

    private void appendZeroLine(double x1, double y1, double x2, double y2, StringBuilder buf) {
        appendLine(x1, y1, x2, y2, buf, "<line class=\"zero\"");
    }

    /**
     * Leaves the samples in the list so the next save writes all of them again.
     */
    private void clearSentFlags() {
        synchronized(sentSamples) {
            for (Sample sample : sentSamples) {
                sample.sent = false;
            }
        }
    }

    private void appendHorizontalZeroLine(double yPos, double baseline, double topline, StringBuilder buf) {
        appendZeroLine(baseline, yPos, topline, yPos, buf);
        buf.append("\n");
    }

    /**
     * Opens the chart file read-write and positions the pointer at the data insertion point,
     * returning null if that point cannot be found or made. The file is created with the template
     * when it has no data polyline.
     */
    private RandomAccessFile openFile() {
        RandomAccessFile file = null;
        ReentrantLock lock = ChartStorage.fileLock;
        ThreadUtils.lockSafe(lock);
        try {
            File chartFile = getChartFile();
            RandomAccessFile randomFile = null;
            try {
                randomFile = new RandomAccessFile(chartFile, "rw");
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
            if (randomFile != null) {
                // Header values are read only when the bounds are empty, so the extent in memory
                // wins over the file.
                if (!bounds.isValid()) {
                    readHeader(randomFile);
                }
                // The usual case is a file written by a previous save, where writing resumes at
                // the closing quote and CUT marker.
                boolean contentExists = fileContains(randomFile, "\" />\n<!-- CUT -->");
                if (!contentExists) {
                    // Without the marker but with an opening data polyline, the opening text is
                    // written again at the found position so the pointer ends just after it; the
                    // data and closing metadata are appended from there.
                    contentExists = fileContains(randomFile, "<polyline class=\"data\" points=\"\n");
                    if (contentExists) {
                        contentExists = ChartStorage.writeAtPointer(randomFile, new StringBuilder().append("<polyline class=\"data\" points=\"\n"));
                    } else {
                        // Neither marker found: the template is appended and the search repeated,
                        // so the pointer lands on the template's marker.
                        boolean creationSuccessful = createFile(randomFile);
                        if (creationSuccessful) {
                            // A fresh template has no data, so state that describes earlier file
                            // content is cleared.
                            bounds.reset();
                            lastSample = null;
                            averageFirst = averageSecond = -8.900295434028806e-308;
                        }
                        contentExists = fileContains(randomFile, "\" />\n<!-- CUT -->");
                    }
                }
                // On failure the file is closed here, since the caller receives null and cannot
                // close it.
                if (contentExists) {
                    file = randomFile;
                } else {
                    try {
                        randomFile.close();
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        } finally {
            ThreadUtils.unlockIfHeld(lock);
        }
        return file;
    }

    /**
     * Writes only into an existing chart file; flush may instead create the file through openFile.
     */
    public void save() {
        if (FileUtils.exists(getChartFile())) {
            saveFile();
        }
    }

    /**
     * Holds both the object monitor and the pending monitor, matching the lock order in
     * startNewSegment.
     */
    protected synchronized void addSample(double x, double y) {
        synchronized(pendingSamples) {
            pendingSamples.add(new Sample(x, y));
        }
    }

    /**
     * Adds a reading with run-length compression of flat stretches. Example with readings at x 1,
     * 2, 3, 4 and y 5, 5, 5, 7: (1,5) is queued, x 2 and 3 only set zeroPending, and at x 4 the
     * held (3,5) is queued before (4,7).
     */
    public synchronized void addValue(double x, double y, double time) {
        double oldLastY = lastY;
        double oldLastX = lastX;
        boolean accepted = accept(x, y, time);
        if (accepted) {
            // The previous values are read before accept overwrites them; equality is exact or at
            // yDecimals precision.
            if (Smoothing.isValid(oldLastY) && (y == oldLastY || MyUtils.compare(y, oldLastY, yDecimals) == 0)) {
                zeroPending = true;
            } else {
                // The held point is the last repeated reading, so the flat line ends where the
                // repetition stopped.
                if (zeroPending && Smoothing.areValid(oldLastX, oldLastY)) {
                    addSample(oldLastX, oldLastY);
                }
                addSample(x, y);
                zeroPending = false;
            }
        }
    }

    /**
     * Queues any held flat-stretch point, then saves if samples are pending or remain from a
     * failed save and storage is writable. Returns true when nothing needed saving or writing was
     * skipped.
     */
    public boolean flush() {
        boolean result = true;
        boolean needSave = false;
        synchronized(this) {
            // Taken under the object monitor so it cannot interleave with addValue updating lastX,
            // lastY and zeroPending.
            if (zeroPending && Smoothing.areValid(lastX, lastY)) {
                addSample(lastX, lastY);
                zeroPending = false;
            }
        }
        synchronized(pendingSamples) {
            if (pendingSamples.size() > 0) {
                needSave = true;
            }
        }
        // A non-empty sentSamples means a previous save failed and its samples still need writing.
        synchronized(sentSamples) {
            if (sentSamples.size() > 0) {
                needSave = true;
            }
        }
        if (needSave && ChartStorage.isWritable()) {
            result = saveFile();
        }
        return result;
    }

    /**
     * Ignored while disabled or for values Smoothing.isValid rejects; the value is persisted
     * through the AVERAGE comment at the next save.
     */
    public synchronized void setAverageFirst(double value) {
        Objects.requireNonNull(storage);
        Objects.requireNonNull(storage.settings);
        if (enabled && Smoothing.isValid(value)) {
            averageFirst = value;
        }
    }

    protected String getUnitlessLabel(int labelId) {
        return getResourceString(Prefs.getContext(), labelId);
    }

    public synchronized void setAverageSecond(double value) {
        Objects.requireNonNull(storage);
        Objects.requireNonNull(storage.settings);
        if (enabled && Smoothing.isValid(value)) {
            averageSecond = value;
        }
    }

    protected String getUnitString(int labelId, int unitId) {
        return withUnit(getResourceString(Prefs.getContext(), labelId), AppUtils.getCachedString(unitId));
    }

    /**
     * Adds a reading as a step: when y changes, a point at the new x with the old y is queued
     * first, then the new point. Example: old y 10 and a reading (50, 12) queue (50,10) and
     * (50,12), drawing a vertical jump at x 50.
     */
    public synchronized void addRawPoint(double x, double y, double time) {
        double oldLastY = lastY;
        boolean accepted = accept(x, y, time);
        if (accepted && (!Smoothing.isValid(oldLastY) || y != oldLastY)) {
            if (Smoothing.isValid(oldLastY)) {
                // Both step points share x, so hasRawPoint is set to let appendPendingSamples
                // accept the second one at an equal x.
                addSample(x, oldLastY);
                hasRawPoint = true;
            }
            addSample(x, y);
        }
    }

    protected abstract String getAccentColor();

    /**
     * Clears queues, last values and filters without touching the file. Bounds, lastSample and
     * averages are reset under fileLock so they cannot change in the middle of a save that reads
     * them.
     */
    public synchronized void reset() {
        synchronized(pendingSamples) {
            pendingSamples.clear();
        }
        synchronized(sentSamples) {
            sentSamples.clear();
        }
        empty = true;
        zeroPending = false;
        lastX = 0.0;
        lastY = -8.900295434028806e-308;
        filter.reset();
        slowFilter.reset();

        ReentrantLock lock = ChartStorage.fileLock;
        ThreadUtils.lockSafe(lock);
        try {
            bounds.reset();
            fastFilter.reset();
            lastSample = null;
            averageFirst = averageSecond = -8.900295434028806e-308;
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
        ThreadUtils.unlockIfHeld(lock);
    }

    protected String getResourceString(Context context, int labelId) {
        return MeterHelper.getModeName(context, labelId);
    }

    /**
     * Returns null when ChartStorage has no chart directory.
     */
    public File getChartFile() {
        File chartDir = ChartStorage.getChartDir();
        return (chartDir != null) ? new File(chartDir, fileName) : null;
    }

    /**
     * Ends the current line so the next reading starts a new polyline. It acts only after a
     * reading, while enabled and not paused. storage and settings must be non-null.
     */
    public synchronized void startNewSegment() {
        if (isNotEmpty()) {
            Objects.requireNonNull(storage);
            Objects.requireNonNull(storage.settings);
            if (enabled && !paused) {
                synchronized(pendingSamples) {
                    // Skips a break if the queue already ends with one. A break already saved to
                    // the file is not seen here, but appendPendingSamples writes consecutive
                    // breaks only once.
                    if (!lastIsEnd()) {
                        if (zeroPending && Smoothing.areValid(lastX, lastY)) {
                            addSample(lastX, lastY);
                            zeroPending = false;
                        }
                        pendingSamples.add(new Sample());
                        slowFilter.reset();
                        zeroPending = false;
                        // lastY becomes not-set so the first reading of the new segment is never
                        // treated as a repeat. lastX 0 requires only that its x is not negative.
                        lastX = 0.0;
                        lastY = -8.900295434028806e-308;
                    }
                }
            }
        }
    }

    /**
     * yScale converts data units to displayed units by division; with feetToMeters(1.0) as 0.3048,
     * a value of 3.048 is shown as 10.
     */
    public void setSpeedUnit() {
        if (ActivitySettings.isMetricSpeed()) {
            yScale = 1.0;
            yUnit = getUnitString(8, R.string.unitMSxS);
        } else {
            yScale = UnitConverter.feetToMeters(1.0);
            yUnit = getUnitString(8, R.string.unitFtSxS);
        }
    }

    public void setAltitudeUnit() {
        if (ActivitySettings.isMetricDistance()) {
            yScale = 1.0;
            yUnit = getUnitString(-1, R.string.unitM);
        } else {
            yScale = UnitConverter.feetToMeters(1.0);
            yUnit = getUnitString(-1, R.string.unitFt);
        }
    }

    public void setElevationUnit() {
        if (ActivitySettings.isMetricAltitude()) {
            yScale = 1.0;
            yUnit = getUnitString(10, R.string.unitM);
        } else {
            yScale = UnitConverter.feetToMeters(1.0);
            yUnit = getUnitString(10, R.string.unitFt);
        }
    }

    public void setUnitlessLabel() {
        yScale = 1.0;
        yUnit = getUnitlessLabel(102);
    }

    public void setRateUnit() {
        yScale = 1.0;
        yUnit = getUnitString(100, R.string.unitPerMinute);
    }

    /**
     * Dividing a per-kilogram value by the pounds in one kilogram gives the per-pound value shown
     * on the axis.
     */
    public void setPowerUnit() {
        if (ActivitySettings.isMetricWeight()) {
            yScale = 1.0;
            yUnit = getUnitString(15, R.string.unitWKg);
        } else {
            yScale = UnitConverter.kilogramsToPounds(1.0);
            yUnit = getUnitString(15, R.string.unitWLb);
        }
    }

    /**
     * xScale is data units per displayed distance unit, so ticks read in kilometers or miles.
     */
    public void setDistanceUnit() {
        if (ActivitySettings.isMetricDistance()) {
            xScale = UnitConverter.kmToMeters(1.0);
            xUnit = getUnitString(5, R.string.unitKm);
        } else {
            xScale = UnitConverter.milesToMeters(1.0);
            xUnit = getUnitString(5, R.string.unitMiles);
        }
    }

    /**
     * 60 is the value appendAxes checks to print x ticks as minutes and seconds instead of
     * dividing by the scale.
     */
    public void setTimeUnit() {
        xScale = 60.0;
        xUnit = getUnitlessLabel(4);
    }

    public void setBalanceUnit() {
        yScale = 1.0;
        yUnit = getUnitString(17, R.string.unitPercent);
    }

    public void setCadenceUnit() {
        yScale = 1.0;
        yUnit = getUnitString(101, R.string.unitPerMinute);
    }

    public void setEfficiencyUnit() {
        yScale = 1.0;
        yUnit = getUnitString(24, R.string.unitPercent);
    }

    public void setWattUnit() {
        yScale = 1.0;
        yUnit = getUnitString(19, R.string.unitW);
    }

    public void setGradeUnit() {
        yScale = 1.0;
        yUnit = getUnitString(32, R.string.unitPercent);
    }

    public void setEnergyUnit() {
        yScale = 1.0;
        yUnit = getUnitString(14, R.string.unitW);
    }

    public abstract void refreshLabels();

    public void setPressureUnit() {
        yScale = 1.0;
        yUnit = getUnitString(21, R.string.unitHPa);
    }

    public void setBatteryUnit() {
        yScale = 1.0;
        yUnit = getUnitString(18, R.string.unitPercent);
    }

    /**
     * With kmToMeters(1.0) as 1000 and hoursToSeconds(1.0) as 3600, yScale is about 0.2778, so a
     * value of 10 is shown as 36.
     */
    public void setSpeedKmhUnit() {
        if (ActivitySettings.isMetricSpeed()) {
            yScale = UnitConverter.kmToMeters(1.0) / UnitConverter.hoursToSeconds(1.0);
            yUnit = getUnitString(2, R.string.unitKmh);
        } else {
            yScale = UnitConverter.milesToMeters(1.0) / UnitConverter.hoursToSeconds(1.0);
            yUnit = getUnitString(2, R.string.unitMph);
        }
    }

    public void setSpeedMphUnit() {
        if (ActivitySettings.isMetricSpeed()) {
            yScale = UnitConverter.kmToMeters(1.0) / UnitConverter.hoursToSeconds(1.0);
            yUnit = getUnitString(1, R.string.unitKmh);
        } else {
            yScale = UnitConverter.milesToMeters(1.0) / UnitConverter.hoursToSeconds(1.0);
            yUnit = getUnitString(1, R.string.unitMph);
        }
    }

    public void setStrokeRateUnit() {
        yScale = 1.0;
        yUnit = getUnitString(104, R.string.unitPerMinute);
    }

    public void setTemperatureUnit() {
        yScale = 1.0;
        yUnit = getUnitString(20, R.string.unitDegC);
    }

    /**
     * A scale of 1/60 multiplies per-second values by 60, so 0.5 is shown as 30 per minute.
     */
    public void setPaceUnit() {
        if (ActivitySettings.isMetricAltitude()) {
            yScale = 1.0 / 60.0;
            yUnit = getUnitString(16, R.string.unitMeterPerMin);
        } else {
            yScale = UnitConverter.feetToMeters(1.0) / 60.0;
            yUnit = getUnitString(16, R.string.unitFeetPerMin);
        }
    }

    public void setVerticalSpeedUnit() {
        yScale = 1.0;
        yUnit = getUnitString(26, R.string.unitMSxS);
    }

    /**
     * Clears all in-memory state, then deletes the chart file under fileLock; returns 1 if the
     * delete succeeded and 0 otherwise.
     */
    public int resetAndCheckFile() {
        reset();
        ReentrantLock lock = ChartStorage.fileLock;
        ThreadUtils.lockSafe(lock);
        int result = 0;
        try {
            boolean deleted = FileUtils.delete(getChartFile());
            result = deleted ? 1 : 0;
        } finally {
            ThreadUtils.unlockIfHeld(lock);
        }
        return result;
    }
}
