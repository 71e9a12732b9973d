/*
 * Immutable holder of four tag strings. The constructor replaces each null argument, which a
 * metadata retriever returns for an absent tag, with an empty string.
 */
package com.almevio.mamamookpop;

/**
 * Tags read from an audio file. A missing tag is "".
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title != null ? title : "";
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}
}
