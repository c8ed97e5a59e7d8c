package com.talromex.eap.communication;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Defines queueing of outgoing SMS in PRE_SEND_SMS, with later polling and status updates.
 */
public interface ISms {
	/**
	 * <p>
	 * 存储待发送短信信息
	 * </p>
	 * @param phoneNumbers [必填]收信人号码
	 * @param content [必填]短信主体
	 * @param srcId [非必填]业务标识
	 * @param retry [非必填]重试次数
	 * @return 各条记录的操作状态
	 * @throws SQLException 
	 */
	public int[] send(String[] phoneNumbers,String content,String srcId,int retry)throws SQLException;
	/**
	 * <p>
	 * 查询未成功发送的短信
	 * SQL为:select t.UUID,t.RECIVER,t.CONTENT from PRE_SEND_SMS t where t.STATUS in(0,2) and SEND_TIMES<RETRY_TIMES and t.SMS_TYPE=1
	 * </p>
	 * @return 未发送信息列表
	 */
	public List<Map<String, Object>> queryUnSend();
	/**
	 * <p>
	 * 更新发送状态
	 * 更新PRE_SEND_SMS
	 * STATUS=status,UPDATE_TIME=now,SEND_TIMES=SEND_TIMES+1
	 * where UUID=uuid
	 * </p>
	 * @param uuid 主键
	 * @param status 状态
	 * @return 操作状态 1=成功 !=1为失败
	 */
	public int updateStatus(String uuid, String status);
}
