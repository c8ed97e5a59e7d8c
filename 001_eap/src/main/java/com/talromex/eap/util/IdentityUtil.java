/*
 * Validates 18-character identity numbers and derives sex, birthday, age and a dictionary value
 * from them. isIDCard checks length and characters, then checks the six-digit prefix against the
 * NATIVE dictionary from EAP.metadata, then the eight-digit birthday, then the check character
 * from a weighted sum. The two static maps are filled lazily on the first isIDCard call. Each
 * getter reruns isIDCard and returns its caller-supplied default when validation fails.
 */
package com.talromex.eap.util;

import com.talromex.eap.EAP;
import com.talromex.eap.log.ServiceLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class IdentityUtil {

	private static Map<Object, Object> areaCodeMap;
	private static Map<Integer, String> idCheckCodeMap;

	private static void initAreaCode() {
		areaCodeMap = EAP.metadata.getDictMap("NATIVE");
	}

	private static void initIdCheckCodeMap() {
		idCheckCodeMap = new HashMap<Integer, String>();
		idCheckCodeMap.put(0, "1");
		idCheckCodeMap.put(1, "0");
		idCheckCodeMap.put(2, "X");
		idCheckCodeMap.put(3, "9");
		idCheckCodeMap.put(4, "8");
		idCheckCodeMap.put(5, "7");
		idCheckCodeMap.put(6, "6");
		idCheckCodeMap.put(7, "5");
		idCheckCodeMap.put(8, "4");
		idCheckCodeMap.put(9, "3");
		idCheckCodeMap.put(10, "2");
	}

	/**
	 * A null identity throws NullPointerException from toUpperCase; the upper-casing lets a
	 * lowercase x pass as the check character.
	 */
	public static boolean isIDCard(String identity) {
		// -----1.看数字部分是否为18位,最后一位是(0~9,x,X)-------
		char[] idChars = identity.toUpperCase().toCharArray();
		int idLength = idChars.length;
		if (idLength != 18) {
			return false;
		}

		for (int i = 0; i < idLength - 1; i++) {
			if (idChars[i] < '0' || idChars[i] > '9') {
				return false;
			}
		}
		char lastCode = idChars[idLength - 1];
		if (lastCode != 'X') {
			if (lastCode < '0' || lastCode > '9') {
				return false;
			}
		}

		// -----2.看列表是否为合法的区域代码
		String areaCode = identity.substring(0, 6);
		if (areaCodeMap == null) {
			initAreaCode();
		}
		if (!areaCodeMap.containsKey(areaCode)) {
			ServiceLog.info(areaCode + "不是合法的区域编码");
			return false;
		}

		// -----3.看是否为合法的生日
		String birthday = identity.substring(6, 14);
		SimpleDateFormat birthdayFormat = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects impossible dates such as month 13 or the 30th of February
		// instead of rolling them over.
		birthdayFormat.setLenient(false);
		try {
			birthdayFormat.parse(birthday);
		} catch (ParseException e) {
			ServiceLog.info("不合法的生日->" + birthday);
			return false;
		}

		// ----4.验证最后一位校验码是否正确,需要先算出来，再验证
		int[] coefficient = new int[] { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < coefficient.length; i++) {
			int item = coefficient[i];
			// The first 17 characters were already checked as digits, so this conversion cannot
			// fail. Each digit is multiplied by its weight and the sum is taken modulo 11, giving
			// 0 to 10. The remainder picks the expected last character from idCheckCodeMap; a
			// remainder of 2 expects X.
			sum += item * Integer.valueOf(String.valueOf(idChars[i]));
		}
		int remainder = sum % 11;
		String checkCode = "";
		if (idCheckCodeMap == null) {
			initIdCheckCodeMap();
		}

		checkCode = idCheckCodeMap.get(remainder);

		if (!String.valueOf(lastCode).equals(checkCode))
			return false;
		return true;
	}

	public static String getSexFromId(String identity, String manFlag, String womamFlag, String defaultFlag) {
		if (!isIDCard(identity)) {
			return defaultFlag;
		} else {
			// The 17th character decides sex: odd returns manFlag and even returns womamFlag, so 3
			// gives manFlag and 4 gives womamFlag.
			int sexCode = Integer.valueOf(identity.substring(16, 17));
			if (sexCode % 2 == 0)
				return womamFlag;
			else {
				return manFlag;
			}
		}
	}

	public static String getBirthdayFromId(String identity, String defaultBirthday) {
		if (!isIDCard(identity)) {
			return defaultBirthday;
		} else {
			String birthday = identity.substring(6, 14);
			// Characters 7 to 14 hold yyyyMMdd, which is rewritten as yyyy-MM-dd.
			return birthday.substring(0, 4) + "-" + birthday.substring(4, 6) + "-" + birthday.substring(6, 8);
		}
	}

	public static int getAgeFromId(String identity, int defaultAge) {
		if (!isIDCard(identity)) {
			return defaultAge;
		}
		String birthYear = identity.substring(6, 10);
		String nowYear = DateUtil.getThisYear();
		// Subtracts years only, ignoring month and day of birth: someone born in December of last
		// year counts as 1 on the first day of this year.
		return Integer.parseInt(nowYear) - Integer.parseInt(birthYear);
	}
	
	public static String getNation(String identity, String defaultNation){
		if (isIDCard(identity)) {
			// areaCodeMap is already loaded here because isIDCard returned true; the value stored
			// for the six-digit prefix is returned through StringUtil.toString.
			return StringUtil.toString(areaCodeMap.get(identity.substring(0, 6)));
		}
		return defaultNation;
	}

	public static void main(String[] args) {
		System.out.println(IdentityUtil.isIDCard("000000190001010000"));
		System.out.println(IdentityUtil.getAgeFromId("000000190001010000", 0));
	}
}
