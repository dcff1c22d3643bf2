package com.evtevio.spiraapps.languagehandlers;

import com.evtevio.spiraapps.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ArabicHandler implements StringHandler {
	
	

	private static Map<String, ArabicGlyph> glyphs;
	
	static {
		glyphs = new HashMap<String, ArabicGlyph>() {
			{
		        addGlyph("\u0621", null, null,null);
		        addGlyph("\u0622", "\ufe82", null,null);
		        addGlyph("\u0623", "\ufe84", null,null);
		        addGlyph("\u0624", "\ufe86", null,null);
		        addGlyph("\u0625", "\ufe88", null,null);
		        addGlyph("\u0626", "\ufe8a", "\ufe8b","\ufe8c");
		        addGlyph("\u0627", "\ufe8e", null,null);
		        addGlyph("\u0628", "\ufe90", "\ufe91","\ufe92");
		        addGlyph("\u0629", "\ufe94", null,null);
		        addGlyph("\u062a", "\ufe96", "\ufe97","\ufe98");
		        addGlyph("\u062b", "\ufe9a", "\ufe9b","\ufe9c");
		        addGlyph("\u062c", "\ufe9e", "\ufe9f","\ufea0");
		        addGlyph("\u062d", "\ufea2", "\ufea3","\ufea4");
		        addGlyph("\u062e", "\ufea6", "\ufea7","\ufea8");
		        addGlyph("\u062f", "\ufeaa", null,null);
		        addGlyph("\u0630", "\ufeac", null,null);
		        addGlyph("\u0631", "\ufeae", null,null);
		        addGlyph("\u0632", "\ufeb0", null,null);
		        addGlyph("\u0633", "\ufeb2", "\ufeb3","\ufeb4");
		        addGlyph("\u0634", "\ufeb6", "\ufeb7","\ufeb8");
		        addGlyph("\u0635", "\ufeba", "\ufebb","\ufebc");
		        addGlyph("\u0636", "\ufebe", "\ufebf","\ufec0");
		        addGlyph("\u0637", "\ufec2", "\ufec3","\ufec4");
		        addGlyph("\u0638", "\ufec6", "\ufec7","\ufec8");
		        addGlyph("\u0639", "\ufeca", "\ufecb","\ufecc");
		        addGlyph("\u063a", "\ufece", "\ufecf","\ufed0");
		        addGlyph("\u0641", "\ufed2", "\ufed3","\ufed4");
		        addGlyph("\u0642", "\ufed6", "\ufed7","\ufed8");
		        addGlyph("\u0643", "\ufeda", "\ufedb","\ufedc");
		        addGlyph("\u0644", "\ufede", "\ufedf","\ufee0");
		        addGlyph("\u0645", "\ufee2", "\ufee3","\ufee4");
		        addGlyph("\u0646", "\ufee6", "\ufee7","\ufee8");
		        addGlyph("\u0647", "\ufeea", "\ufeeb","\ufeec");
		        addGlyph("\u0648", "\ufeee", null,null);
		        addGlyph("\u0649", "\ufef0", null,null);
		        addGlyph("\u064a", "\ufef2", "\ufef3","\ufef4");

		        // Ligature keys use the five-argument form, isolated then final, with no initial
		        // or medial form, so a ligature joins only to a preceding char.
		        addGlyph("\u0644\u0622", "\ufef5", "\ufef6",null,null);
		        addGlyph("\u0644\u0623", "\ufef7", "\ufef8",null,null);
		        addGlyph("\u0644\u0625", "\ufef9", "\ufefa",null,null);
		        addGlyph("\u0644\u0627", "\ufefb", "\ufefc",null,null);

				addGlyph(",","\u060c",null,null,null);
				addGlyph(";","\u061b",null,null,null);
				addGlyph("?","\u061f",null,null,null);
				addGlyph("?","\u061f",null,null,null);
				addGlyph("-","\u0640",null,null,null);
				addGlyph("%","\u066a",null,null,null);
				addGlyph(")",")\u200f",null,null,null);
				addGlyph("!","!\u200f",null,null,null);
				addGlyph(".",".\u200f",null,null,null);		
				addGlyph(":",":\u200f",null,null,null);			
				addGlyph("\u060c","\u060c\u200f",null,null,null);
				addGlyph(",",",\u200f",null,null,null); 	
				
			    addGlyph("0","\u0660",null,null,null);
				addGlyph("1","\u0661",null,null,null);
				addGlyph("2","\u0662",null,null,null);
				addGlyph("3","\u0663",null,null,null);
				addGlyph("4","\u0664",null,null,null);
				addGlyph("5","\u0665",null,null,null);
				addGlyph("6","\u0666",null,null,null);
				addGlyph("7","\u0667",null,null,null);
				addGlyph("8","\u0668",null,null,null);
				addGlyph("9","\u0669",null,null,null);
		      		
			}
			
			// Reorders its arguments into the constructor's isolated, initial, final, medial
			// order.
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
	public String formatToDisplay(final String input) {		
		int ind = input.indexOf("[");
		StringBuffer sb = new StringBuffer(input);
		// Utils.findNumbers supplies the numbers; they are handled from last to first, each
		// searched at or before the previous hit, and reversing keeps lengths so indexes in input
		// stay valid in sb. With 12 and 345 found in a12b345, 345 is found at 4 and 12 at 1,
		// giving a21b543.
		String numbersFound[] = Utils.findNumbers(input);
		int position = input.length();
		if (numbersFound != null && numbersFound.length > 0)  						 
			for (int i=numbersFound.length-1;i>=0;i--) {			
				position = input.lastIndexOf(numbersFound[i],position);
				sb.replace(position, position+numbersFound[i].length(), new StringBuffer(numbersFound[i]).reverse().toString());
			}
		String input2 = sb.toString();
			 
		StringBuilder result = new StringBuilder(input2.length());
		int inputLength = input2.length();
					
		for (int i = 0; i < inputLength; i++) {		
			
			String character = String.valueOf(input2.charAt(i));
		
			boolean isLigature = false;
			ArabicGlyph glyphFound = null;
			
			if (character.equals("\u0644") && i + 1 < inputLength) {				
				String character2 = input2.substring(i, i+2);
				
				glyphFound = glyphs.get(character2);
				if (glyphFound != null) {
					isLigature = true;
					character = character2;
				}
			
			}
			
			if (!isLigature)
				glyphFound = glyphs.get(character);
			
			if (glyphFound == null) {
				result.append(character);								
			} else {
				
				// A neighbour joins when it is a table character that can join on that side; none,
				// or one outside the table, does not. The lookups use single chars, not ligature keys.
				boolean glyphPreviousCanConnectToNext = false;
				boolean glyphNextCanConnectToPrevious = false;
				if (i > 0 && glyphs.containsKey(String.valueOf(input2.charAt(i - 1)))) {
					glyphPreviousCanConnectToNext = glyphs.get(String.valueOf(input2.charAt(i - 1)))
							.canConnectToNext();
				}
				if (i < inputLength -1 && glyphs.containsKey(String.valueOf(input2.charAt(i + 1)))) {
					glyphNextCanConnectToPrevious = glyphs.get(String.valueOf(input2.charAt(i + 1)))
							.canConnectToPrevious();
				}

				// Each glyph is appended once, in the form its neighbours call for.
				if (glyphPreviousCanConnectToNext && glyphNextCanConnectToPrevious && glyphFound.canConnectToBoth())
					result.append(glyphFound.getMedialForm());
				else if (glyphPreviousCanConnectToNext && glyphFound.canConnectToPrevious())
					result.append(glyphFound.getFinalForm());
				else if (glyphNextCanConnectToPrevious && glyphFound.canConnectToNext())
					result.append(glyphFound.getInitialForm());
				else
					result.append(glyphFound.getIsolatedForm());
				// A ligature has consumed two chars, so i moves past the second one.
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
