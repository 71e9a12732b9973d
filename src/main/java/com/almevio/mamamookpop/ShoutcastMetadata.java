/*
 * Holds one parsed SHOUTcast status line. parse takes the text between the body tags, splits it
 * into six numeric fields and a title, and passes the title through decodeEntities; any mismatch
 * returns null instead of throwing. empty() gives a shared placeholder whose counts are -1 and
 * whose status is 0, so it reads as offline.
 */
package com.almevio.mamamookpop;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a SHOUTcast stream as its /7.html page reports it:
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 */
final class ShoutcastMetadata {
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(-1, 0, -1, -1, -1, -1, "");
	/**
	 * The reluctant .*? stops at the first closing body tag. DOTALL lets the body span lines, and
	 * CASE_INSENSITIVE also accepts upper-case tags.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	final int currentListeners;
	/** Non-zero when the stream is online. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** @return the song title, "" when there is none; never null */
	String getSongTitle() {
		return songTitle;
	}

	/** @return the one shared "no metadata" instance; callers compare with == */
	static ShoutcastMetadata empty() {
		return EMPTY;
	}

	/**
	 * Parses a /7.html page.
	 *
	 * @return the metadata, or null if the body is not a 7-field status line
	 */
	static ShoutcastMetadata parse(String html) {
		Matcher matcher = BODY.matcher(html);
		if (!matcher.find()) {
			return null;
		}
		// The song title is the last field and may itself contain commas.
		String[] fields = matcher.group(1).trim().split(",", 7);
		// With limit 7, "3,1,5,100,4,128,A, B" gives the title "A, B"; a line with fewer fields,
		// e.g. "1,1,5", returns null.
		if (fields.length != 7) {
			return null;
		}
		try {
			// Each numeric field is trimmed, so " 128 " parses; a non-number returns null through
			// the catch.
			return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
					decodeEntities(fields[6]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Decodes numeric character references and the common named entities; leaves anything else as it is. */
	static String decodeEntities(String text) {
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '&') {
				int semicolon = text.indexOf(';', i);
				// Needs at least one character between & and the next ';'. A lone "&" and "&;" are
				// copied literally, and so is "A & B;", because " B" is no known entity.
				String decoded = semicolon > i + 1 ? decodeEntity(text.substring(i + 1, semicolon)) : null;
				if (decoded != null) {
					out.append(decoded);
					// Jumps past the ';' so the entity's characters are not copied as well.
					i = semicolon + 1;
					continue;
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	private static String decodeEntity(String name) {
		if (name.charAt(0) == '#') {
			try {
				// Both "#x41" and "#65" give "A". A bad number such as "#xZZ", a bare "#" or a
				// code point beyond Unicode throws IllegalArgumentException, which yields null.
				boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
				int code = hex ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
				return new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		switch (name) {
		case "amp":
			return "&";
		case "lt":
			return "<";
		case "gt":
			return ">";
		case "quot":
			return "\"";
		case "apos":
			return "'";
		case "nbsp":
			// Gives the non-breaking space character, not a plain space.
			return "\u00a0";
		default:
			return null;
		}
	}
}
