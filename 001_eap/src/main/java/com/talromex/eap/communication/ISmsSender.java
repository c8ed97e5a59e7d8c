package com.talromex.eap.communication;

/**
 * <p>发送短信接口</p>
 * 
 */
public interface ISmsSender {

	/**
	 * <p>发送短信操作</p>
	 * @param receiver 收信人
	 * @param content 短信内容
	 * @return 发送结果
	 * @throws Exception
	 */
	public int send(String receiver, String content) throws Exception;
}
