package com.talromex.eap.blob.impl.localfs;

import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.DateUtil;

import java.util.Date;

/**
 * <p>
 * ZipUtil Class.
 * </p>
 *
 */
public class ZipUtil {

	/**
	 * <p>
	 * encode.
	 * </p>
	 * 
	 * @param driver
	 *            a {@link java.lang.String} object.
	 * @param date
	 *            a {@link java.lang.String} object.
	 * @param path
	 *            a {@link java.lang.String} object.
	 * @param seq
	 *            a long.
	 * @param contentType
	 *            a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	private static String encode(int serverSeq, String driver, String date,
			String path, long seq, String contentType) {
		Date d = DateUtil.toDate(date, "yyyy-MM-dd");
		long idate = Long.parseLong(DateUtil.dateToString(d, "yyMMdd"));
		// Two hex-like characters combine as first*16 + second, so "1a" becomes 26; decode
		// reverses this in base 16.
		long ipath = index36(path.charAt(0)) * 16 + index36(path.charAt(1));
		// Subtracting 11 maps 'b' to 0 and 'c' to 1; decode adds 11 back when indexing chars.
		long idriver = index36(driver.charAt(0)) - 11;

		// The packed value is driver*10^18 + yyMMdd*10^12 + path*10^9 + seq, so seq must stay
		// below 10^9 and path below 1000 or fields overlap; e.g. driver 'd' gives 2, date
		// 2024-03-05 gives 240305, path "1a" gives 26.
		long l = idriver * 1000000000000000000l + idate * 1000000000000l
				+ ipath * 1000000000 + seq;

		StringBuffer sb = new StringBuffer();

		// Digits are written least significant first, and str362long reads them in the same order,
		// so both must keep this reversed layout.
		long2str36(sb, l);
		// 返回串首加上服务器标识;串尾加上内容类型
		sb.insert(0, serverSeq);
		// The id ends with the content type character; decode and isLocalfsId read it back from
		// the last position.
		sb.append(FileUtil.index(contentType));
		ServiceLog.debug(serverSeq + "-" + driver + "-" + date + "-" + path
				+ "-" + seq + " -> " + sb);
		return sb.toString();
	}

	/**
	 * <p>
	 * encode.
	 * </p>
	 * 
	 * @param driver
	 *            a {@link java.lang.String} object.
	 * @param seq
	 *            a long.
	 * @param contentType
	 *            a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	static String encode(String driver, long seq, String contentType) {
		String date = DateUtil.getDate();
		String path = DirectoryUtil.getPath();
		final int serverSeq = 1;// 默认服务器标识固定为1
		return encode(serverSeq, driver, date, path, seq, contentType);
	}

	/**
	 * id合法性校验
	 * 
	 * @param id
	 * @param defaultDrivers
	 * @return
	 */
	public static boolean isLocalfsId(String id, String defaultDrivers) {
		// Subtracting 48 turns the digit character into its value; only server 1 is accepted here.
		int serverSeq = id.charAt(0) - 48;
		if (serverSeq != 1) {
			return false;
		}
		String type = FileUtil.type(id.charAt(id.length() - 1));
		if (type.equals("")) {
			return false;
		}

		if (defaultDrivers != null) {
			// Strips the leading server digit and the last two characters before parsing; this
			// assumes encode appended exactly two trailing characters beyond the number.
			long l = str362long(id.substring(1, id.length() - 2));
			int t = (int) (l / 1000000000000000000l);
			String driver = String.valueOf(chars[t + 11]);
			if (defaultDrivers.indexOf(driver) == -1)
				return false;
		}

		return true;
	}

	/**
	 * <p>
	 * decode.
	 * </p>
	 * 
	 * @param id
	 *            a {@link java.lang.String} object.
	 * @return a {@link com.talromex.eap.blob.impl.localfs.ShortPath} object.
	 */
	static ShortPath decode(String id) {

		ShortPath sa = new ShortPath();

		// 首字符对应服务器标识
		sa.setServerSeq(id.charAt(0) - 48);
		// 根据尾字符获得类型
		sa.setType(FileUtil.type(id.charAt(id.length() - 1)));

		long l = str362long(id.substring(1, id.length() - 2));

		int t = (int) (l / 1000000000000000000l);
		sa.setDriver(chars[t + 11]);

		l = l % 1000000000000000000l;
		t = (int) (l / 1000000000000l);
		// An unparsable six-digit date here depends on DateUtil behaviour for bad input.
		Date d = DateUtil.toDate(String.valueOf(t), "yyMMdd");
		sa.setDate(DateUtil.dateToString(d, "yyyy-MM-dd"));

		l = l % 1000000000000l;
		t = (int) (l / 1000000000);
		StringBuffer spath = new StringBuffer();
		long2str16(spath, t);
		// Pads a single digit to two characters so the path matches the form produced at encode
		// time.
		sa.setPath((spath.length() == 1) ? "0" + spath.toString() : spath
				.toString());

		l = l % 1000000000;
		sa.setSeq(l);

		ServiceLog.debug(id + " -> " + sa);

		return sa;
	}

	final static char[] chars = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
			'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y',
			'z' };

	/**
	 * <p>
	 * long2str36.
	 * </p>
	 * 
	 * @param sb
	 *            a {@link java.lang.StringBuffer} object.
	 * @param f
	 *            a long.
	 */
	private static void long2str36(StringBuffer sb, long f) {
		if (f == 0)
			sb.append("0");
		else {
			int i = (int) (f % 36);
			sb.append(chars[i]);
			long2str36(sb, f / 36);
		}
	}

	/**
	 * <p>
	 * long2str16.
	 * </p>
	 * 
	 * @param sb
	 *            a {@link java.lang.StringBuffer} object.
	 * @param f
	 *            a long.
	 */
	private static void long2str16(StringBuffer sb, long f) {
		// Only values below 256 produce two digits; larger ones recurse on the remainder and yield
		// at most two digits, losing information.
		if (f < 16)
			sb.append(chars[(int) (f % 16)]);
		else {
			sb.append(chars[(int) (f / 16)]);
			long2str16(sb, f % 16);
		}
	}

	/**
	 * <p>
	 * str362long.
	 * </p>
	 * 
	 * @param s
	 *            a {@link java.lang.String} object.
	 * @return a long.
	 */
	private static long str362long(String s) {
		long l = 0;
		for (int i = 0; i < s.length(); i++)
			l += index36(s.charAt(i)) * (long) Math.pow(36, i);
		return l;
	}

	/**
	 * <p>
	 * index36.
	 * </p>
	 * 
	 * @param c
	 *            a char.
	 * @return a long.
	 */
	private static long index36(char c) {
		// Characters below 'a' are treated as digits and others as lowercase letters; uppercase
		// input yields wrong values.
		if (c < 'a')
			return c - '0';
		else
			return c - 97 + 10;
	}

}
