package com.talrodor.Chatandlearn.utility;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Static logging helpers over android.util.Log. The format is passed through String.format only
 * when arguments are given, so a message with a literal '%' and no arguments is logged as is.
 */
public class AppLog {

	private static final String DEFAULT_TAG = "ChatLearn";

	private AppLog() {
	}

	public static void Log(String tag, String format, Object... args) {
		Log.v(tag(tag), message(format, args));
	}

	public static void Debug(String tag, String format, Object... args) {
		Log.d(tag(tag), message(format, args));
	}

	public static void Info(String tag, String format, Object... args) {
		Log.i(tag(tag), message(format, args));
	}

	public static void Warn(String tag, String format, Object... args) {
		Log.w(tag(tag), message(format, args));
	}

	public static void Error(String tag, String format, Object... args) {
		Log.e(tag(tag), message(format, args));
	}

	/**
	 * Written at the ASSERT level through println, so it never goes through the terrible-failure
	 * handler that Log.wtf calls (which may end the process).
	 */
	public static void wtf(String tag, String format, Object... args) {
		Log.println(Log.ASSERT, tag(tag), message(format, args));
	}

	/**
	 * Logs the message with the exception's stack trace at the error level.
	 */
	public static void handleException(String message, Exception e) {
		Log.e(DEFAULT_TAG, message == null ? "null" : message, e);
	}

	private static String tag(String tag) {
		return tag == null ? DEFAULT_TAG : tag;
	}

	private static String message(String format, Object... args) {
		if (format == null) {
			return "null";
		}
		if (args == null || args.length == 0) {
			return format;
		}
		try {
			return String.format(format, args);
		} catch (IllegalFormatException e) {
			// A broken format must not break the caller; the raw parts are logged instead.
			return format + " " + Arrays.toString(args);
		}
	}
}
