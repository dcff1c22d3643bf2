package com.evtevio.spiraapps.languagehandlers;

import com.evtevio.spiraapps.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class HebrewHandler implements StringHandler {

	/**
	 * Built once when the class loads; every key is a single char such as '(' or '?'.
	 */
	private static Map<String, ArabicGlyph> glyphs;
	
	static {
		glyphs = new HashMap<String, ArabicGlyph>() {
			{
				// The five-argument addGlyph puts its arguments in constructor order, here an
				// isolated form first and nulls for the rest.
				addGlyph("(","(\u200f",null,null,null);
				addGlyph(")",")\u200f",null,null,null);
				addGlyph("!","!\u200f",null,null,null);
				addGlyph(".",".\u200f",null,null,null);		
				addGlyph(":",":\u200f",null,null,null);			
				addGlyph("\u060c","\u060c\u200f",null,null,null);
				addGlyph(",",",\u200f",null,null,null); 	
				addGlyph("?","?\u200f",null,null,null); 	
			}
			
			private void addGlyph(final String characters, final String isolatedForm,
					final String finalForm, final String initialForm, final String medialForm) {
				
				put(characters,new ArabicGlyph(characters,isolatedForm,initialForm,finalForm,medialForm));
				
			}
			

			private void addGlyph(final String characters, final String finalForm,
					final String initialForm, final String medialForm) {
				
				put(characters,new ArabicGlyph(characters, characters, initialForm,finalForm,medialForm));
				
			}
			
			

		};
	}
	

	
	

	@Override
	public String formatToDisplay(String input) {	
		// The right single quote is shown as an apostrophe.
		input = input.replace('\u2019', '\'');
		
		input.contains("[");
		StringBuffer sb = new StringBuffer(input);
		// Utils.findNumbers supplies the numbers; each is searched from the end at or before the
		// previous hit and reversed in the buffer, and equal lengths keep input's indexes valid in
		// sb. With 10 and 25 found in a10b25, the result is a01b52.
		String numbersFound[] = Utils.findNumbers(input);
		int position = input.length();
		if (numbersFound.length > 0)  						 
			for (int i=numbersFound.length-1;i>=0;i--) {			
				position = input.lastIndexOf(numbersFound[i],position);
				sb.replace(position, position+numbersFound[i].length(), new StringBuffer(numbersFound[i]).reverse().toString());
			}
		input = sb.toString();
			 
		StringBuilder result = new StringBuilder(input.length());
		int inputLength = input.length();
					
		// The loop reads the string after the reversal, so a digit run is seen in its new order;
		// digits are not in this table and pass through.
		for (int i = 0; i < inputLength; i++) {		
			
			String character = String.valueOf(input.charAt(i));
		
			boolean isLigature = false;
			ArabicGlyph glyphFound = null;
			
			if (character.equals("\u0644") && i + 1 < inputLength) {				
				String character2 = input.substring(i, i+2);
				
				glyphFound = glyphs.get(character2);
				if (glyphFound != null) {
					isLigature = true;
					character = character2;
				}
			
			}
			
			if (!isLigature)
				glyphFound = glyphs.get(character);
			
			// Any char outside the table, including every Hebrew letter, is copied as is.
			if (glyphFound == null) {
				result.append(character);								
			} else {
				
				// A neighbour joins when it is a table character that can join on that side; none,
				// or one outside the table, does not. The lookups use single chars, not ligature keys.
				boolean glyphPreviousCanConnectToNext = false;
				boolean glyphNextCanConnectToPrevious = false;
				if (i > 0 && glyphs.containsKey(String.valueOf(input.charAt(i - 1)))) {
					glyphPreviousCanConnectToNext = glyphs.get(String.valueOf(input.charAt(i - 1)))
							.canConnectToNext();
				}
				if (i < inputLength -1 && glyphs.containsKey(String.valueOf(input.charAt(i + 1)))) {
					glyphNextCanConnectToPrevious = glyphs.get(String.valueOf(input.charAt(i + 1)))
							.canConnectToPrevious();
				}

				// Each glyph is appended once, in the form its neighbours call for; the table has
				// only isolated forms, so punctuation gains the right-to-left mark.
				if (glyphPreviousCanConnectToNext && glyphNextCanConnectToPrevious && glyphFound.canConnectToBoth())
					result.append(glyphFound.getMedialForm());
				else if (glyphPreviousCanConnectToNext && glyphFound.canConnectToPrevious())
					result.append(glyphFound.getFinalForm());
				else if (glyphNextCanConnectToPrevious && glyphFound.canConnectToNext())
					result.append(glyphFound.getInitialForm());
				else
					result.append(glyphFound.getIsolatedForm());
				if (isLigature)
					i += glyphFound.getCharacters().length() - 1;
				
			}
		}
		
		
		return result.toString();
		
				
	}
	
	@Override
	public String formatInput(String input) {
		return input;
	}

	@Override
	public String reversreInput(String input) {
		return input;
	}
	

}
