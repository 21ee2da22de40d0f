package gr.raltarix.experimedia.socialintegrator.objects;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Holds shared formats only and is never instantiated. The Facebook formats are tried in array
 * order. DateFormat.parse(String) may stop before the end of the text, so "y-M-d" would also
 * accept "2012-05-01T10:00:00+0000" and silently drop the time. The full timestamp format must
 * therefore stay first.
 */
final class DateFormats {

	/**
	 * No instances; access is through the static fields only.
	 */
	private DateFormats() {
	}

	/*
	 * Output date format MM/dd/yyyy HH:mm:ss
	 */
	protected static final DateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	/*
	 * Date formats of the Facebook Graph API, tried in this order
	 */
	protected static final DateFormat[] inputFacebookFormats = { new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:sszzzz"), new SimpleDateFormat("y-M-d") };

	/*
	 * Date format of the Twitter API
	 * "EEE MMM dd HH:mm:ss ZZZZZ yyyy"
	 */
	protected static final DateFormat inputTwitterFormat = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);

}
