package com.evtevio.spiraapps.languagehandlers;

import java.util.Locale;

public class GujratiHandler implements StringHandler{
	
	private boolean isGujaratiSupported = false;
	
	public GujratiHandler() {
		for (Locale locale :  Locale.getAvailableLocales()) {
	       if ( locale.getLanguage().equalsIgnoreCase("GU") ){
	    	   isGujaratiSupported = true;
	    	   break;
	       }
	    }
	}

	@Override
	public String formatToDisplay(String input) {
		if (isGujaratiSupported) return input;
		
		String result = "";
		try{
			StringBuffer sb = new StringBuffer();
			for (int i=0;i<input.length();i++)
			  {
			    char c = input.charAt(i);
			    if (c!='\u0abf' || i<=0)
			    {
			      sb.append(c);
			    }
			    else
			    {
			      // sb holds exactly i chars at this point, so index i-1 lies just before the last
			      // char appended.
			      sb.insert(i-1, c);
			    }
			  }
			result = sb.toString();
		}catch(Exception e){
			e.printStackTrace();
		}
			return result;
			
			
		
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
