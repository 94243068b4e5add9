/*
 * Implements the helper predicates that a proxy auto-config script calls: host-name tests, glob
 * matching, DNS lookups and date, time and weekday windows. Each lookup wraps a task, hands it to
 * the shared HandoffThread, blocks until it has run, then reads the address from the task. Time
 * checks read the static calendars now, rangeStart and rangeEnd; each Gmt variant points them at
 * GMT, calls the local check, then replaces them with fresh local calendars, so these calls must
 * not overlap across threads. buildPacScript joins the helper script to the applet named by
 * appletIndex.
 */
package com.pelvaro.client.Ui.applet;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Helper functions for proxy auto-config scripts: the script built by buildPacScript routes each
 * call through the applet named by appletIndex to the methods here, and lookups run on the
 * HandoffThread.
 */
final class ProxyAutoConfig {
   
   /**
    * Every lookup is handed to this thread, and handOff blocks until that thread's loop has run
    * the task, so it must already be running when a lookup is made.
    */
   private HandoffThread runner = null;
   
   /**
    * Static, so shared by all instances; each constructor call replaces them, and local checks
    * compare against the moment now was last replaced, not the moment of the call.
    */
   private static Calendar now 			= null;
   private static Calendar rangeStart	= null;
   private static Calendar rangeEnd		= null;
   
   /**
    * Zone for the temporary calendars that each Gmt variant builds.
    */
   private static TimeZone gmtZone = null;
   private static Calendar gmtNow 			= null;
   private static Calendar gmtRangeStart	= null;
   private static Calendar gmtRangeEnd		= null;
  
   /**
    * Appended directly after "document.applets" in buildPacScript, so it must complete that
    * JavaScript expression by itself.
    */
   private String appletIndex;

   private static final String DAY_SUN="SUN", DAY_MON="MON", DAY_TUE="TUE";
   private static final String DAY_WED="WED", DAY_THU="THU", DAY_FRI="FRI";
   private static final String DAY_SAT="SAT";
   private static final String MONTH_JAN="JAN", MONTH_FEB="FEB", MONTH_MAR="MAR";
   private static final String MONTH_APR="APR", MONTH_MAY="MAY", MONTH_JUN="JUN";
   
   private static final String MONTH_JUL="JUL", MONTH_AUG="AUG", MONTH_SEP="SEP";
   private static final String MONTH_OCT="OCT", MONTH_NOV="NOV", MONTH_DEC="DEC";
   
   /**
    * Defines the PAC helper names as JavaScript wrappers that forward to the applet; tryme runs
    * the script's FindProxyForURL and stores its result in the applet's proxyAddress. dateRange
    * and timeRange forward by argument count up to seven, weekdayRange up to three, and any other
    * count returns undefined.
    */
   private static final String PAC_HELPER_SCRIPT=
		"function tryme(url,host){ var str = FindProxyForURL(url,host); appletName.proxyAddress = str; } "+  
		"function dnsDomainIs(host,domain) { return appletName.dnsDomainIs(host,domain); } "+     
		"function isInNet(host,domain,mask) { return appletName.isInNet(host,domain,mask); } "+
		"function isPlainHostName(host) { return appletName.isPlainHostName(host); } "+ 
		"function shExpMatch(str,shExp) { return appletName.shExpMatch(str,shExp); } "+
		"function isResolvable(host) { return appletName.isResolvable(host); } "+     
		"function localHostOrDomainIs(host,hostdom) { return appletName.localHostOrDomainIs(host,hostdom); } "+
		"function dnsDomainLevels(host) { "+
		" return appletName.dnsDomainLevels(host) "+
		"} "+
		" function dnsResolve(host) { "+
		" return appletName.dnsResolve(host); "+
		"} "+
		" function myIpAddress() { "+
		" return appletName.myIpAddress(); "+
		"} "+
		" function dateRange() { "+
		" var bool; "+
		" if(arguments.length == 1) "+
		" return appletName.dateRange(arguments[0]); "+
		" else if(arguments.length == 2) " +
		" return appletName.dateRange(arguments[0],arguments[1]); " +
		" else if(arguments.length == 3) "+
		" return appletName.dateRange(arguments[0],arguments[1],arguments[2]); "+
		" else if(arguments.length == 4) "+
		" return appletName.dateRange(arguments[0],arguments[1],arguments[2],arguments[3]); " +
		" else if(arguments.length == 5) "+
		" return appletName.dateRange(arguments[0],arguments[1],arguments[2],arguments[3],arguments[4]); "+
		" else if(arguments.length == 6) "+
		" return appletName.dateRange(arguments[0],arguments[1],arguments[2],arguments[3],arguments[4],arguments[5]); "+
		"else if(arguments.length == 7) "+
		" return appletName.dateRange(arguments[0],arguments[1],arguments[2],arguments[3],arguments[4],arguments[5],arguments[6]); "+
		"} " +
		" function timeRange() { "+
		" if(arguments.length == 1) "+
		" return appletName.timeRange(arguments[0]); "+
		" else if(arguments.length == 2) "+
		" return appletName.timeRange(arguments[0],arguments[1]); " +
		" else if(arguments.length == 3) "+
		" return appletName.timeRange(arguments[0],arguments[1],arguments[2]); "+
		" else if(arguments.length == 4) "+
		" return appletName.timeRange(arguments[0],arguments[1],arguments[2],arguments[3]); "+
		" else if(arguments.length == 5) "+
		" return appletName.timeRange(arguments[0],arguments[1],arguments[2],arguments[3],arguments[4]); "+
		" else if(arguments.length == 6) "+
		" return appletName.timeRange(arguments[0],arguments[1],arguments[2],arguments[3],arguments[4],arguments[5]); " +
		"else if(arguments.length == 7) " +
		" return appletName.timeRange(arguments[0],arguments[1],arguments[2],arguments[3],arguments[4],arguments[5],arguments[6]); " +
		"} " +
		" function weekdayRange() { " +
		" if(arguments.length == 1) " +
		" return appletName.weekdayRange(arguments[0]); " +
		" else if(arguments.length == 2) " +
		" return " +
		" appletName.weekdayRange(arguments[0],arguments[1]); " +
		" else if(arguments.length == 3) " +
		" return appletName.weekdayRange(arguments[0],arguments[1],arguments[2]); } ";

   /**
    * Besides storing the name and runner, this resets the shared static calendars, so creating
    * another instance changes the moment that every instance's local time checks compare against.
    */
   public ProxyAutoConfig(String appletName, HandoffThread runner) {
      super();
      appletIndex = appletName;
      this.runner = runner;
      now = Calendar.getInstance();
      rangeStart = Calendar.getInstance();
      rangeEnd = Calendar.getInstance();
      gmtZone = TimeZone.getTimeZone("GMT");
      gmtNow = Calendar.getInstance(gmtZone);
      gmtRangeStart = Calendar.getInstance(gmtZone);
      gmtRangeEnd = Calendar.getInstance(gmtZone);
   }
   
   boolean isInNet(String host, String pattern, String mask){
      boolean isInSubnet = true;
      InetAddress hostAddr = null;
      InetAddress netAddr = null;
      InetAddress maskAddr = null;
      byte[] hBytes;
      byte[] nBytes;
      byte[] mBytes;
      try{
         hBytes = resolveHost(host).getAddress();
         nBytes = resolveHost(pattern).getAddress();
         mBytes = resolveHost(mask).getAddress();
         
	    for ( int i = 0; i < 4; i++ ) {
              // Both bytes are sign-extended to int the same way, so comparing the masked ints
              // gives the same result as comparing the masked bytes.
              int temphost = mBytes[i] & hBytes[i];
              int tempsubnet = mBytes[i] & nBytes[i];
              if( temphost!= tempsubnet)
                   return false;
         }
      }
      catch(Exception ex){
         return false;
      }
      return isInSubnet;
   }
   
   // resolves the host name on the runner thread
   InetAddress resolveHost( String hostName ){
      HostResolverTask task = new HostResolverTask( hostName );
      // handOff returns only after the runner has executed the task, so its address is ready to
      // read on the next line.
      runner.handOff(task);
      return task.getAddress();
   }
      
   /**
    * Produces pairs of (Integer skip, String literal). Skip is how many characters come before
    * the literal: '?' adds 1 and '*' sets Integer.MAX_VALUE, any number. For example "a?b*" gives
    * [0,"a", 1,"b", MAX,""]. An empty pattern throws here, which is why shExpMatch rejects it first.
    */
   private Vector parsePattern(String pattern) {
      StringBuffer buffer;
      Vector list =  new Vector();
      int minimum=0;
      int max=Integer.MAX_VALUE;
      // getBytes uses the platform charset, so a character that encodes to several bytes is
      // appended below as several separate chars.
      byte [] patternBytes = pattern.getBytes();
      buffer = new StringBuffer();
      int startIdx=0;
      if((patternBytes[startIdx] == '*') || (patternBytes[startIdx]== '?')){
      	if(patternBytes[0]=='?'){
      	 minimum++;
      	 startIdx++;
      	}
      	else{    	
      	minimum=Integer.MAX_VALUE;	
      	startIdx++;
      	}
      }
      
      for (int i = startIdx; i < patternBytes.length; i++) {
         if(patternBytes[i]=='*' || patternBytes[i]=='?'){	
         	// Wildcards with no literal between them merge into one skip: '?' adds one unless '*'
         	// already made it unlimited, and '*' makes it unlimited, so "??x" gives [2,"x"] and
         	// "?*x" gives [MAX,"x"].
         	if(buffer.length() ==0){
         	if(patternBytes[i]=='?'){
         		if(minimum < Integer.MAX_VALUE)
				minimum++;
				else
				{
				minimum=max;
				}
         	}
         else
         	{
         	minimum=max;
         }
         	}
         else{
      	// A wildcard after literal text closes the pending pair with the skip gathered so far, and
      	// the next skip starts at 1 for '?' or unlimited for '*'.
      	list.addElement(new Integer(minimum));
      	list.addElement(new String(buffer));
      	buffer.setLength(0);
      	minimum=(patternBytes[i]=='?')?1:Integer.MAX_VALUE;
         }     	
      	} else {
            buffer.append((char) patternBytes[i]);
         }
      }

       // The final pair is added even when the buffer is empty, so a pattern ending in a wildcard,
       // or "*" alone, ends with an empty literal carrying that skip.
       list.addElement(new Integer(minimum));
       list.addElement( new String( buffer ) );
      return list;
   }
   
   /**
    * Case-insensitive glob match where '*' is any run and '?' is one character. The match is
    * greedy: each literal is taken at its first place within the allowed skip, the last one only
    * where it ends the string.
    */
   boolean shExpMatch(String str, String shExp) {
      if ( shExp.length() == 0 ) {
         return false;
      }      
      // Example: "a*c" parses to [0,"a", MAX,"c"]; against "abc", "a" matches at 0 and x becomes
      // 1, then "c" is tried at 1, misses, and matches at 2 where it also ends the string, leaving
      // x at 3, which equals the length, so true.
      Vector list = parsePattern(shExp);
      int x = 0;

      //we step through our parsed list statements
      for(int i = 0; i < list.size(); i=i+2) {
         //first grab the allowed skip count and token
         int pos = ((Integer) list.elementAt(i)).intValue();
         String token = (String) list.elementAt(i+1);
         // j counts failed positions. With a skip of 0 the do-while runs once, so a miss leaves j
         // equal to pos and the match fails; with an unlimited skip j never reaches pos, and the
         // loop ends only on a match or when x passes the end.
         int j=-1;
         // A skip made of '?' alone is exact: step over it and try the literal there only.
         if(pos < Integer.MAX_VALUE){
            x=x+pos;
            pos=0;
         }
         do {
         	// x passes str.length() when a skip or the search runs past the end; past that point
         	// no further literal can match.
         	if(x > str.length()){
         		return false;
         	}
         	        	
            // An empty literal appears only as the last pair, from a trailing wildcard: after an
            // unlimited skip x steps forward until it reaches the end, while after a finite skip x
            // must already be exactly at the end.
            if(token.length()==0){
            	if(x==str.length())
         		break;
            }
         	else{
         	
			// A literal that is not the last may match at any reachable position; the last one
			// must also end exactly at the end of str, which anchors patterns such as "*.org".
			if(str.regionMatches(true,x,token,0,token.length())==true
				&& (i+2 < list.size() || x+token.length() == str.length())){
				x=x+token.length();
				break;	
			}
				
			}	
         x++;
         j++;
         }while(j <pos);
         
         if(j == pos){
           return false;
         }
      }

      //matched only if the whole string was consumed
      return (x == str.length());
   }

   /**
    * True when the lookup and getHostAddress complete without an exception; any exception,
    * including one from a null address, gives false.
    */
   boolean isResolvable(String host) {
      try {
         resolveHost(host).getHostAddress();
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }
    
   boolean dnsDomainIs(String host, String domain) {
      String domain2=domain;
      if (!domain2.startsWith(".")){
	domain2=new StringBuffer().append(".").append(domain2).toString();
         }
      

      return host.regionMatches(true,host.length()-domain2.length(),domain2,0,domain2.length());
   }
   
  
   boolean localHostOrDomainIs(String host, String hostdom) {
      if (hostdom.equalsIgnoreCase(host)) {
         return true;
      }
      else if (isPlainHostName(host)) {
         //we know at this point the host is not fully qualified, but host could still be the local host
         String hdom = (new StringTokenizer(hostdom,".")).nextToken();
         if (hdom.equalsIgnoreCase(host)) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * StringTokenizer skips empty tokens, so "a.b.c" and "a..b.c" both give 2, and a host with no
    * dot gives 0.
    */
   int dnsDomainLevels(String host) {
      StringTokenizer st = new StringTokenizer(host,".");
      int count = st.countTokens();
      return count-1;
   }
   
   /**
    * Returns the textual address from the runner's lookup, or an empty string when any exception
    * occurs.
    */
   String dnsResolve(String host) {
      try {   
         return resolveHost(host).getHostAddress();
      }
      catch (Exception e) {
         return "";
      }
   }
   
   /**
    * Uses its own task type for the local host but the same hand-off and wait as resolveHost; any
    * exception keeps the empty default.
    */
   String myIpAddress() {
      String _tmp = "";
      try {
         LocalHostResolver runnable = new LocalHostResolver();
         runner.handOff(runnable);
         _tmp = runnable.getAddress().getHostAddress();
      }
      catch (Exception e) {}
      return _tmp;
   }
   
   /**
    * Plain means there is no dot anywhere in the string, so an empty string also counts as plain.
    */
   boolean isPlainHostName(String host) {
      int i = host.indexOf(".");
      if (i == -1) {
         return true;
      }
      return false;
   }
   
   //returns true if current calendar current day-of-month matches argument OR
   // the argument == a year
   //
   boolean matchesDayOrYear(int dayOrYear) {
      if ((now.get(Calendar.DAY_OF_MONTH) == dayOrYear)
         ||(now.get(Calendar.YEAR) == dayOrYear)) {
         return true;
      }
      return false;
   }
		      
   boolean isCurrentMonth(String mName) {
      return matchesCurrentMonthName(mName);
   }
   
   /**
    * The first bound chooses the field: up to 31 means day of month, above 31 means year, and the
    * second bound is read as that same field. Both bounds are inclusive, so (1, 15) is true on
    * days 1 through 15.
    */
   boolean dayOfMonthInRange(int day1, int day2) {
      int res = 0;
      if (day1 <= 31) {
         res = now.get(Calendar.DAY_OF_MONTH);
      }
      else {
         res = now.get(Calendar.YEAR);
      }
      if (res >= day1 && res <= day2) {
         return true;
      }
      return false;
   }
   
   /**
    * When the second argument is "GMT", only month1 is compared with the GMT month. Otherwise both
    * names are parsed, an unknown name gives false, and the current month must lie between them
    * inclusive.
    */
   boolean monthInRange(String month1, String month2) {
      if(month2.equalsIgnoreCase("GMT")==true){
      	 now = Calendar.getInstance(gmtZone);
	 boolean lbreturn=isCurrentMonth(month1);
	 // Replacing now with a fresh local calendar also moves it to the current moment, which later
	 // local checks then read.
	 now = Calendar.getInstance();
	 return lbreturn;
      }
      
      int month = now.get(Calendar.MONTH);
      int m1 = parseMonth(month1);
      int m2 = parseMonth(month2);
      if (m1 != -1 && m2 != -1) {
         if (month >= m1 && month <= m2) {
            return true;
         }
      }
      return false;
   }
  

   /**
    * Each Gmt variant follows one pattern: point now at a GMT calendar, run the local check, then
    * replace now with a fresh local calendar; another thread calling in during that window would
    * read GMT fields.
    */
   boolean dayMatchesGmt(int day, String gmt) {
      now = Calendar.getInstance(gmtZone);
      boolean res=matchesDayOrYear(day);
      now = Calendar.getInstance();
      return res;
   }
   
   boolean monthRangeGmt(String month1, String month2, String gmt) {
      now = Calendar.getInstance(gmtZone);
      boolean res=monthInRange(month1,month2);
      now = Calendar.getInstance();
      return res;
   }
   boolean dayRangeGmt(int day1, int day2, String gmt) {
      now = Calendar.getInstance(gmtZone);
      boolean res=dayOfMonthInRange(day1,day2);
      now = Calendar.getInstance();
      return res;
   }
   
   /**
    * The range calendars keep today's other fields, time of day included, so both end days are
    * inclusive.
    */
   boolean dateRangeDayMonth(int day1, String month1, int day2, String month2) {
      rangeStart.setTime(now.getTime());
      rangeEnd.setTime(now.getTime());
      // Calendar is lenient by default, so a day past the end of the month rolls over into the
      // next month when the fields are computed, e.g. day 31 set in a 30-day month.
      rangeStart.set(Calendar.DAY_OF_MONTH,day1);
      rangeStart.set(Calendar.MONTH,parseMonth(month1));
      
      rangeEnd.set(Calendar.DAY_OF_MONTH,day2);
      rangeEnd.set(Calendar.MONTH,parseMonth(month2));
      
      // Inclusive on both ends: being equal to either bound still counts as in range.
      if (!now.before(rangeStart) && !now.after(rangeEnd)) {
         return true;
      }
      return false;
   }
   
   /**
    * The range calendars are swapped as well, because setTime alone would keep their local zone
    * and the day and month set afterwards would be read in local time.
    */
   boolean dateRangeDayMonthGmt(int dd1, String m1, int dd2, String m2, String gmt) {
      now = Calendar.getInstance(gmtZone);
      rangeStart = Calendar.getInstance(gmtZone);
      rangeEnd = Calendar.getInstance(gmtZone);
      boolean res=dateRangeDayMonth(dd1,m1,dd2,m2);
      now = Calendar.getInstance();
      rangeStart = Calendar.getInstance();
      rangeEnd = Calendar.getInstance();
      return res;
   }
   
   /**
    * Both bounds keep now's day of month and time, so only the year and month differ from now.
    */
   boolean dateRangeMonthYear(String month1, int year1, String month2, int year2) {
      rangeStart.setTime(now.getTime());
      rangeEnd.setTime(now.getTime());
      rangeStart.set(Calendar.YEAR,year1);
      rangeStart.set(Calendar.MONTH,parseMonth(month1));
      
      rangeEnd.set(Calendar.YEAR,year2);
      rangeEnd.set(Calendar.MONTH,parseMonth(month2));
      
      if (!now.before(rangeStart) && !now.after(rangeEnd)) {
         return true;
      }
      return false;
   }
   
   boolean dateRangeMonthYearGmt(String month1, int year1, String month2, int year2, String gmt) {
      now = Calendar.getInstance(gmtZone);
      rangeStart = Calendar.getInstance(gmtZone);
      rangeEnd = Calendar.getInstance(gmtZone);
      boolean res=dateRangeMonthYear(month1,year1,month2,year2);
      now = Calendar.getInstance();
      rangeStart = Calendar.getInstance();
      rangeEnd = Calendar.getInstance();
      return res;
   }
   
   /**
    * Both bounds keep now's time of day, so on the start date and on the end date now compares as
    * equal at that time, and both dates count as inclusive.
    */
   boolean dateRangeFull(int dd1, String mm1, int yy1, int dd2, String mm2, int yy2) {
      rangeStart.setTime(now.getTime());
      rangeEnd.setTime(now.getTime());
      rangeStart.set(Calendar.YEAR,yy1);
      rangeStart.set(Calendar.MONTH,parseMonth(mm1));
      rangeStart.set(Calendar.DAY_OF_MONTH,dd1);
      rangeEnd.set(Calendar.YEAR,yy2);
      rangeEnd.set(Calendar.MONTH,parseMonth(mm2));
      rangeEnd.set(Calendar.DAY_OF_MONTH,dd2);
      if (!now.before(rangeStart) && !now.after(rangeEnd)) {
         return true;
      }
      return false;
   }
   
   boolean dateRangeFullGmt(int dd1, String mm1, int yy1, int dd2, String mm2, int yy2, String gmt) {
      now = Calendar.getInstance(gmtZone);
      rangeStart = Calendar.getInstance(gmtZone);
      rangeEnd = Calendar.getInstance(gmtZone);
      boolean res=dateRangeFull(dd1,mm1,yy1,dd2,mm2,yy2);
      now = Calendar.getInstance();
      rangeStart = Calendar.getInstance();
      rangeEnd = Calendar.getInstance();
      return res;
   }
   
   /**
    * The name is trimmed and compared ignoring case, so " jan" matches January.
    */
   private boolean matchesCurrentMonthName(String name) {
      String currentName = monthName(now.get(Calendar.MONTH));
      if (currentName.equalsIgnoreCase(name.trim())) {
         return true;
      }
      return false;
   }
   
   /**
    * Maps Calendar's zero-based MONTH value to the three-letter names that scripts use.
    */
   private String monthName(int month) {
      switch (month) {
         case 0: return MONTH_JAN;
         case 1: return MONTH_FEB;
         case 2: return MONTH_MAR;
         case 3: return MONTH_APR;
         case 4: return MONTH_MAY;
         case 5: return MONTH_JUN;
         case 6: return MONTH_JUL;
         case 7: return MONTH_AUG;
         case 8: return MONTH_SEP;
         case 9: return MONTH_OCT;
         case 10: return MONTH_NOV;
         case 11: return MONTH_DEC;
         default: return "UNDEFINED";
      }
   }
   
   /**
    * After trimming and ignoring case, returns Calendar's zero-based month, or -1 for anything
    * other than the twelve three-letter abbreviations.
    */
   private int parseMonth(String month) {
      String mName = month.trim();
      if(mName.equalsIgnoreCase(MONTH_JAN))return Calendar.JANUARY;
      if(mName.equalsIgnoreCase(MONTH_FEB))return Calendar.FEBRUARY;
      if(mName.equalsIgnoreCase(MONTH_MAR))return Calendar.MARCH;
      if(mName.equalsIgnoreCase(MONTH_APR))return Calendar.APRIL;
      if(mName.equalsIgnoreCase(MONTH_MAY))return Calendar.MAY;
      if(mName.equalsIgnoreCase(MONTH_JUN))return Calendar.JUNE;
      if(mName.equalsIgnoreCase(MONTH_JUL))return Calendar.JULY;
      if(mName.equalsIgnoreCase(MONTH_AUG))return Calendar.AUGUST;
      if(mName.equalsIgnoreCase(MONTH_SEP))return Calendar.SEPTEMBER;
      if(mName.equalsIgnoreCase(MONTH_OCT))return Calendar.OCTOBER;
      if(mName.equalsIgnoreCase(MONTH_NOV))return Calendar.NOVEMBER;
      if(mName.equalsIgnoreCase(MONTH_DEC))return Calendar.DECEMBER;
      return -1;
   }

   /**
    * Hours are on the 24-hour clock, 0 to 23.
    */
   boolean matchesHour(int hour) {
      if (now.get(Calendar.HOUR_OF_DAY) == hour) {
         return true;
      }
      return false;
   }
   
   boolean matchesHourGmt(int hour, String gmt) {
      now = Calendar.getInstance(gmtZone);
      boolean res=matchesHour(hour);
      now = Calendar.getInstance();
      return res;
      
   }

   /**
    * Only the hour field is compared and both ends are inclusive, so (9, 17) holds from 9:00
    * through 17:59.
    */
   boolean hourInRange(int hour1, int hour2) {
      int currentHour = now.get(Calendar.HOUR_OF_DAY);
      if (currentHour >= hour1 && currentHour <= hour2) {
         return true;
      }
      return false;
   }
   
   boolean hourInRangeGmt(int h1, int h2, String gmt) {
      now = Calendar.getInstance(gmtZone);
      boolean res=hourInRange(h1, h2);
      now = Calendar.getInstance();
      return res;
   }
   
   /**
    * Hours are on the 24-hour clock, 0 to 23. The range calendars keep now's seconds, so both end
    * minutes are inclusive.
    */
   boolean timeRangeHourMinute(int hour1, int minute1, int hour2, int minute2) {
      rangeStart.setTime(now.getTime());
      rangeEnd.setTime(now.getTime());
      rangeStart.set(Calendar.HOUR_OF_DAY,hour1);
      rangeStart.set(Calendar.MINUTE,minute1);
      
      rangeEnd.set(Calendar.HOUR_OF_DAY,hour2);
      rangeEnd.set(Calendar.MINUTE,minute2);
      
      if (!now.before(rangeStart) && !now.after(rangeEnd)) {
         return true;
      }
      return false;
   }
   
   boolean timeRangeHourMinuteGmt(int h1, int m1, int h2, int m2, String gmt) {
      now = Calendar.getInstance(gmtZone);
      rangeStart = Calendar.getInstance(gmtZone);
      rangeEnd = Calendar.getInstance(gmtZone);
      boolean res=timeRangeHourMinute(h1, m1, h2, m2);
      now = Calendar.getInstance();
      rangeStart = Calendar.getInstance();
      rangeEnd = Calendar.getInstance();
      return res;
   }
   
   /**
    * Both bounds keep now's milliseconds, so to the second both ends are inclusive.
    */
   boolean timeRangeFull(int hh1, int minutes1, int sec1, int hh2, int minutes2, int sec2) {
      rangeStart.setTime(now.getTime());
      rangeEnd.setTime(now.getTime());
      rangeStart.set(Calendar.HOUR_OF_DAY,hh1);
      rangeStart.set(Calendar.MINUTE,minutes1);
      rangeStart.set(Calendar.SECOND,sec1);

      rangeEnd.set(Calendar.HOUR_OF_DAY,hh2);
      rangeEnd.set(Calendar.MINUTE,minutes2); 
      rangeEnd.set(Calendar.SECOND,sec2);

      if (!now.before(rangeStart) && !now.after(rangeEnd)) {
         return true;
      }
      return false;
   }

   boolean timeRangeFullGmt(int h1, int m1, int s1, int h2, int m2, int s2, String gmt) {
      now = Calendar.getInstance(gmtZone);
      rangeStart = Calendar.getInstance(gmtZone);
      rangeEnd = Calendar.getInstance(gmtZone);
      boolean res=timeRangeFull(h1, m1, s1, h2, m2, s2);
      now = Calendar.getInstance();
      rangeStart = Calendar.getInstance();
      rangeEnd = Calendar.getInstance();
      return res;
   }
      
   /**
    * Calendar numbers days from 1 for Sunday to 7 for Saturday, which weekdayName turns into the
    * three-letter names.
    */
   boolean matchesCurrentWeekdayName(String day) {
      String currentDay = weekdayName(now.get(Calendar.DAY_OF_WEEK));
      if (currentDay.equalsIgnoreCase(day.trim())) {
         return true;
      }
      return false;
   }
   
   /**
    * When the second argument is "GMT", only day1 is compared with the GMT weekday. Otherwise both
    * names become Calendar day numbers, and the current day must fall in the inclusive range
    * between them.
    */
   boolean weekdayRange(String day1, String day2) {
   	if(day2.trim().equalsIgnoreCase("GMT")==true){
   		now = Calendar.getInstance(gmtZone);
   		boolean lbConvert=matchesCurrentWeekdayName(day1);
		now = Calendar.getInstance();
		return lbConvert;	
   	}
   	
   	
   	int d1=parseWeekday(day1.trim());
   	int d2=parseWeekday(day2.trim());
   	int tmpD1 = d1;
	int tmpD2 = 1;
   	int max=7;	
   	int currentDayOfWeek= now.get(Calendar.DAY_OF_WEEK);
   	
   	// A range past Saturday lists d1 up to 7 and then 1 up to d2: FRI to MON gives 4 items, 6, 7,
   	// 1, 2.
   	if(d2 < d1){
		
		int numberOfItems = max - tmpD1+1;
		numberOfItems+=d2;
		int [] arrayList= new int[numberOfItems];
		for( int i=0; i < arrayList.length; i++){
			if(tmpD1 <=max){
				arrayList[i]=tmpD1;
				tmpD1++;
				}
			else if(tmpD2 <=d2){
			arrayList[i]=tmpD2;
			tmpD2++;
			}
		}
		
		for( int i=0; i < arrayList.length; i++){
			if(arrayList[i]==currentDayOfWeek){
				return true;
			}
		}
		
		
		
		
	}
	else if(d1==d2){
		if(currentDayOfWeek==d1){
			return true;
		}
	}
	else if(d2 > d1){

		// Ordinary range: lists d1 through d2, so MON to FRI gives 2 to 6.
		int [] arrayList=new int[d2-d1+1];
		for(int i=0; i < arrayList.length;i++){
			arrayList[i]=tmpD1;
			tmpD1++;
		}
		for( int i=0; i < arrayList.length; i++){
			if(arrayList[i]==currentDayOfWeek){
				return true;
			}
		}
	}
	return false;
   	
   	
   	
   	
   }

   boolean weekdayRangeGmt(String wday1, String wday2, String gmt) {
      now = Calendar.getInstance(gmtZone);
      boolean res=weekdayRange(wday1, wday2);
      now = Calendar.getInstance();
      return res;
   }
      
   private String weekdayName(int day) {
      switch (day) {
         case 1: return DAY_SUN;
         case 2: return DAY_MON;
         case 3: return DAY_TUE;
         case 4: return DAY_WED;
         case 5: return DAY_THU;
         case 6: return DAY_FRI;
         case 7: return DAY_SAT;
         default: return "UNDEFINED";
      }
   }
   
   /**
    * Returns Calendar's SUNDAY to SATURDAY values, 1 to 7, or -1 for an unknown name.
    */
   private int parseWeekday(String weekday) {
      String dName = weekday.trim();
      if(dName.equalsIgnoreCase(DAY_SUN))return Calendar.SUNDAY;
      if(dName.equalsIgnoreCase(DAY_MON))return Calendar.MONDAY;
      if(dName.equalsIgnoreCase(DAY_TUE))return Calendar.TUESDAY;
      if(dName.equalsIgnoreCase(DAY_WED))return Calendar.WEDNESDAY;
      if(dName.equalsIgnoreCase(DAY_THU))return Calendar.THURSDAY;
      if(dName.equalsIgnoreCase(DAY_FRI))return Calendar.FRIDAY;
      if(dName.equalsIgnoreCase(DAY_SAT))return Calendar.SATURDAY;
      return -1;
   }
   
   
   	/**
   	 * The helper functions refer to the appletName variable declared first, so the declaration
   	 * must come before them.
   	 */
   	String buildPacScript() {
        	return new StringBuffer()
        			.append("var appletName = document.applets")
        			.append(appletIndex)
        			.append(";")
        			.append(PAC_HELPER_SCRIPT).toString();
        			
   	}

}
