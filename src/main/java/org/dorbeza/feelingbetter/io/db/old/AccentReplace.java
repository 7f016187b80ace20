/*
 * Repairs column values whose accented letters were badly decoded, swapping each bad character for
 * the letter it stands for. A static block fills two tables. replacements gives, per column, the
 * bad-to-good character pairs allowed there, and gRepl holds the same pairs as regex strings.
 * replaceBadAccents applies only those gRepl entries whose good letter is registered for the
 * column.
 */
package org.dorbeza.feelingbetter.io.db.old;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorbeza.feelingbetter.io.db.old.Adh.Headers;

public class AccentReplace {

	/**
	 * Initialised before the static block runs, since static fields and blocks execute in textual
	 * order and add() needs this map.
	 */
	private static HashMap<Headers, HashMap<Character, Character>> replacements = new HashMap<>();
	private static HashMap<String, String> gRepl;
	/**
	 * Notes and Profession are listed here but get no add() registration, so replaceBadAccents
	 * returns their values unchanged.
	 */
	private static List<Headers> sensitiveH;

	/**
	 * Creates a column's map on first use; registering the same bad character again for a column
	 * overwrites its earlier replacement.
	 */
	private static void add(char badAccent, char replacement, Headers ... cols) {
		for (Headers col : cols) {
			HashMap<Character, Character> map = replacements.get(col);
			if (map == null) {
				map = new HashMap<>();
				replacements.put(col, map);
			}
			map.put(badAccent, replacement);
		}
		
	}
	
	static {
		
		// Badly decoded characters and the accented letters they stand for
		add('\u042a', '\u00e9', Headers.Prenom, Headers.Adresse, Headers.CT_Etat);
		add('\u042e', '\u00e8', Headers.Prenom, Headers.Adresse, Headers.Complement);
		
		add('\u042b', '\u00ea', Headers.Prenom);
		
		add('\u0429', '\u00eb', Headers.Prenom);
		add('\u044e', '\u00e7', Headers.Prenom);
		add('\u0424', '\u00e2', Headers.Complement);
		add('\u0423', '\u00e0', Headers.Prenom);
		add('\u0491', '\u00ef', Headers.Prenom);
		add('\u0407', '\u00ee', Headers.Prenom, Headers.Adresse);
		add('\u00b6', '\u00f4', Headers.Prenom, Headers.Adresse);
		add('\u0456', '\u00fc', Headers.Prenom);
		
		add('+', '\u00c9', Headers.CT_Etat);
		
		add('\u00a6', '\u00b0', Headers.Complement);
		
		gRepl = new HashMap<>();
		sensitiveH = Arrays.asList(Headers.Prenom, Headers.Adresse, Headers.Complement, Headers.Notes, Headers.Profession, Headers.CT_Etat);
		gRepl.put("\u042a", "\u00e9");
		gRepl.put("\u042e", "\u00e8");
		
		gRepl.put("\u042b", "\u00ea");
		
		gRepl.put("\u0429", "\u00eb");
		gRepl.put("\u044e", "\u00e7");
		gRepl.put("\u0424", "\u00e2");
		gRepl.put("\u0423", "\u00e0");
		gRepl.put("\u0491", "\u00ef");
		gRepl.put("\u0407", "\u00ee");
		gRepl.put("\u00b6", "\u00f4");
		gRepl.put("\u0456", "\u00fc");
		
		// keys are regular expressions, so '+' is escaped
		gRepl.put("\\+", "\u00c9");
		
		gRepl.put("\u00a6", "\u00b0");
		
	}
	
	/**
	 * A null value passes through. A column gets only the replacements registered for it.
	 */
	public static String replaceBadAccents(Headers col, String value) {
		String newValue = value;
		HashMap<Character, Character> colRepl = replacements.get(col);
		if (value != null && sensitiveH.contains(col) && colRepl != null) {
			// HashMap order is unspecified, but no good letter is also a key, so one replacement
			// never produces text that a later entry would change.
			for (Map.Entry<String, String> e : gRepl.entrySet()) {
				String from = e.getKey();
				String to = e.getValue();
				// each replacement text comes from one bad character: skip those not registered for col
				if (!colRepl.containsValue(to.charAt(0))) continue;
				newValue = newValue.replaceAll(from, to);
			}
		}
		return newValue;
	}
	
}
