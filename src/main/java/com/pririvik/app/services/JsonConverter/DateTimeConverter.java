/*
 * A Gson adapter that converts Joda DateTime values to and from "yyyy-MM-dd HH:mm:ss" strings,
 * which always hold the UTC wall-clock time. Reading parses the string as UTC and then shifts it
 * to the device's default zone; writing does the reverse. For example, in a UTC+2 zone, the string
 * "… 12:00:00" reads back as 14:00 local time, which is the same instant.
 */
package com.pririvik.app.services.JsonConverter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pririvik.app.util.DateUtils;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateTimeConverter implements JsonDeserializer<DateTime>, JsonSerializer<DateTime> {

	@Override
	public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// The string carries no zone, so UTC is forced here to match what serialize writes.
		DateTime date = DateUtils.parseDateTime(json.getAsString(), "yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC);
		// A null result from the parser passes through as null and is not shifted.
		if (date != null) {
			date = date.toDateTime(DateTimeZone.getDefault());
		}
		return date;
	}

	@Override
	public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
		// The value is converted to UTC before formatting, so the written string never depends on
		// the source value's zone.
		String date = DateUtils.formatDateTime(src.toDateTime(DateTimeZone.UTC), "yyyy-MM-dd HH:mm:ss");
		return new JsonPrimitive(date);
	}
}
