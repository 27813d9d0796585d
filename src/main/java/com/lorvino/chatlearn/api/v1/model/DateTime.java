/*
 * Wraps a java.util.Date and converts it to and from yyyy-MM-dd HH:mm:ss text in the default time
 * zone.
 */
package com.lorvino.chatlearn.api.v1.model;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTime {

	Date date;

	public DateTime(Date dt){
		date = dt;
	}

	public static DateTime byString(String dt){
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		// Unlike the BirthDate parsers, nothing catches a bad string here, so the
		// IllegalArgumentException reaches the caller.
		org.joda.time.DateTime dateTime = fmt.parseDateTime(dt);
		return new DateTime(dateTime.toDate());
	}

	public String toString(){
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		return fmt.print(date.getTime());
	}

	public org.joda.time.DateTime getDate() {
		return new org.joda.time.DateTime(date);
	}
}
