/*
 * Wraps an HTML page as a string and edits it by plain text replacement. fillFormWithCurrValues
 * reads the settings in the "prirotra.com.crittercam_preferences" shared preferences through
 * PicTaker.getParameterStringValue. For each setting that has a value, it adds checked, selected
 * or value attributes to the matching form element, so the page loads with the stored state. A
 * match needs the attribute text to be exact, including the trailing space. A tag that doesn't
 * match is left as it is.
 */
package prirotra.com.crittercam.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import prirotra.com.crittercam.PicTaker;

public class  HTMLString {

	private String htmlString=null;
	 public HTMLString(String s) {
		htmlString=s;
	}
	 
	 
	 public HTMLString replace(String findString,String replacementString){
		// String.replace changes every occurrence, not just the first, and then returns this
		// object so calls can be chained.
		htmlString=htmlString.replace(findString, replacementString);
		return this; 
	 }//end replace
	 
	 
	/** search and replace the HTML String for input form elements, updated with correct *
	 *  form state. This is prevents needing to do this in client side JS code. 
	 *
	 */
	public HTMLString fillFormWithCurrValues(Context context){
		
		// htmlStr always refers to this object, because replace changes it in place and returns
		// it.
		HTMLString htmlStr=this;
		SharedPreferences sp = context.getSharedPreferences("prirotra.com.crittercam_preferences", Context.MODE_PRIVATE);
		//camera choice
		String s = PicTaker.getParameterStringValue(sp,"camChoice" );
		// A stored camChoice of -1 is shown as the camChoice2 radio button.
		if(s!= null && s.equalsIgnoreCase("-1")) s = "2";
		
		if(s!= null){
			htmlStr = htmlStr.replace("id=\"camChoice" +s +  "\" ", "id=\"camChoice"+s +"\"  checked ");
			
		}//end if

		//flash
		s = PicTaker.getParameterStringValue(sp,"flash" );
		if( s!= null){
			
			htmlStr = htmlStr.replace("value=\"flash" + s +  "\" ", "value=\"flash"+s +"\"  selected=\"selected\"");
			
		}//end if
		
		//lapseType
		s = PicTaker.getParameterStringValue(sp,"lapseType" );
		if( s!= null){
			
			htmlStr = htmlStr.replace("id=\"lapseType" + s +  "\" ", "id=\"lapseType"+s +"\"  checked ");
			
		}
		//interval
		s = PicTaker.getParameterStringValue(sp,"interval" );
		if( s!= null){
			// Text fields get a value attribute placed right after the name attribute,
			// HTML-encoded so quotes in the stored text cannot end the attribute early.
			htmlStr = htmlStr.replace( "name=\"" +"interval"+  "\" " , "name=\"interval"+ "\" value=\""+ TextUtils.htmlEncode(s) + "\" ");
			
		}//end if
		
		//rate
		s = PicTaker.getParameterStringValue(sp,"rate" );
		if( s!= null){
			
			htmlStr = htmlStr.replace( "name=\"" +"rate"+  "\" " , "name=\"rate"+ "\" value=\""+ TextUtils.htmlEncode(s) + "\" ");
			
		}//end if
		
		//sens
		s = PicTaker.getParameterStringValue(sp,"sens" );
		if( s!= null){
			
			htmlStr = htmlStr.replace("id=\"sens" + s +  "\" ", "id=\"sens"+s +"\"  selected=\"selected\"");
			
		}
				
		//trigger
		s = PicTaker.getParameterStringValue(sp,"triggerMethod" );
		if( s!= null){
			
			// Trigger ids end in "1": for example, a stored value of x selects id="triggerx1".
			htmlStr = htmlStr.replace("id=\"trigger" + s +  "1\" ", "id=\"trigger"+s +"1\"  selected=\"selected\"");
			
		}


		//restartuponboot
		s = PicTaker.getParameterStringValue(sp,"restartUponBoot" );
		if( s!= null){
			
			// The box is checked only when the stored value is "true", ignoring case; any other
			// value leaves it unchecked.
			if("true".equalsIgnoreCase( s  ) )
			htmlStr = htmlStr.replace( "value=\""+"restartuponboot"+  "\" " ,
				"value=\""+"restartuponboot"+ "\" "   + " checked ");
			
		}

		//cast device if any
		 s = PicTaker.getParameterStringValue(sp,"castDest" );
		if( s!= null){
			
			// This matches any tag on the page whose value equals the stored string, so every tag
			// with that value becomes selected.
			htmlStr = htmlStr.replace("value=\"" + s +  "\" ", 
					"value=\""+s +"\"  selected=\"selected\"");
			
		}
		
	//camScene
		 s = PicTaker.getParameterStringValue(sp,"camScene" );
		 if( s!= null){
			 
			 htmlStr = htmlStr.replace("value=\"" + s +  "\" ", 
					 "value=\""+s +"\"  selected=\"selected\"");
			 
		 }
		 
		 
		 //image rotation
		 s = PicTaker.getParameterStringValue(sp,"imageRotate" );
		 // A rotation of -1 selects the option whose value is "rotateauto".
		 if(s!= null && s.equalsIgnoreCase("-1"))
			 s="auto";

		 if( s!= null){
			 
			 htmlStr = htmlStr.replace("value=\"" +"rotate"+ s +  "\" ", 
					 "value=\"" +"rotate"+s +"\"  selected=\"selected\"");
			 
		 }


		 //startHH
		 s = PicTaker.getParameterStringValue(sp,"startHH" );
		 // Only the last two characters are kept: for example, "0907" becomes "07". A value
		 // shorter than two characters makes substring throw StringIndexOutOfBoundsException.
		 if( s!= null){
			//TODO: replace this with string format function, remove the -2 magic number
			 htmlStr = htmlStr.replace("name=\"" +"startHH"+  "\" ", 
					 "name=\"startHH\" value=\""+TextUtils.htmlEncode(s.substring(s.length()-2 )) +"\" ");
			 
		 }
		 
		 //startMM
		 s = PicTaker.getParameterStringValue(sp,"startMM" );
		 if( s!= null){
			 
			 htmlStr = htmlStr.replace("name=\"" +"startMM"+  "\" ", 
					 "name=\"startMM\" value=\""+TextUtils.htmlEncode(s.substring(s.length()-2 )) +"\" ");
			 
		 }//end if startMM

		 //endHH
		 s = PicTaker.getParameterStringValue(sp,"endHH" );
		 if( s!= null){
			 
			 htmlStr = htmlStr.replace("name=\"" +"endHH"+  "\" ", 
					 "name=\"endHH\" value=\""+TextUtils.htmlEncode(s.substring(s.length()-2 )) +"\" ");
			 
		 }//end endHH
		 
		 //endMM
		 s = PicTaker.getParameterStringValue(sp,"endMM" );
		 if( s!= null){
			 
			 htmlStr = htmlStr.replace("name=\"" +"endMM"+  "\" ", 
					 "name=\"endMM\" value=\""+TextUtils.htmlEncode(s.substring(s.length()-2 )) +"\" ");
			 
		 }//end endMM
		
		return htmlStr;
	}//end fillFormWithCurrValues

	
	@Override
	public String toString() {
		// Returns the page with all replacements applied so far.
		return this.htmlString;
	}
	
	
}//end class
