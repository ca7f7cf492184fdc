/*
 * Configures a phone contact: the dial URL, a readable number, an optional mail URL for the hours,
 * and optional opening hours. URL values are string resource names resolved through
 * URLConfiguration. isURLAccessible consults the nested HoursConfiguration, which keeps one list
 * of minute intervals per weekday and checks the current device time against today's list. Each
 * interval list is checked when its setter stores it, so a malformed list fails at that point
 * rather than during the time check.
 */
package com.qualeren.qualeren.model.configuration.contact;

import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class PhoneConfiguration {
    private URLConfiguration URL;
    private String readableURL;
    private HoursConfiguration hours;
    private URLConfiguration hoursMail;

    public String getURL(Context context) {
        return URL.getUrl(context);
    }

    /**
     * readableURL is also a resource name; an unknown name gives id 0 and getString throws
     * NotFoundException.
     */
    public String getReadableURL(Context context) {
        Resources resources = context.getResources();
        return resources.getString(resources.getIdentifier(readableURL, "string", context.getPackageName()));
    }

    public String getHoursMail(Context context) {
        return hoursMail.getUrl(context);
    }

    /**
     * Without hours the URL counts as always reachable; otherwise the answer depends on the
     * current local day and time.
     */
    public boolean isURLAccessible() {
        return hours == null ? true : hours.isOpen();
    }

    /**
     * Weekly opening hours: intervalsN holds the periods for weekday N, where 0 is Monday, and
     * each period is a pair [start, end) in minutes since midnight.
     */
    @JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        setterVisibility = JsonAutoDetect.Visibility.ANY
    )
    public static class HoursConfiguration {

        private List<List<Integer>> intervals0;
        private List<List<Integer>> intervals1;
        private List<List<Integer>> intervals2;
        private List<List<Integer>> intervals3;
        private List<List<Integer>> intervals4;
        private List<List<Integer>> intervals5;
        private List<List<Integer>> intervals6;

        /**
         * Rejects any interval that does not have exactly two elements, such as [540] or [540,
         * 720, 900], with a RuntimeException; an empty list passes.
         */
        private static void checkValidity(List<List<Integer>> intervals) {
            for(List<Integer> interval : intervals) {
                if(interval.size() != 2 ||
                        !(interval.get(0) instanceof Integer) ||
                        !(interval.get(1) instanceof Integer)) {
                    throw new RuntimeException("Intervals are not in a valid format");
                }
            }
        }

        /**
         * Uses the device's default time zone through Calendar.getInstance and returns true on the
         * first interval that contains the current minute.
         */
        private boolean isOpen() {
            boolean res = false;
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            List<List<Integer>> todayIntervals = null;
            // index 0 is Monday, 6 is Sunday
            switch ((cal.get(Calendar.DAY_OF_WEEK) + 5 ) % 7) {
                case 0: {
                    todayIntervals = this.intervals0;
                    break;
                }
                case 1: {
                    todayIntervals = this.intervals1;
                    break;
                }
                case 2: {
                    todayIntervals = this.intervals2;
                    break;
                }
                case 3: {
                    todayIntervals = this.intervals3;
                    break;
                }
                case 4: {
                    todayIntervals = this.intervals4;
                    break;
                }
                case 5: {
                    todayIntervals = this.intervals5;
                    break;
                }
                case 6: {
                    todayIntervals = this.intervals6;
                    break;
                }
            }
            // Minutes since midnight; for example, 14:30 becomes 14 * 60 + 30 = 870.
            int time = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            for(List<Integer> interval : todayIntervals) {
                // Start is inclusive and end is exclusive: at 870 the interval [840, 1080]
                // matches, while [480, 870] does not.
                if(time >= interval.get(0) && time < interval.get(1)) {
                    res = true;
                    break;
                }
            }
            return res;
        }

        /**
         * Each setter validates before it assigns, so a list that fails checkValidity throws and
         * the field keeps its earlier value.
         */
        private void set0(List<List<Integer>> intervals0) {
            checkValidity(intervals0);
            this.intervals0 = intervals0;
        }

        private void set1(List<List<Integer>> intervals1) {
            checkValidity(intervals1);
            this.intervals1 = intervals1;
        }

        private void set2(List<List<Integer>> intervals2) {
            checkValidity(intervals2);
            this.intervals2 = intervals2;
        }

        private void set3(List<List<Integer>> intervals3) {
            checkValidity(intervals3);
            this.intervals3 = intervals3;
        }

        private void set4(List<List<Integer>> intervals4) {
            checkValidity(intervals4);
            this.intervals4 = intervals4;
        }

        private void set5(List<List<Integer>> intervals5) {
            checkValidity(intervals5);
            this.intervals5 = intervals5;
        }

        private void set6(List<List<Integer>> intervals6) {
            checkValidity(intervals6);
            this.intervals6 = intervals6;
        }
    }

}
