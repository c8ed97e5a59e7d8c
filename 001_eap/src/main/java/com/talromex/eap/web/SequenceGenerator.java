/*
 * Hands out numbered strings made of a type prefix plus a static counter, with a synchronized
 * method guarding the reset and the increment.
 */
package com.talromex.eap.web;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates sequence numbers that restart at 1 when the day changes.
 */
public class SequenceGenerator
{
	/**
	 * Holds the Calendar weekday (1 to 7) of the last reset; the first call on a different weekday
	 * resets the counter.
	 */
	private static int date = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	private static AtomicLong currentCode = new AtomicLong();
	
	public static String get()
	{
		return get("");
	}
	
	public static synchronized String get(String type)
	{
		if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == date)
		{
			long code = currentCode.addAndGet(1);
			// With type "A" and a counter at 41, this returns "A42"; a null type becomes the
			// prefix "null".
			return new StringBuilder(String.valueOf(type)).append(code).toString();
		} else
		{
			// The counter is set to 1 and 1 is returned, so the next call on the same weekday
			// yields 2.
			currentCode.set(1);
			date = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			return new StringBuilder(String.valueOf(type)).append(1).toString();
		}
	}
	
	public static void main(String[] args)
	{
		System.out.println(get());
	}

}
