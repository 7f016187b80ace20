package org.dorbeza.feelingbetter.model;

import static org.dorbeza.feelingbetter.ui.generic.UIHelper.logger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class CoursHelper {

	public final static String JOUR_SEP = ",";
	public final static String[] ALL_FRENCH_DAYS = new String[] { "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche" };
	
	/**
	 * Accepts only the seven lowercase names in ALL_FRENCH_DAYS. Any other string throws
	 * IllegalStateException, which callers catch so they can skip that day.
	 */
	public static int frenchDayToCalendar(String fr) {
		switch (fr) {
		case "lundi" : return Calendar.MONDAY;
		case "mardi" : return Calendar.TUESDAY;
		case "mercredi" : return Calendar.WEDNESDAY;
		case "jeudi" : return Calendar.THURSDAY;
		case "vendredi" : return Calendar.FRIDAY;
		case "samedi" : return Calendar.SATURDAY;
		case "dimanche" : return Calendar.SUNDAY;
		default : throw new IllegalStateException();
		}
	}
	
	/** A null value or ".*" stands for every day of the week. */
	public static String[] getJours(String jours) {
		return jours == null || jours.equals(".*") ? ALL_FRENCH_DAYS : jours.split(JOUR_SEP);
	}
	
	/**
	 * Returns the earliest midnight, on one of the listed days, from the day of max(d, begin)
	 * on. Returns null when begin is after end, when d is after end, or when no day name is
	 * recognised.
	 */
	public static Date firstCoursAfter(Date d, Date begin, Date end, String jours) {
		if (begin.after(end) || d.after(end)) return null;
		if (d.before(begin)) d = begin;
		Date res = null;
		Calendar c = Calendar.getInstance();
		String[] jj = getJours(jours);
		System.out.println(Arrays.toString(jj));
		for (String jour : jj) {
			// The time of day is cleared, so each candidate is a midnight.
			c.setTime(d);c.set(Calendar.HOUR_OF_DAY, 0);c.set(Calendar.MINUTE, 0);c.set(Calendar.SECOND, 0);c.set(Calendar.MILLISECOND, 0);
			Date day = c.getTime();
			try {
				// Setting DAY_OF_WEEK stays inside the calendar's current week, which starts on
				// the locale's first day, so the result can fall before begin or d.
				c.set(Calendar.DAY_OF_WEEK, frenchDayToCalendar(jour));
			} catch (Exception e) {
				logger.logWarning("Got unknown day: "+jour, null);
				continue;
			}
			// A midnight before begin, or before d's own day, moves one week on. This includes
			// begin's own day when begin has a time of day.
			if (c.getTime().before(begin) || c.getTime().before(day)) c.add(Calendar.WEEK_OF_YEAR, 1);
			// One added week should always reach begin, so this only logs.
			if (c.getTime().before(begin)) {
				logger.logWarning("Incorrect date: "+c.getTime()+" not after "+begin+" (jours "+jours+")", null);
			}
			Date next = c.getTime();
			// The earliest candidate across all listed days wins.
			if (res == null || res.after(next)) res = next; 
		}
		return res;
	}
	
	/**
	 * Returns a sorted set of every listed weekday from begin to end, keeping begin's time of day.
	 * Returns null for a null bound or when begin is after end, and an empty set when no day is
	 * recognised. Repeated day names add nothing.
	 */
	public static Set<Date> instances(Date begin, Date end, String jours) {
		if (begin == null || end == null || begin.after(end)) return null;
		SortedSet<Date> res = new TreeSet<>();
		Calendar c = Calendar.getInstance();
		
		for (String jour : getJours(jours)) {
			c.setTime(begin);
			try {
				c.set(Calendar.DAY_OF_WEEK, frenchDayToCalendar(jour));
			} catch (RuntimeException e) {
				logger.logWarning("Got unknown day: "+jour, null);
				continue;
			}
			if (c.getTime().before(begin)) c.add(Calendar.WEEK_OF_YEAR, 1);
			if (c.getTime().before(begin)) {
				logger.logWarning("Incorrect date: "+c.getTime()+" not after "+begin+" (jours "+jours+")", null);
			}
			Date next = c.getTime();
			// end itself is included.
			while (next.before(end) || next.equals(end)) {
				res.add(next);
				c.add(Calendar.WEEK_OF_YEAR, 1);
				next = c.getTime();
			}
		}
		return res;
	}

	/**
	 * Both arguments must be non-null, since they are read before instances checks them.
	 */
	public static Set<Date> instancesSQL(java.sql.Date begin, java.sql.Date end, String jours) {
		return instances(new Date(begin.getTime()), new Date(end.getTime()), jours);
	}

	/**
	 * Needs non-null bounds with begin not after end, because a null set cannot seed the Vector.
	 */
	public static ComboBoxModel<Date> getCombo(Date begin, Date end, String jours) {
		Set<Date> dates = instances(begin, end, jours);
		return new DefaultComboBoxModel<Date>(new Vector<Date>(dates));
	}

}
