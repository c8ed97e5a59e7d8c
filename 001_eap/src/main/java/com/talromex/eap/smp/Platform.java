/*
 * Holds process-wide platform settings in static fields and loads them lazily from the PORTAL
 * database. The platform flag comes from GB_WEB_PLATFORM_INFO. The client account range and
 * password come from CLIENT_CODE_INFO, and that lookup is keyed on the flag, so it goes through
 * getServerFlag first. It also turns a node flag into a readable "A > B" path by walking
 * two-character segments, and it reports the deployment type from a VIDEOEXPLORER application
 * property.
 */
package com.talromex.eap.smp;

import com.talromex.eap.EAP;
import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.dict.Constants;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.Base64;
import com.talromex.eap.util.StringUtil;
import com.talromex.eap.web.AppException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：	获取平台的平台编码、当前平台的节点路径。
 */
public class Platform
{
	/**
	 * 平台节点长度 
	 */
	public static final int PLATFORM_NODE_LENGTH = 2;
	
	/**
	 * 当前平台的平台编码
	 */
	public static String PLATFORM_SERVERFLAG = null;
	
	/**
	 * 员工账号管理访问客户端所使用的密码
	 */
	private static String LOCAL_CLIENT_PWD = null;
	
	/**
	 * 员工账号
	 */
	private static String LOCAL_CLIENT_CODE = null;
	
	/**
	 * 员工账号前缀
	 */
	private static String CLIENT_CODE_PREFIX = null;
	
	/**
	 * 员工账号编号范围(开始)
	 */
	private static String CLIENT_BEGIN_CODE = null;
	
	/**
	 * 员工账号编号范围(当前)
	 */
	private static String CLIENT_CUR_CODE = null;
	
	/**
	 * 员工账号编号范围(结束)
	 */
	private static String CLIENT_END_CODE = null;

	/**
	 * 查询本地平台编码 PLATFORM_FLAG from  GB_WEB_PLATFORM_INFO where PLATFORM_TYPE = 1
	 * @return 本地平台编码
	 * @throws AppException
	 */
	public static String getServerFlag() throws AppException
	{
		// The query runs only while the cached value is null; setServerFlag can also fill it. If
		// no row is found, an exception is thrown and the value stays null, so the next call
		// queries again.
		if(Platform.PLATFORM_SERVERFLAG==null){			
			// 查询本地数据库获取平台编码
			String sql = "select PLATFORM_FLAG FROM GB_WEB_PLATFORM_INFO where PLATFORM_TYPE = 1";
			List<Map<String, Object>> list = EAP.jdbc.getTemplate(Constants.module.PORTAL).queryForList(sql);
			if(list.size() > 0){
				// If several rows have PLATFORM_TYPE = 1, only the first one returned is used.
				Platform.PLATFORM_SERVERFLAG = StringUtil.toString(list.get(0).get("PLATFORM_FLAG"));
			}else{
				throw new AppException("平台编码未设置，请补充设置平台编码");
			}
		}
		ServiceLog.debug("Get PlatformCode: " + Platform.PLATFORM_SERVERFLAG);
		return Platform.PLATFORM_SERVERFLAG;
	}
	/**
     * 设置本地平台编码
     * @param serverFlag 平台编码
     */
    public static void setServerFlag(String serverFlag)
    {
    	Platform.PLATFORM_SERVERFLAG=serverFlag;
    }

    /**
     * 根据平台节点标识查询出完整节点路径
     * @param nodeFlag 平台节点标识 (为PLATFORM_FLAG) 
     * @param tableName 节点表名称
     * @return 完整节点路径
     */
    public static String getNodePathName(String nodeFlag,String tableName){
    	String nodePath = "";
    	if(nodeFlag==null || nodeFlag.equals("")) 
    		return nodePath;
    	String parentId = "0";
    	
    	// Walks the flag two characters at a time, looking up each segment under the parent found
    	// for the previous one, starting at parent "0". For "0102", segment "01" under "0" might
    	// give ID 5 "A", then "02" under 5 gives "B". A segment with no match adds no name and
    	// leaves the parent unchanged. A flag of odd length makes substring throw on the last
    	// segment.
    	for(int i=0; i<nodeFlag.length(); i+=Platform.PLATFORM_NODE_LENGTH){
    		
    		String tempNode = nodeFlag.substring(i,i + Platform.PLATFORM_NODE_LENGTH);
    		
    		String sql = "select ID,NODE_NAME from " + tableName + " where NODE_FLAG = ? and PARENT_NODE_ID = ?"; 
    	    Map<String, Object> map = new HashMap<String, Object>();
    	    // This uses the default template, not the PORTAL one. The table name is concatenated
    	    // into the SQL from the caller's argument.
    	    List<Map<String,Object>> list = EAP.jdbc.getTemplate().queryForList(sql, new Object[] {tempNode, parentId});
    	    if(list.size() > 0) 
    	    	map = list.get(0);
    	    if(!map.isEmpty()){
    	    	nodePath =  nodePath + map.get("NODE_NAME") + " > ";
    	    	parentId = StringUtil.toString(map.get("ID"));
    	    }
    	}
    	if (!nodePath.equals("")) 
    	{
    		// Removes the last two characters, the "> " of the final separator. The space before
    		// it is left in place.
    		nodePath = nodePath.substring(0, nodePath.length() - 2);
    	}
    	ServiceLog.debug(nodeFlag + " --> " + nodePath);
    	return nodePath;
    } 
        
	/**
     * 根据国标节点标识查询出完整节点路径
     * @param gbNodeFlag 区划编码 
     * @param tableName 表名
     * @return nodePath 完整节点路径
     */
    public static String getNodePathNameByGbNodeFlag(String gbNodeFlag,String tableName){
    	String nodePath = "";
    	if(gbNodeFlag==null || gbNodeFlag.equals("")) 
    		return nodePath;
    	String tempNode = "";
    	
    	// Each lookup uses the growing prefix rather than one segment: "440101" queries "44",
    	// "4401", then "440101". Only rows whose TRADE_CODE is null or '00' are taken, and levels
    	// with no match are skipped.
    	for(int i=0;i<gbNodeFlag.length();i+=Platform.PLATFORM_NODE_LENGTH){   		
    		tempNode = tempNode + gbNodeFlag.substring(i,i+Platform.PLATFORM_NODE_LENGTH);
    		
    		String sql = "select ID,NODE_NAME from " + tableName + " where GB_NODE_FLAG = ?"
    				+ " and (TRADE_CODE is null or TRADE_CODE ='00') "; 
    	    Map<String, Object> map = new HashMap<String, Object>();
    	    List<Map<String,Object>> list = EAP.jdbc.getTemplate().queryForList(sql, new Object[] {tempNode});
    	    if(list.size() > 0) 
    	    	map = list.get(0);
    	    if(!map.isEmpty()){
    	    	nodePath =  nodePath + map.get("NODE_NAME") + " > ";
    	    }
    	}
    	if (!nodePath.equals("")) 
    	{
    		nodePath = nodePath.substring(0, nodePath.length() - 2);
    	}
    	ServiceLog.debug(gbNodeFlag + " --> " + nodePath);
    	return nodePath;
    }
    
    
	/**
	 * 判断是否是USSP平台
	 * @return
	 */
	public static boolean isUSSP(){
		String type = getDeployWebPlatformType();
		// The result is true only for "USPP", which is also the fallback value passed to
		// getProperty below.
		if("USPP".equals(type))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 判断是否是大平台
	 * @return
	 */
	public static boolean isVCP(){
		String type = getDeployWebPlatformType();
		if("VCP".equals(type))
		{
			return true;
		}
		return false;
	}

	/**
	 * 获取登录本地平台v客户端所使用的密码
	 * @return
	 * @throws AppException
	 */
	public static String getLocalClientPwd() throws AppException {
		// The value is loaded when still null. If no CLIENT_CODE_INFO row exists, it stays null
		// and every call queries again. A null or empty value yields "". Otherwise the stored
		// value is Base64 and is decoded with the platform default charset.
		if (Platform.LOCAL_CLIENT_PWD == null) {
			Platform.getLocalClientInfo();
		}
		ServiceLog.debug("Get LOCAL_CLIENT_PWD");
		if(StringUtil.isNull(Platform.LOCAL_CLIENT_PWD)){
			return "";
		}
		return new String(Base64.decode(Platform.LOCAL_CLIENT_PWD));
	}
	
	/**
	 * 设置登录本地平台v客户端所使用的密码
	 * @param password
	 * @return String
	 */
	public static String setLocalClientPwd(String password){
		ServiceLog.debug("设置平台客户端密码");
		// The getter Base64-decodes this field, so the value stored here is the encoded form.
		Platform.LOCAL_CLIENT_PWD = password;
		return password;
	}
	
	/**
	 * 设置平台客户端编码范围
	 */
	public static void setLocalClientCode(String clientCodePreFix,String clientBeginCode,String clientEndCode){
		ServiceLog.debug("设置平台客户端编码范围clientCodePreFix："+clientCodePreFix+"--clientBeginCode="+clientBeginCode+"--clientEndCode="+clientEndCode);
		Platform.CLIENT_CODE_PREFIX = clientCodePreFix;
		Platform.CLIENT_BEGIN_CODE = clientBeginCode;
		// Resetting the current code to the start restarts the rotation from the new range.
		Platform.CLIENT_CUR_CODE = clientBeginCode;
		Platform.CLIENT_END_CODE = clientEndCode;
	}
	
	/**
	 * 循环获取员工账号管理的账号
	 * @return
	 * @throws AppException
	 */
	public static synchronized String getLocalClientCode() throws AppException {
		int beginCode = 0;
		// LOCAL_CLIENT_CODE is set at the end of every successful call, so this database load
		// happens only until a code has been issued once.
		if (Platform.LOCAL_CLIENT_CODE == null) {
			Platform.getLocalClientInfo();
		}
		if(StringUtil.isNull(Platform.CLIENT_CUR_CODE)){
			return "";
		}
		// The stored code must parse as an int, or parseInt throws NumberFormatException.
		beginCode =Integer.parseInt(Platform.CLIENT_CUR_CODE);
		// The counter is incremented before use, so the begin code itself is never returned. With
		// begin 100 and end 102, successive calls give prefix+101, prefix+102, then prefix+101
		// again.
		beginCode=beginCode+1;
		Platform.CLIENT_CUR_CODE = StringUtil.format(beginCode, 6);
		Platform.LOCAL_CLIENT_CODE = Platform.CLIENT_CODE_PREFIX + Platform.CLIENT_CUR_CODE;
		
		// The wrap test compares strings, so END_CODE must be in the same form that
		// StringUtil.format(…, 6) produces, or the reset is never reached.
		if(Platform.CLIENT_CUR_CODE.equals(Platform.CLIENT_END_CODE)){
			Platform.CLIENT_CUR_CODE = Platform.CLIENT_BEGIN_CODE;
		}
		ServiceLog.debug("获取下一个客户端编码："+ Platform.LOCAL_CLIENT_CODE+"");
		return Platform.LOCAL_CLIENT_CODE;
	}
	
	/**
	 * 获取本地配置的v客户端信息
	 * 
	 * @throws AppException
	 */
	private static void getLocalClientInfo() throws AppException {
		// Only the CODE_RANGE_TYPE = 1 row for this platform's flag is read. An AppException from
		// getServerFlag propagates to the caller.
		String sql = "select BEGIN_CODE, END_CODE, CODE_PREFIX, AUTH_PWD from CLIENT_CODE_INFO where PLATFORM_FLAG = ? "
				+ "and CODE_RANGE_TYPE = 1";
		String serverFlag=Platform.getServerFlag();
		List<Map<String, Object>> list = EAP.jdbc.getTemplate(Constants.module.PORTAL).queryForList(sql, new Object[] {serverFlag});
		if(list.size() > 0){
			Platform.LOCAL_CLIENT_PWD = StringUtil.toString(list.get(0).get("AUTH_PWD"));
			Platform.CLIENT_CODE_PREFIX = StringUtil.toString(list.get(0).get("CODE_PREFIX"));
			Platform.CLIENT_BEGIN_CODE = StringUtil.toString(list.get(0).get("BEGIN_CODE"));
			// The current code starts at BEGIN_CODE, overwriting any progress made since the last
			// load.
			Platform.CLIENT_CUR_CODE = StringUtil.toString(list.get(0).get("BEGIN_CODE"));
			Platform.CLIENT_END_CODE = StringUtil.toString(list.get(0).get("END_CODE"));
		}
	}
	
	/**
	 * 取部署web平台类型
	 * @return
	 */
	private static String getDeployWebPlatformType(){
    	// The property is read from the VIDEOEXPLORER application handle, with "USPP" as the
    	// fallback.
    	return AppHandle.getHandle(Constants.module.VIDEOEXPLORER).getProperty("PLATFORM_TYPE", "USPP");
	}
	
	/**
	 * test
	 * @param args
	 */
	public static void main(String[] args){
		System.out.println(StringUtil.format(1L, 6));
	}
}
