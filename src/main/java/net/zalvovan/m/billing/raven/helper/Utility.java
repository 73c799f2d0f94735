package net.zalvovan.m.billing.raven.helper;

import java.security.SecureRandom;

public class Utility {
    private static final SecureRandom random = new SecureRandom();

    /** A random id of exactly the given number of digits (1-18). */
    public static long generateTransactionId(int digits) {
        // low = 10^(digits-1); e.g. 3 digits: 100 + [0, 900) gives 100..999.
        long low = 1;
        for (int i = 1; i < digits; i++) low *= 10;
        return low + (long) (random.nextDouble() * 9 * low);
    }

    /** The number in a formatted price: "$4.99" gives "4.99", "1.000,50 €" gives "1.000,50"; no digit gives "". */
    public static String getDigit(String formattedPrice) {
        int first = indexOfDigit(formattedPrice);
        // Keeps everything between the first and last digit, so group and decimal separators stay.
        return first < 0 ? "" : formattedPrice.substring(first, indexOfLastDigit(formattedPrice) + 1);
    }

    public static int indexOfDigit(String s) {
        for (int i = 0; s != null && i < s.length(); i++) if (Character.isDigit(s.charAt(i))) return i;
        return -1;
    }

    public static int indexOfLastDigit(String s) {
        for (int i = s == null ? -1 : s.length() - 1; i >= 0; i--) if (Character.isDigit(s.charAt(i))) return i;
        return -1;
    }

    /** trim() that also drops Unicode spaces (no-break space, narrow no-break space, ...). */
    public static String trimAdvanced(String s) {
        // \p{Z} covers Unicode space separators that \s alone misses.
        return s == null ? null : s.replaceAll("^[\\s\\p{Z}]+|[\\s\\p{Z}]+$", "");
    }
}
