/*
 * Represents a known user entry with a name, an identifier and a last-use time. It provides a
 * display name and a most-recent-first sort order.
 */
package com.elronor.android.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class User implements Comparable<User> {
	public String UNAME;
	public String GUID;
	public String lastUsed;
	
	private static SimpleDateFormat formatter = new SimpleDateFormat("dd MMM HH:mm:ss");
	
	public String getName() {
		String name;
		// When UNAME is null or empty, the name falls back to a fixed prefix plus lastUsed read as
		// epoch milliseconds. A null or unparseable lastUsed shows time zero.
		if(UNAME != null && !"".equals(UNAME)) {
			name = UNAME;
		}else {
			Calendar cal = Calendar.getInstance();
            try{
                cal.setTimeInMillis(Long.valueOf(lastUsed));
            }catch(NumberFormatException e){
                cal.setTimeInMillis(0);
            }
			String dateString = formatter.format(cal.getTime());
			name = "OneID used: " + dateString;
		}
		return name;
	}
	
	// most recently used first
	public int compareTo(User t) {
		Long thisUsed;
        try{
            thisUsed = Long.valueOf(this.lastUsed);
        }catch(NumberFormatException e){
            thisUsed = new Long(0);
        }
        Long tUsed;
        try{
            tUsed = Long.valueOf(t.lastUsed);
        }catch(NumberFormatException e){
            tUsed = new Long(0);
        }
		// A null or unparseable lastUsed counts as 0, so those users sort after any with a
		// positive timestamp. Comparing t against this reverses the order, so 2000 sorts before
		// 1000.
		return tUsed.compareTo(thisUsed);
    }
}
