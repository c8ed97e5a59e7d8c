/*
 * Splits a fixed-position code into its parts by character offset: area 0–8, trade 8–10, device
 * type 10–13, network 13–14, sequence 14–20, and prefix 0–14. Each getter throws
 * StringIndexOutOfBoundsException if the input is shorter than its end offset.
 */
package com.talromex.eap.smp;

/**
 *@Description 国标编码工具类
 *
 */
public class GBCode
{
    /**
     * 获取编码的行政区域代码
     * @param flag
     * @return
     */
    public static String getAreaCode(String flag)
    {
        StringBuffer sb = new StringBuffer(flag.substring(0, 8));
        // Strips trailing '0' characters from index 7 down to index 1, so the first character
        // always stays, then pads with '0' to an even length; for example "44100000" becomes "441"
        // and then "4410".
        for (int i = 7; i > 0; i--) {
            if (sb.charAt(i) > '0') {
                break;
            }
            sb.deleteCharAt(i);
        }
        if (sb.length() % 2 == 0) {
            return sb.toString();
        }
        return sb.append('0').toString();
    }

    /**
     * 获取编码的行业编码
     * @param flag
     * @return
     */
    public static String getTradeCode(String flag)
    {
        return flag.substring(8, 10);
    }

    /**
     * 获取编码的设备类型
     * @param flag
     * @return
     */
    public static String getDeviceTypeCode(String flag)
    {
        return flag.substring(10, 13);
    }

    /**
     * 获取编码的网络标识
     * @param flag
     * @return
     */
    public static String getNetworkTypeCode(String flag)
    {
        return flag.substring(13, 14);
    }    

    /**
     * 获取编码的设备序号
     * @param flag
     * @return
     */
    public static String getDeviceSeqence(String flag)
    {
        return flag.substring(14, 20);
    }

    /**
     * 获取前缀编码
     * @param flag
     * @return
     */
    public static String getFlag(String flag)
    {
        return flag.substring(0, 14);
    }    
    
    public static void main(String[] args)
    {
    	// For this input the eighth character is '1', so nothing is stripped and "44010101" is
    	// printed.
    	System.out.println(getAreaCode("44010101012005000001"));
    }
}
