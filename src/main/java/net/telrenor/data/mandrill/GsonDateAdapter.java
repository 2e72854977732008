package net.telrenor.data.mandrill;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Gson adapter for dates written as "yyyy-MM-dd HH:mm:ss" (Mandrill), optionally with a "T"
 * instead of the space and with fractions of a second, which are dropped. The text is read in
 * the adapter's time zone: the one given, or the server's. Also used for the ADS call stats.
 */
public class GsonDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final TimeZone timeZone;

	public GsonDateAdapter() {
		this(TimeZone.getDefault());
	}

	public GsonDateAdapter(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
		return new JsonPrimitive(getFormat().format(date));
	}

	@Override
	public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
		String text = json.getAsString().trim().replace('T', ' ');
		if (text.length() == 0) {
			return null;
		}
		// Fractions of a second (".12345") are cut off before parsing.
		int fraction = text.indexOf('.');
		if (fraction > 0) {
			text = text.substring(0, fraction);
		}
		try {
			return getFormat().parse(text);
		} catch (ParseException e) {
			throw new JsonParseException("Unparseable date: " + json.getAsString(), e);
		}
	}

	private SimpleDateFormat getFormat() {
		SimpleDateFormat format = new SimpleDateFormat(FORMAT);
		format.setTimeZone(timeZone);
		return format;
	}
}
