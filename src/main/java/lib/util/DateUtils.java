/*
 * Static helpers that convert between epoch milliseconds, Calendar arithmetic and SimpleDateFormat
 * strings, all in the default time zone and locale. Strings are parsed into a Calendar, shifted or
 * queried, and then formatted back. Each method that parses with a pattern uses the current time
 * instead of throwing when the text does not match. On top of these sit a relative-time label for
 * recent timestamps and a month/day lookup of zodiac sign names.
 */
package lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	
	public static long now(){
		return System.currentTimeMillis();
	}
	
	/**
	 * Formatting now as yyyyMMdd drops the time of day, so parsing it back gives local midnight
	 * today.
	 */
	public static long getTodayStartMillis(){
		String date = DateUtils.formatNow("yyyyMMdd");
		return DateUtils.parseToMillis(date,"yyyyMMdd");
	}

	public static String formatNow(String format){
		return formatMillis(now(),format);
	}
	
	public static String formatMillis(long millis, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date date = new Date(millis);
		return sdf.format(date);
	}
	

	/**
	 * On a ParseException the result is the current time, so a caller gets now for unparseable
	 * text rather than an exception.
	 */
	public static long parseToMillis(String time, String format) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			Date parsed = sdf.parse(time);
			calendar.setTime(parsed);
		} catch (ParseException e) {
			calendar.setTime(new Date(now()));
		}
		return calendar.getTimeInMillis();
	}
	
	/**
	 * The conversion goes through epoch millis, so an unparseable date comes out as the current
	 * time in the target pattern.
	 */
	public static String reformat(String date, String from, String to) {
		long parseToMillis = parseToMillis(date, from);
		return formatMillis(parseToMillis, to);
	}

	//时间增减
	public static long addToNow(int field, int val) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(field, val);
		return calendar.getTimeInMillis();
	}

	/**
	 * This uses the same fallback as parseToMillis: if the text does not match, the offset is
	 * applied to the current time. field is a Calendar constant such as Calendar.DAY_OF_MONTH, and
	 * a negative val subtracts.
	 */
	public static long parseAndAdd(String time, int field, int val, String format) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		
		try {
			Date parsed = sdf.parse(time);
			calendar.setTime(parsed);
		} catch (ParseException e) {
			calendar.setTime(new Date(now()));
		}
		
		calendar.add(field, val);
		return calendar.getTimeInMillis();
	}
	
	public static long addToMillis(long time,int field,int val){
		Calendar c = Calendar.getInstance();
		Date date = new Date(time);
		c.setTime(date);
		// Calendar.add keeps the result a valid date, so adding 1 MONTH to January 31 gives the
		// last day of February.
		c.add(field, val);
		return c.getTimeInMillis();
	}
	
	
	//时间转星期
	public static int getWeekdayOf(String time, String format) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		
		try {
			Date parsed = sdf.parse(time);
			calendar.setTime(parsed);
		} catch (ParseException e) {
			calendar.setTime(new Date(now()));
		}
		
		// DAY_OF_WEEK runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7), not from zero, and
		// unparseable input gives today's weekday.
		return calendar.get(Calendar.DAY_OF_WEEK);
	}
	
	public static int getWeekday(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(millis));
		return calendar.get(Calendar.DAY_OF_WEEK);
	}
	
	
	//美化时间
	public static String formatTime(long millis){
		return formatRelativeTime(millis,"HH:mm");
	}
	
	public static String formatRelativeTime(long millis,String sdf){
		String format;
		long now = now();
		// A future millis makes span negative, which lands in the first branch.
		long span = now - millis;
		long min = 60 * 1L * 1000L;
		long half = 60 * 30L * 1000L;
		long hour = 60 * 60 * 1L * 1000L;
		long day = 24 * 60 * 60 * 1L * 1000L;
		
		// Each bound is inclusive. A span of 60000 ms still takes the first label, while 90000 ms
		// gives 90000 / 60000 = 1 minute. Between 30 and 60 minutes the label is fixed rather than
		// counted.
		if(span <= min){
			format = "刚刚";
		}else if(span <= half){
			int l = (int) (span / min);
			format = l + "分钟前";
		}else if(span <= hour){
			format = "半小时前";
		}else if(span <= day){
			// Integer division truncates, so 23.9 hours gives 23, and exactly 24 hours still takes
			// this branch with 24.
			int l = (int) (span / hour);
			format = l + "小时前";
		}else{
			// Beyond one day the caller's pattern is used instead of a relative label.
			format = DateUtils.formatMillis(millis, sdf);
		}
		
		return format;
	}
	
	
	//获取星座
	public static String getConstellationOf(long millis){
		// Month and day come from formatting in the default time zone, so a millis near midnight
		// can map to a different day in another zone.
		String month = formatMillis(millis,"M");
		String day = formatMillis(millis,"d");
		String s = "未知";
		try {
			// If either parseInt throws, the preset label in s is returned.
			s = getConstellation(Integer.parseInt(month), Integer.parseInt(day));
		} catch (Exception e) {
		}
		return s ; 
	}

    /**
     * Fixed month/day ranges are checked in order, and day is not validated. Any pair that no
     * earlier branch matches falls to the final label, such as m=2, d=19, or an out-of-range month
     * like 13.
     */
    public static String getConstellation(int m,int d) {  
        String constellation = "";  
        if ((m == 3 && d >=21) || (m == 4 && d <= 19)) {  
        	constellation = "白羊座";  
        } else if ((m == 4 && d >= 20) || (m == 5 && d <= 20)) {  
        	constellation = "金牛座";  
        } else if ((m == 5 && d >= 21) || (m == 6 && d <= 21)) {  
        	constellation = "双子座";  
        } else if ((m == 6 && d >= 22) || (m == 7 && d <= 22)) {  
        	constellation = "巨蟹座";  
        } else if ((m == 7 && d >= 23) || (m == 8 && d <= 22)) {  
        	constellation = "狮子座";  
        } else if ((m == 8 && d >= 23) || (m == 9 && d <= 22)) {  
        	constellation = "处女座";  
        } else if ((m == 9 && d >= 23) || (m == 10 && d <= 23)) {  
        	constellation = "天秤座";  
        } else if ((m == 10 && d >= 24) || (m == 11 && d <= 22)) {  
        	constellation = "天蝎座";  
        } else if ((m == 11 && d >= 23) || (m == 12 && d <= 21)) {  
        	constellation = "射手座";  
        } else if ((m == 12 && d >= 22) || (m == 1 && d <= 19)) {  
        	constellation = "摩羯座";  
        } else if ((m == 1 && d >= 20) || (m == 2 && d <= 18)) {  
        	constellation = "水瓶座";  
        } else {  
        	constellation = "双鱼座";  
        }  
        return constellation;
	}  
}
