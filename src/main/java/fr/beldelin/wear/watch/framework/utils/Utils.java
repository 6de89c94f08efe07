/*
 * Static helpers for a watch face: drawing a ring segment, measuring text, formatting colors and
 * time zones, scaling bitmaps, and producing today's date text. Date text comes from the
 * DATE_FORMAT patterns, each formatted against the current moment in either the default locale or
 * US English. The getWatch helpers pick a pattern from boolean flags. DateFormatter picks one by
 * the index stored in a BridgeConfig, and it lists sample renderings in the same order, so a list
 * position and a stored index name the same pattern.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Utils {

    public static String colorToHexString(int c) {
        // A negative int prints as its unsigned 32-bit value, so an opaque color keeps its alpha:
        // 0xFFFF0000 gives #FFFF0000, while 0x00FF00 gives #00FF00.
        return String.format("#%06X", c);
    }

    /**
     * Fills the band between the two radii. Angles are in degrees as Canvas arcs use them: 0
     * points right and a positive sweep turns clockwise on screen.
     */
    public static void drawArcSegment(Canvas canvas, float centerX, float centerY, float innerRadius, float outerRadius, float startAngle, float sweepAngle, Paint paint) {
        // The sweep is held just short of a full turn in either direction, so a 360 request draws
        // an almost closed ring rather than a full-circle arc.
        if (sweepAngle > CIRCLE_LIMIT) sweepAngle = CIRCLE_LIMIT;
        if (sweepAngle < -CIRCLE_LIMIT) sweepAngle = -CIRCLE_LIMIT;
        RectF outerBounds = new RectF(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
        RectF innerBounds = new RectF(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius);
        Path path = new Path();
        double startRads = Math.toRadians(startAngle);

        //Ax
        float Ax = (float) (centerX + (innerRadius * Math.cos(startRads)));
        // Ay
        float Ay = (float) (centerY + (innerRadius * Math.sin(startRads)));
        // The outline starts on the inner circle at the start angle, steps out to the outer circle
        // at B, then follows the outer arc.
        path.moveTo(Ax, Ay);
        //Bx
        float Bx = (float) (centerX + (outerRadius * Math.cos(startRads)));
        //By
        float By = (float) (centerY + (outerRadius * Math.sin(startRads)));
        path.lineTo(Bx, By);
        //Cx, Cy
        path.arcTo(outerBounds, startAngle, sweepAngle);

        // The end angle of the segment: for start 90 and sweep 45, the inner corner D lies at 135
        // degrees.
        double endRads = Math.toRadians(startAngle + sweepAngle);

        //Dx
        float Dx = (float) (centerX + (innerRadius * Math.cos(endRads)));
        // Dy
        float Dy = (float) (centerY + (innerRadius * Math.sin(endRads)));
        path.lineTo(Dx, Dy);
        //Ex, Ey
        path.arcTo(innerBounds, (startAngle + sweepAngle), -sweepAngle);

        canvas.drawPath(path, paint);

    }

    private static final float CIRCLE_LIMIT = 359.9999f;

    public static String displayTimeZone(TimeZone tz) {
        long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
        // toHours truncates toward zero, so an offset of -4:30 gives hours -4 and total minutes
        // -270. Then -270 minus -240 is -30, which abs turns into 30.
        long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset())
                - TimeUnit.HOURS.toMinutes(hours));
        // avoid -4:-30 issue
        if (hours > 0) {
            // Positive hours need an explicit plus. Zero and negative hours rely on %d, so -4:30
            // prints (GMT-4:30) and a zero offset prints (GMT0:00).
            return String.format("(GMT+%d:%02d) %s", hours, minutes, tz.getID());
        } else {
            return String.format("(GMT%d:%02d) %s", hours, minutes, tz.getID());
        }
    }

    /**
     * Sums the per-character widths reported by the paint, giving 0 for an empty string.
     */
    public static float getWidthFromString(String data, Paint paint) {
        int count = data.length();
        float[] widths = new float[count];
        paint.getTextWidths(data, widths);
        float width = 0;
        for (int i = 0; i < count; ++i) {
            width += widths[i];
        }
        return width;

    }

    public static String getFullWatchDate(boolean shortDay, boolean dayFirst, boolean forceUSDate) {
        return getFullWatchDate(shortDay, dayFirst, forceUSDate, false);
    }

    public static String getFullWatchDate(boolean shortDay, boolean dayFirst, boolean forceUSDate, boolean capitalized) {
        String result;
        // dayFirst selects the day-before-month patterns and shortDay the abbreviated day and
        // month names, e.g. shortDay with dayFirst false uses EEE, MMM d.
        if (dayFirst) {
            if (shortDay) {
                result = DATE_FORMAT.EEE_D_MMM.getDateAsFormat(forceUSDate);
            } else {
                result = DATE_FORMAT.EEEE_D_MMMM.getDateAsFormat(forceUSDate);
            }
        } else {
            if (shortDay) {
                result = DATE_FORMAT.EEE_MMM_D.getDateAsFormat(forceUSDate);
            } else {
                result = DATE_FORMAT.EEEE_MMMM_D.getDateAsFormat(forceUSDate);
            }
        }
        // Only the first character is upper-cased, which matters in locales whose day and month
        // names are written in lower case.
        return capitalized ? toCamelCase(result) : result;
    }

    public static String getWatchDate(boolean shortDay, boolean forceUSDate) {
        return getWatchDate(shortDay, forceUSDate, false);
    }

    public static String getWatchDate(boolean shortDay, boolean forceUSDate, boolean capitalized) {
        String result;
        if (shortDay) {
            result = DATE_FORMAT.EEE.getDateAsFormat(forceUSDate);
        } else {
            result = DATE_FORMAT.EEEE.getDateAsFormat(forceUSDate);
        }
        return capitalized ? toCamelCase(result) : result;
    }

    public static String getWatchMonth(boolean shortMonth, boolean dayFirst, boolean forceUSDate) {
        return getWatchMonth(shortMonth, dayFirst, forceUSDate, false);
    }

    public static String getWatchMonth(boolean shortMonth, boolean dayFirst, boolean forceUSDate, boolean capitalized) {
        String result;
        if (dayFirst) {
            if (shortMonth) {
                result = DATE_FORMAT.D_MMM.getDateAsFormat(forceUSDate);
            } else {
                result = DATE_FORMAT.D_MMMM.getDateAsFormat(forceUSDate);
            }
        } else {
            if (shortMonth) {
                result = DATE_FORMAT.MMM_D.getDateAsFormat(forceUSDate);
            } else {
                result = DATE_FORMAT.MMMM_D.getDateAsFormat(forceUSDate);
            }
        }
        return capitalized ? toCamelCase(result) : result;
    }

    public static String getWatchJustMonth(boolean shortMonth, boolean forceUSDate, boolean capitalized) {
        String result;
        if (shortMonth) {
            result = DATE_FORMAT.MMM.getDateAsFormat(forceUSDate);
        } else {
            result = DATE_FORMAT.MMMM.getDateAsFormat(forceUSDate);
        }
        return capitalized ? toCamelCase(result) : result;
    }

    public static String getWatchJustDay() {
        // The day of month always uses the default locale, with no US override offered.
        return DATE_FORMAT.D.getDateAsFormat(false);
    }

    /**
     * Upper-cases the first character and keeps the rest unchanged. The input must hold at least
     * one character, since substring(0, 1) throws on an empty string.
     */
    public static String toCamelCase(String input) {
        String result = input.substring(0, 1).toUpperCase();
        if (input.length() > 1) {
            result = result + input.substring(1);
        }
        return result;
    }

    /**
     * Each constant wraps one SimpleDateFormat pattern: EEE and MMM give abbreviated names, EEEE
     * and MMMM full names, d an unpadded day and dd or MM two-digit fields.
     */
    public enum DATE_FORMAT {
        EEEE_MMMM_D("EEEE, MMMM d"),
        EEEE_D_MMMM("EEEE d MMMM"),
        EEE_MMM_D("EEE, MMM d"),
        EEE_D_MMM("EEE d MMM"),
        DD_MM_YYYY_SLASH("dd/MM/yyyy"),
        DD_MM_YYYY_MINUS("dd-MM-yyyy"),
        DD_MM_YYYY_POINT("dd.MM.yyyy"),
        MM_DD_YYYY_SLASH("MM/dd/yyyy"),
        MM_DD_YYYY_MINUS("MM-dd-yyyy"),
        MM_DD_YYYY_POINT("MM.dd.yyyy"),
        YYYY_MM_DD_SLASH("yyyy/MM/dd"),
        YYYY_MM_DD_MINUS("yyyy-MM-dd"),
        YYYY_MM_DD_POINT("yyyy.MM.dd"),
        D_MMM_YYYY_SLASH("d-MMM-yyyy"),
        D_MMM_YYYY_SPACE("d MMM yyyy"),
        D_MMMM_YYYY_SPACE("d MMMM yyyy"),
        MMM_D("MMM d"),
        MMMM_D("MMMM d"),
        D_MMM("d MMM"),
        D_MMMM("d MMMM"),
        MMM("MMM"),
        MMMM("MMMM"),
        D("d"),
        EEE("EEE"),
        EEEE("EEEE");

        final String mFormat;

        DATE_FORMAT(String format) {
            mFormat = format;
        }

        @Override
        public String toString() {
            // Renders the pattern on one fixed sample day in the default locale, keeping the
            // current time of day, so every constant shows the same date. Calendar.MONTH is
            // zero-based, so 3 is the fourth month.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, 2008);
            calendar.set(Calendar.MONTH, 3);
            calendar.set(Calendar.DAY_OF_MONTH, 22);
            Date date = calendar.getTime();
            return new SimpleDateFormat(mFormat).format(date);
        }

        /**
         * Formats the current moment on each call; forceUSDate pins day and month names to US
         * English, and otherwise the default locale is used.
         */
        public String getDateAsFormat(boolean forceUSDate) {
            SimpleDateFormat simpleDateFormat;
            if (forceUSDate) {
                simpleDateFormat = new SimpleDateFormat(mFormat, Locale.US);
            } else {
                simpleDateFormat = new SimpleDateFormat(mFormat);
            }
            return simpleDateFormat.format(new Date());
        }
    }

    /**
     * Holds an ordered pattern list; the index stored in the config picks an entry, so list order
     * defines what each stored index means.
     */
    public static class DateFormatter {

        private final ArrayList<DATE_FORMAT> mFormats;

        public DateFormatter(ArrayList<DATE_FORMAT> formats) {
            mFormats = formats;
        }

        private static DateFormatter DATE_FORMATTER_FULL;
        private static DateFormatter DATE_FORMATTER_SMALL;

        /**
         * Built on the first call and then reused. The full list has 16 patterns and the small one
         * 13, so the same index can mean different patterns: index 2 is EEE_MMM_D here but
         * DD_MM_YYYY_SLASH in getSmall.
         */
        public static DateFormatter getFull() {
            if (DATE_FORMATTER_FULL == null) {
                ArrayList<DATE_FORMAT> formats = new ArrayList<>();
                formats.add(DATE_FORMAT.EEEE_MMMM_D);
                formats.add(DATE_FORMAT.EEEE_D_MMMM);
                formats.add(DATE_FORMAT.EEE_MMM_D);
                formats.add(DATE_FORMAT.EEE_D_MMM);
                formats.add(DATE_FORMAT.DD_MM_YYYY_SLASH);
                formats.add(DATE_FORMAT.DD_MM_YYYY_MINUS);
                formats.add(DATE_FORMAT.DD_MM_YYYY_POINT);
                formats.add(DATE_FORMAT.MM_DD_YYYY_SLASH);
                formats.add(DATE_FORMAT.MM_DD_YYYY_MINUS);
                formats.add(DATE_FORMAT.MM_DD_YYYY_POINT);
                formats.add(DATE_FORMAT.YYYY_MM_DD_SLASH);
                formats.add(DATE_FORMAT.YYYY_MM_DD_MINUS);
                formats.add(DATE_FORMAT.YYYY_MM_DD_POINT);
                formats.add(DATE_FORMAT.D_MMM_YYYY_SLASH);
                formats.add(DATE_FORMAT.D_MMM_YYYY_SPACE);
                formats.add(DATE_FORMAT.D_MMMM_YYYY_SPACE);
                DATE_FORMATTER_FULL = new DateFormatter(formats);
            }
            return DATE_FORMATTER_FULL;
        }

        public static DateFormatter getSmall() {
            if (DATE_FORMATTER_SMALL == null) {
                ArrayList<DATE_FORMAT> formats = new ArrayList<>();
                formats.add(DATE_FORMAT.EEE_MMM_D);
                formats.add(DATE_FORMAT.EEE_D_MMM);
                formats.add(DATE_FORMAT.DD_MM_YYYY_SLASH);
                formats.add(DATE_FORMAT.DD_MM_YYYY_MINUS);
                formats.add(DATE_FORMAT.DD_MM_YYYY_POINT);
                formats.add(DATE_FORMAT.MM_DD_YYYY_SLASH);
                formats.add(DATE_FORMAT.MM_DD_YYYY_MINUS);
                formats.add(DATE_FORMAT.MM_DD_YYYY_POINT);
                formats.add(DATE_FORMAT.YYYY_MM_DD_SLASH);
                formats.add(DATE_FORMAT.YYYY_MM_DD_MINUS);
                formats.add(DATE_FORMAT.YYYY_MM_DD_POINT);
                formats.add(DATE_FORMAT.D_MMM_YYYY_SLASH);
                formats.add(DATE_FORMAT.D_MMM_YYYY_SPACE);
                DATE_FORMATTER_SMALL = new DateFormatter(formats);
            }
            return DATE_FORMATTER_SMALL;
        }

        /**
         * Sample strings come out in list order, so a position in this list matches the index
         * getFormat expects.
         */
        public ArrayList<String> getAsArray() {
            ArrayList<String> array = new ArrayList<>();
            for (DATE_FORMAT format : mFormats) {
                array.add(format.toString());
            }
            return array;
        }

        private DATE_FORMAT getFormat(int index) {
            // An index past the end falls back to the first pattern, e.g. index 20 on the 13-entry
            // small list gives EEE_MMM_D.
            return index < mFormats.size() ? mFormats.get(index) : mFormats.get(0);
        }

        public String getDateAsFormat(BridgeConfig config) {
            return getDateAsFormat(config, false);
        }

        public String getDateAsFormat(BridgeConfig config, boolean capitalized) {
            // The config supplies both the pattern index and the US-locale flag.
            String result = getFormat(config.getDateFormat()).getDateAsFormat(config.getForcedUsDate());
            return capitalized ? Utils.toCamelCase(result) : result;
        }
    }

    /************************************/
    /* BITMAPS */
    /************************************/

    public static Bitmap createScaledBitmap(Bitmap bitmap, float scale) {
        // At scale 1 a copy with the same config and mutability is returned, so the caller gets a
        // separate bitmap rather than the source.
        if (scale == 1) {
            return bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
        } else {
            // Target sizes are truncated, so 101 pixels at scale 0.5 gives 50; the true flag turns
            // on filtering when resampling.
            return Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
        }
    }

    public static Bitmap createScaledBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // An unchanged size is copied too, so the caller gets a separate bitmap in this case as
        // well.
        if (newWidth == bitmap.getWidth() && newHeight == bitmap.getHeight()) {
            return bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
        } else {
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
    }
}
