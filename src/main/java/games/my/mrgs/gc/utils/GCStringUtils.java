/*
 * Turns a registration timestamp into a localized "N years M months D days ago" phrase. It reads
 * the elapsed seconds as an offset from the UTC epoch, so the calendar fields of that instant give
 * whole years, months and days.
 */
package games.my.mrgs.gc.utils;

import android.content.res.Resources;

import games.my.mrgs.MRGS;
import games.my.mrgs.gc.R;

import java.util.Calendar;
import java.util.TimeZone;

@Deprecated
public class GCStringUtils {

  public static String formatRegisterTime(int time, boolean ago, Resources resources) {

    TimeZone tz = TimeZone.getTimeZone("UTC");
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(tz);

    // Elapsed seconds since `time`. For example, 40 days elapsed gives 10 February 1970: year 0,
    // month 1, day 9.
    calendar.setTimeInMillis(((long) MRGS.timeUnix() - time) * 1000l);
    int year = calendar.get(Calendar.YEAR) - 1970;
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DATE) - 1;
    StringBuffer date = new StringBuffer();
    // Any elapsed span under one day is shown as "today".
    if (year == 0 && month == 0 && day == 0) {
      date.append(resources.getString(R.string.today));
    } else {
      if (year > 0) {
        date.append(year).append(" ");
        // The plural form is singular for 1, the few form for 2 to 4, and the many form for 5 or
        // more.
        if (year == 1) {
          date.append(resources.getString(R.string.year));
        } else if (year < 5) {
          date.append(resources.getString(R.string.years));
        } else {
          date.append(resources.getString(R.string.years_many));
        }
        date.append(" ");
      }

      if (month > 0) {
        date.append(month).append(" ");
        if (month == 1) {
          date.append(resources.getString(R.string.month));
        } else if (month < 5) {
          date.append(resources.getString(R.string.months));
        } else {
          date.append(resources.getString(R.string.months_many));
        }
        date.append(" ");
      }

      // Days are shown only within the first year.
      if (day > 0 && year == 0) {
        // Day 21 gives 1 (singular), 22 gives 2 (few), 11 stays 11 (many), and 20 falls back to 20
        // (many).
        int lastDigit = day % 20;
        lastDigit = lastDigit == 0 ? day : lastDigit;
        date.append(day).append(" ");
        if (lastDigit == 1) {
          date.append(resources.getString(R.string.day));
        } else if (lastDigit < 5) {
          date.append(resources.getString(R.string.days));
        } else {
          date.append(resources.getString(R.string.days_many));
        }
        date.append(" ");
      }
      if (ago) {
        date.append(resources.getString(R.string.ago));
      }
    }

    return date.toString();
  }

}
