/*
 * Formats the current instant in UTC as fixed-width text that runs from year down to second.
 * Because of that order, sorting the strings as text sorts them in time.
 */
package brarevan;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * UTC time in sortable text formats.
 */
public final class ThinTime
{
	/**
	 * DateTimeFormatter is immutable and thread-safe, so these shared constants can be used from
	 * any thread.
	 */
	private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	private ThinTime()
	{
	}

	/** "yyyy-MM-dd HH:mm:ss" in UTC. */
	public static String nowUtc ()
	{
		return ZonedDateTime.ofInstant(Instant.now(), ZoneOffset.UTC).format(DATETIME);
	}

	/** "yyyy-MM-dd" in UTC. */
	public static String todayUtc ()
	{
		return ZonedDateTime.ofInstant(Instant.now(), ZoneOffset.UTC).format(DAY);
	}
}
