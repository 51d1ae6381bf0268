// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Dates in the user's time zone. The app sends the zone as hours behind UTC, the sign opposite
 * to its GMT label (MainActivity's timezone list): "7" is GMT-7, "0" is GMT, "-5.3" is GMT+5:30,
 * where ".3" means half an hour. ".30" and ".45" are read as minutes too, and ".5" and ".75" as
 * parts of an hour. Anything unreadable counts as UTC.
 */
final class UserTime {
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private UserTime() {
    }

    static ZoneOffset offset(String timezone) {
        if (timezone == null)
            return ZoneOffset.UTC;
        String tz = timezone.trim();
        if (tz.isEmpty())
            return ZoneOffset.UTC;
        try {
            int sign = -1;
            if (tz.startsWith("-")) {
                sign = 1;
                tz = tz.substring(1);
            } else if (tz.startsWith("+")) {
                tz = tz.substring(1);
            }
            String hoursText = tz;
            String fraction = "";
            int dot = tz.indexOf('.');
            if (dot >= 0) {
                hoursText = tz.substring(0, dot);
                fraction = tz.substring(dot + 1);
            }
            int hours = hoursText.isEmpty() ? 0 : Integer.parseInt(hoursText);
            int minutes = 0;
            if (!fraction.isEmpty()) {
                if (!fraction.chars().allMatch(Character::isDigit))
                    return ZoneOffset.UTC;
                String two = (fraction + "0").substring(0, 2);
                minutes = Integer.parseInt(two);
                if (fraction.equals("5") || fraction.equals("75") || minutes >= 60)
                    minutes = (int) Math.round(Double.parseDouble("0." + fraction) * 60);
            }
            int seconds = sign * (hours * 3600 + minutes * 60);
            if (Math.abs(seconds) > 18 * 3600)
                return ZoneOffset.UTC;
            return ZoneOffset.ofTotalSeconds(seconds);
        } catch (RuntimeException e) {
            return ZoneOffset.UTC;
        }
    }

    /** Today for a user in that zone: now in UTC plus the offset. */
    static LocalDate today(String timezone) {
        return LocalDateTime.now(offset(timezone)).toLocalDate();
    }

    /** The job's date for that zone's today. */
    static LocalDate dateOf(JobRecord job, LocalDate today) {
        return today.plusDays(job.day);
    }

    static String at(LocalDate date, String timeOfDay) {
        LocalTime time;
        try {
            time = LocalTime.parse(timeOfDay.trim());
        } catch (RuntimeException e) {
            time = LocalTime.MIDNIGHT;
        }
        return date.atTime(time).format(DATE_TIME);
    }
}
