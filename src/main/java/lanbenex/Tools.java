/*
 * Small static helpers: sleeping without a checked exception, string splitting and blank tests,
 * ISO date formatting, clamping, and attaching a loaded image to whatever requested it.
 */
package lanbenex;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import kui.KForm;
import kui.KImage;
import kui.KItem;

public final class Tools
{

    public static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Splits at every separator, so "a,,b" gives "a", "" and "b", and "" gives one empty string.
     */
    public static String[] split(String s, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        // Each search starts after the previous separator: "a;b;" gives "a", "b" and "".
        for (int cut = s.indexOf(separator); cut != -1; cut = s.indexOf(separator, start)) {
            parts.addElement(s.substring(start, cut));
            start = cut + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * True for "" and for strings of blanks only.
     */
    public static boolean isEmptyString(String s)
    {
        // Null throws NullPointerException; isNullOrEmptyString accepts null.
        return s.trim().length() == 0;
    }

    public static boolean isNullOrEmptyString(String s)
    {
        return s == null || isEmptyString(s);
    }

    /**
     * Formats a date as "yyyy-mm-dd", for example 2026-03-05.
     */
    public static String toIsoDate(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Month and day are padded to two digits, the year is not; the fields come from Calendar's
        // default time zone.
        return c.get(Calendar.YEAR) + (month < 10 ? "-0" : "-") + month + (day < 10 ? "-0" : "-") + day;
    }

    public static int clipRange(int value, int min, int max)
    {
        // Below min gives min, above max gives max: clipRange(15, 0, 10) is 10.
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Places an image on what requested it: an item shows it (keeping its frame spec), a form in
     * a one-element array takes it as background, and a form alone as title icon.
     */
    public static void attachImageToObject(KImage image, Object target)
    {
        // Any other target, null included, is ignored.
        if (target instanceof KItem) {
            ((KItem) target).setImage(image);
        } else if (target instanceof KForm[]) {
            ((KForm[]) target)[0].setBackgroundImage(image);
        } else if (target instanceof KForm) {
            ((KForm) target).setTitleIcon(image);
        }
    }
}
