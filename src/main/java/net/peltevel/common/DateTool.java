/*
 * Builds short date labels for a mobile list and offers small date helpers. An instance captures
 * today's year, month and day when it is constructed, and getMobileDate and getShortMobileDate
 * compare a given date with those stored fields to choose between a time, a yesterday label,
 * month-day text or year-month-day text. The string overloads parse minute or second precision
 * text before delegating to the Date versions, and return an empty string when parsing fails. The
 * weekday methods reuse the instance's Calendar, while the static formatters are shared by every
 * instance.
 */
package net.peltevel.common;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTool {
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, since that field counts Sunday as 1 and Saturday
	 * as 7.
	 */
	private  static String[] weekName = {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
	private  static String[] shortWeekName = {"周日","周一","周二","周三","周四","周五","周六"};

	private static SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat sdf0 = new SimpleDateFormat("MM-dd");
	private static SimpleDateFormat sdf1 = new SimpleDateFormat("yy-MM-dd");
	private static SimpleDateFormat sTime = new SimpleDateFormat("HH:mm");

    //通用月份天数，二月按非闰年计算
    private int[] daysInMonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31,
            30, 31, 30, 31 };

    /**
     * Set to the moment of construction; the weekday methods later move it to other dates, which
     * leaves cYear, cMonth and cDay untouched.
     */
    private Calendar cal = null;
    /**
     * Today's date fields, with cMonth 1-based, fixed at construction; an instance kept past
     * midnight still treats the earlier day as today.
     */
    private int cYear = 0;
    private int cMonth=0;
    private int cDay = 0;

    public DateTool() {
        cal = Calendar.getInstance();
        this.cYear = cal.get(Calendar.YEAR);
        this.cMonth = cal.get(Calendar.MONTH) + 1;
        this.cDay = cal.get(Calendar.DATE);
    }

    /**
    *返回当前的DateTool
    *这里返回强类型DateTool
    */
    public static DateTool getDateUtil() {
        DateTool d=new DateTool();
        d.cYear = d.cal.get(Calendar.YEAR);
        d.cMonth = d.cal.get(Calendar.MONTH) + 1;
        d.cDay = d.cal.get(Calendar.DATE);
        return d;
    }

    public String getMobileDate(final String dateString){
		String sDate = "";
		try{
			// Text of length 16 is parsed with the minutes pattern; any other length is parsed
			// with seconds.
			if(dateString.length() == 16){
				sDate =  getMobileDate(mDate.parse(dateString));
			}else{
				sDate =   getMobileDate(fDate.parse(dateString));
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return sDate;
	}

	public String getShortMobileDate(final String dateString){
		String sDate = "";
		try{
			if(dateString.length() == 16){
				sDate =  getShortMobileDate(mDate.parse(dateString));
			}else{
				sDate =   getShortMobileDate(fDate.parse(dateString));
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return sDate;
	}

	public String getMobileDateFromMin(final String dateString){
		String sDate = "";
		try{
			Date date  = mDate.parse(dateString);
			sDate = getMobileDate(date);
		}catch(Exception e){
			e.printStackTrace();
		}

		return sDate;
	}

	/**
	 * Examples against the stored day: today at 00:00 gives 今天, today at 09:30 gives 09:30,
	 * yesterday at 09:30 gives 昨天09:30, yesterday at 00:00 gives 昨天, another day of this year
	 * gives MM-dd, and any other year gives yy-MM-dd.
	 */
	public  String getMobileDate(final Date date){
		 Calendar calendar = Calendar.getInstance();
	     calendar.setTime(date);
	    int nowYear = calendar.get(Calendar.YEAR);
	    int nowMonth = calendar.get(Calendar.MONTH) + 1;
	    int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
	    boolean bToday = (nowYear == cYear && nowMonth == cMonth && nowDay == cDay);
	    boolean bThisYear = nowYear == cYear;
	    // The date is moved forward one calendar day and compared with today, so a match means it
	    // fell yesterday; a calendar shift also rolls months and years, so the last day of a year
	    // becomes the first day of the next.
	    calendar.add(Calendar.DATE, 1);
	    nowYear = calendar.get(Calendar.YEAR);
	    nowMonth = calendar.get(Calendar.MONTH) + 1;
	    nowDay = calendar.get(Calendar.DAY_OF_MONTH);

	    if(bToday){
	    	 String stime = sTime.format(date);
	    	 if(stime.equals("00:00")){
	    		 stime = "今天";
	    	 }

	    	 return stime;
	    }else if(nowYear == this.cYear &&  nowMonth == cMonth && nowDay == cDay) {
	        String stime = sTime.format(date);
	        if(stime.equals("00:00")){
	        	return "昨天";
	        }else{
	        	 String newDate = "昨天";
	        	 return newDate + stime;
	        }
	    }else if(bThisYear){
	         // bThisYear was taken before the shift, so it describes the date itself.
	         return sdf0.format(date);
	     }else{
	         return sdf1.format(date);
	    }
	}


	/**
	 * Uses the same today and yesterday test as getMobileDate, but today always shows HH:mm,
	 * yesterday shows 昨天 with no time, and every other date, in any year, shows MM-dd.
	 */
	public String getShortMobileDate(final Date date){
		 Calendar calendar = Calendar.getInstance();
	     calendar.setTime(date);
	    int nowYear = calendar.get(Calendar.YEAR);
	    int nowMonth = calendar.get(Calendar.MONTH) + 1;
	    int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
	    boolean bToday = (nowYear == cYear && nowMonth == cMonth && nowDay == cDay);
	    calendar.add(Calendar.DATE, 1);
	    nowYear = calendar.get(Calendar.YEAR);
	    nowMonth = calendar.get(Calendar.MONTH) + 1;
	    nowDay = calendar.get(Calendar.DAY_OF_MONTH);

	    if(bToday){
	    	 String stime = sTime.format(date);
	    	return stime;
	    }else if(nowYear == this.cYear &&  nowMonth == cMonth && nowDay == cDay) {
	        return "昨天";
	    }else{
	         return sdf0.format(date);
	     }
	}



	public String getWeekName(final String date){
		try{
			// A parse failure prints the stack trace and returns an empty string.
			cal.setTime(sdf.parse(date));
			int weekDay = cal.get(Calendar.DAY_OF_WEEK);
			return weekName[weekDay - 1];
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	public String getWeekName(final Date date){
		try{
			cal.setTime(date);
			int weekDay = cal.get(Calendar.DAY_OF_WEEK);
			return weekName[weekDay - 1];
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	public String getShortWeekName(final Date date){
		try{
			cal.setTime(date);
			int weekDay = cal.get(Calendar.DAY_OF_WEEK);
			return shortWeekName[weekDay - 1];
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 字定义一个转换String到 java.sql.Timestamp
	 * @param dateString String
	 * @return Timestamp
	 */
	public Timestamp strToDate(final String dateString) {
		// A parse failure is swallowed, so null is returned for unparsable text as well.
		if (dateString == null)	return null;
		Timestamp timestamp = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			timestamp = new Timestamp(sdf.parse(dateString).getTime());
		}catch(Exception e){
		}
		return timestamp;
	}

	public static String getCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(Calendar.getInstance().getTime());
	}

	/**
	 * 按指定格式将 java.sql.Timestamp 转换为String
	 * @param dateString Timestamp
	 * @param formatString String
	 * @return String
	 */
	public String format(final Timestamp dateString, final String formatString) {
		if (dateString == null)	return null;
		String result = null;
		SimpleDateFormat sdf = new SimpleDateFormat(formatString);
		try{
			result = sdf.format(dateString);
		}catch(Exception e){
			System.out.println("format()   "+result+"   err:"+e);
		}
		return result;
	}

	/**
	 * Whole minutes are kept by integer division, so timestamps 150 seconds apart give 2.
	 */
	public int datediffMinute(Timestamp big,Timestamp sma){
		if(big.after(sma)){
			return (int)((big.getTime() - sma.getTime())/(1000*60));
		}else{
			return 10;
		}
	}
	/**
	 * 日期字符串转为Date
	 * @param dateString String
	 * @return Date
	 */
	public Date strForDate(final String dateString){
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			date = sdf.parse(dateString);
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return date;
	}


    /**
     * m is a zero-based month index as Calendar uses, so 1 is February and daysInMonth[m] serves
     * the other months. February follows the Gregorian rule: a year divisible by 4 but not by 100,
     * or divisible by 400, gets 29, so a year divisible by 100 but not by 400 gets 28.
     */
    public int getDays(int m, int y) {
        if (1 == m) {

            return (y % 4 == 0 && y % 100 != 0) || (y % 400 == 0) ? 29 : 28;
        } else {

            return daysInMonth[m];
        }
    }

    /**
     * 功能：日期比较
     * 输入：格式为"yyyy-MM-dd"的日期
     * 输出： 大于0 是早于今天,  0 是今天,  小于0 是以后的日期，解析失败返回-1。
     */
    public int dateCompare(final String date) {
		// Today is formatted and parsed back through the same day-only pattern, so its time of day
		// is dropped and any time today compares equal to today's date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateNow = sdf.format(new Date());

    	Date date1 = null;
    	Date date2 = null;

    	int result = -1;

    	try {
           date1 = sdf.parse(date);
           date2 = sdf.parse(dateNow);
           result = date2.compareTo(date1); //return value >0 早于今天   =0 今天    <0 在今天以后
        } catch (Exception ex) {
			ex.printStackTrace();
        }

    	return result;
	}

    /**
     * Prints the current time in the HH:mm pattern shared with the label methods.
     */
    public static void main(String[] args) throws Exception {
        Calendar calendar = Calendar.getInstance();
        	System.out.println(sTime.format(calendar.getTime()));
    }
}
