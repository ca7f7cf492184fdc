/*
 * Rounds availability counts down to coarser steps for display.
 */
package com.qualeren.qualeren.utils;

public class AvailabilitiesFormatter {
    public static int getAvailabilitiesApproximation(int availabilities) {
        int value = availabilities;
        // Counts up to 20 pass unchanged; 21–50 round down to a multiple of 5, 51–200 to 10,
        // 201–998 to 50 (137 becomes 130, 463 becomes 450), and 999 or more become 999.
        if (availabilities > 20) {
            if (availabilities > 20 && availabilities <= 50) {
                value = value - (value % 5);
            } else if (availabilities > 50 && availabilities <= 200) {
                value = value - (value % 10);
            } else if (availabilities > 200 && availabilities < 999) {
                value = value - (value % 50);
            } else {
                value = 999;
            }
        }
        return value;
    }
}
