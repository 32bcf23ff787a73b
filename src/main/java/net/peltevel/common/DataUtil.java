package net.peltevel.common;

import java.util.regex.Pattern;

public class DataUtil {

	/**
	 * 字符串是否为空(为null或仅含空白)
	 * @param value
	 * @return false:非空, true:空
	 */
	public static boolean isBlankStr(String value){
		if(value == null || value.trim().equals("")){
			return true;
		}
		return false;
	}

	public static boolean isNumeric(final String str){
		if(DataUtil.isBlankStr(str)){
			return false;
		}
		// An optional minus and digits, then at most one dot and digits, so "3." matches but "1..5"
		// does not.
		final String pattern = "^-?\\d+(\\.\\d*)?$";
		return Pattern.matches(pattern, str);
	}

	public static boolean isInteger(final String str){
		if(DataUtil.isBlankStr(str)){
			return false;
		}

		final String pattern = "^-?\\d+$";
		return Pattern.matches(pattern, str);
	}

}
