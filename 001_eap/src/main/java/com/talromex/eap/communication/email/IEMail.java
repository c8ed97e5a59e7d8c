package com.talromex.eap.communication.email;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Defines queueing of outgoing mail in PRE_SEND_EMAIL, with polling and status updates.
 */
public interface IEMail {
	/**
	 * <p>
	 * 存储待发送邮件信息
	 * </p>
	 * @param emailAddress [必填]收信人地址
	 * @param title [必填]邮件标题
	 * @param content [必填]邮件主体
	 * @param srcId [非必填]业务标识
	 * @param retry [非必填]重试次数
	 * @return 操作状态 1=成功 !=1为失败
	 * @throws SQLException 
	 */
	public int send(String[] emailAddress,String title,String content,String srcId,int retry)throws SQLException;
	/**
	 * <p>
	 * 查询未成功发送的邮件
	 * SQL为:select t.UUID,t.RECIVER,t.TITLE,t.CONTENT from PRE_SEND_EMAIL t where t.STATUS in(0,2) and SEND_TIMES<RETRY_TIMES and t.EMAIL_TYPE=1
	 * </p>
	 * @return 未发送信息列表
	 */
	public List<Map<String, Object>> queryUnSend();
	/**
	 * <p>
	 * 更新发送状态
	 * 更新PRE_SEND_EMAIL
	 * STATUS=status,UPDATE_TIME=now,SEND_TIMES=SEND_TIMES+1
	 * where UUID=uuid
	 * </p>
	 * @param uuid 主键
	 * @param status 状态
	 * @return 操作状态 1=成功 !=1为失败
	 */
	public int updateStatus(String uuid, String status);
}
