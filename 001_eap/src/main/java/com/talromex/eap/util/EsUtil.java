/*
 * Expands a begin and end time into time-bucketed names used for queries: one index name per
 * calendar month, or one route per day. Both loops step a Calendar forward from the begin date and
 * collect formatted strings in a HashSet. The returned arrays therefore hold no duplicates but
 * come back in no set order.
 */
package com.talromex.eap.util;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class EsUtil {

	public static String[] getIndexNameByTime(String indexPrefix, String beginTime, String endTime) {
		Set<String> indexNames = new HashSet<String>();
		Calendar beginC = Calendar.getInstance();
		beginC.setTime(DateUtil.toDate(beginTime));
		Calendar endC = Calendar.getInstance();
		endC.setTime(DateUtil.toDate(endTime));
		// Only year and month are compared, so the day of begin and end does not matter: begin in
		// January and end in March of the same year give three names. Adding a month to the 31st
		// clamps to the last day of the next month without skipping that month.
		while (beginC.get(Calendar.YEAR) < endC.get(Calendar.YEAR) || (beginC.get(Calendar.YEAR) == endC.get(Calendar.YEAR)
				&& beginC.get(Calendar.MONTH) <= endC.get(Calendar.MONTH))) {
			indexNames.add(indexPrefix + DateUtil.toString(beginC.getTime(), DateUtil.yyMM_sdf));
			beginC.add(Calendar.MONTH, 1);
		}
		return indexNames.toArray(new String[indexNames.size()]);
	}

	public static String[] getRoutesByBeignAndEndTime(String beginTime, String endTime) {
		Set<String> routes = new HashSet<String>();
		Calendar beginC = Calendar.getInstance();
		beginC.setTime(DateUtil.toDate(beginTime));
		Calendar endC = Calendar.getInstance();
		endC.setTime(DateUtil.toDate(endTime));
		// For the call in main, begin and end share year and month, so the day test runs from 23
		// to 28 inclusive and yields six routes. The time of day is carried along and plays no
		// part in the comparison.
		while (beginC.get(Calendar.YEAR) < endC.get(Calendar.YEAR) || beginC.get(Calendar.MONTH) < endC.get(Calendar.MONTH)
				|| (beginC.get(Calendar.YEAR) == endC.get(Calendar.YEAR)
				&& beginC.get(Calendar.MONTH) == endC.get(Calendar.MONTH) && beginC.get(Calendar.DAY_OF_MONTH) <= endC.get(Calendar.DAY_OF_MONTH))) {
			routes.add(DateUtil.toString(beginC.getTime(), DateUtil.yyyyMMdd_sdf));
			beginC.add(Calendar.DATE, 1);
		}
		return routes.toArray(new String[routes.size()]);
	}
	
	public static void main(String[] args) {
		String [] result = getRoutesByBeignAndEndTime("2017-06-23 18:00:00","2017-06-28 18:00:00");
		for(int i=0;i<result.length;i++){
			System.out.println(result[i]);
		}
	}
}
