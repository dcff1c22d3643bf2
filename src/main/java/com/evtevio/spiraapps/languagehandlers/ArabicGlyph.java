package com.evtevio.spiraapps.languagehandlers;

import java.util.Formatter;

/**
 * One character or two-character ligature with its presentation forms; a null form means the glyph
 * cannot join on that side.
 */
public class ArabicGlyph {
	
	private String characters;
	private String isolatedForm;
	private String initialForm;
	private String finalForm;
	private String medialForm;
	
	public ArabicGlyph(final String characters, final String isolatedForm, final String initialForm, 
			final String finalForm, final String medialForm) {
		
		this.characters = characters;
		this.isolatedForm = isolatedForm;
		this.initialForm = initialForm;
		this.finalForm = finalForm;
		this.medialForm = medialForm;
		
	}
	
	public boolean isLigature() {
		return characters.length() > 1;
	}
	
	public boolean canConnectToPrevious() {
		return finalForm != null;
		
	}
	
	public boolean canConnectToNext() {
		return initialForm != null;
		
	}
	
	public boolean canConnectToBoth() {
		return medialForm != null;
		
	}

	public String getCharacters() {
		return characters;
	}

	public String getIsolatedForm() {
		return isolatedForm;
	}
	
	public String getInitialForm() {
		return initialForm;
	}

	public String getFinalForm() {
		return finalForm;
	}

	public String getMedialForm() {
		return medialForm;
	}

	/**
	 * Hash and equality use only characters, so a map keyed by glyph treats glyphs with equal text
	 * as the same whatever their forms.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((characters == null) ? 0 : characters.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ArabicGlyph other = (ArabicGlyph) obj;
		if (characters == null) {
			if (other.characters != null)
				return false;
		} else if (!characters.equals(other.characters))
			return false;
		return true;
	}
	
	public static String dumpUnicode(final String input) {
		StringBuilder result = new StringBuilder();
		for (char c : input.toCharArray()) {
			// A new Formatter per char; its output is appended through toString().
			result.append(new Formatter().format("\\u%04x", (int) c));
			result.append("\n");
		}
		return result.toString();
	}

	@Override
	public String toString() {
		return "ArabicGlyph [characters=" + dumpUnicode(characters)
				+ ", isLigature()=" + isLigature() + ", canConnectToPrevious()="
				+ canConnectToPrevious() + ", canConnectToNext()="
				+ canConnectToNext() + ", canConnectToBoth()=" + canConnectToBoth()
				+ "]";
	}
	
}
