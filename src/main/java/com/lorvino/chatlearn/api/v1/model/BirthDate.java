/*
 * Holds a birth date built from an age, a Date or yyyy-MM-dd text, and reports the age in whole
 * years. MM/dd/yyyy text has its own parser, and both parsers return null on bad input instead of
 * throwing.
 */
package com.lorvino.chatlearn.api.v1.model;

import android.support.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BirthDate
{
	private Date date;

	public BirthDate(int age_)
	{
		age(age_);
	}

	public BirthDate(Date date_)
	{
		date = date_;
	}

	public BirthDate(String in)
	{
		// Input must parse: byString returns null on failure, and reading .date from that null
		// throws NullPointerException.
		date = byString(in).date;
	}

	@Nullable
	public static BirthDate byString(String in)
	{
		DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
		BirthDate ret = null;
		try
		{
			org.joda.time.DateTime dt = dtf.parseDateTime(in);
			ret = new BirthDate(dt.toDate());
		}
		catch(IllegalArgumentException ignored) { }
		return ret;
	}

	@Nullable
	public static BirthDate byFacebookString(String in)
	{
		DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy");
		BirthDate ret = null;
		try
		{
			org.joda.time.DateTime dt = dtf.parseDateTime(in);
			ret = new BirthDate(dt.toDate());
		}
		catch(IllegalArgumentException ignored) { }
		return ret;
	}

	public int age()
	{
		Calendar c = Calendar.getInstance();
		LocalDate now = new LocalDate(c.getTime().getTime());
		LocalDate birth = new LocalDate(date.getTime());
		// Counts whole years only, so a birth date one day short of the 30th birthday gives 29.
		return Years.yearsBetween(birth, now).getYears();
	}

	public void age(int age_)
	{
		// Создаём фальшивую дату рождения, такую, чтобы возраст при вычислении всегда совпадал с указанным.
		Calendar c = Calendar.getInstance();
		LocalDate now = new LocalDate(c.getTime().getTime());
		// The date falls exactly age_ years before today, so age() returns age_ until the next
		// anniversary of that day.
		LocalDate fake_birth = now.minusYears(age_);
		date = fake_birth.toDate();
	}

	public Date date()
	{
		return date;
	}

	public void date(Date date_)
	{
		date = date_;
	}

	public String toString()
	{
		// java.util.Date counts years from 1900 and months from 0, which is why the year gets 1900
		// added and the month gets 1 added.
		return String.format("%04d-%02d-%02d", date.getYear()+1900, date.getMonth()+1, date.getDate());
	}
}
