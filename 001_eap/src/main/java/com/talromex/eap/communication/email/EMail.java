/*
 * Queues e-mails as PRE_SEND_EMAIL rows for a poller to send, in the same way as the SMS queue:
 * send stores a message, queryUnSend fetches pending rows, and updateStatus counts each attempt.
 */
package com.talromex.eap.communication.email;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.util.DateUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

public class EMail implements IEMail {
	JdbcTemplate jdbc = new DaoFactory().getTemplate();
	@Override
	public List<Map<String, Object>> queryUnSend() {
		String sql = "select t.UUID,t.RECIVER,t.TITLE,t.CONTENT from PRE_SEND_EMAIL t where t.STATUS in(0,2) and SEND_TIMES<RETRY_TIMES and t.EMAIL_TYPE=1 ";
		return jdbc.queryForList(sql);
	}

	@Override
	public int send(String[] emailAddress, String title, String content, String srcId, int retry) throws SQLException {
		String batchId = UUID.randomUUID().toString().replace("-", "");
		String createDate = DateUtil.getDateTime();
		String sql = "insert into PRE_SEND_EMAIL(UUID,BATCHID,RECIVER,TITLE,CONTENT,RETRY_TIMES,CREATE_TIME,SRC_ID) values(?,?,?,?,?,?,?,?)";
        
		return jdbc.update(sql, new Object[] { UUID.randomUUID().toString().replace("-", ""), batchId, Arrays.toString(emailAddress).replace("[", "").replace("]", "") , title,content,retry,createDate,srcId });
		
	}

	@Override
	public int updateStatus(String uuid, String status) {
		String updateTime = DateUtil.getDateTime();
		String sql = "update PRE_SEND_EMAIL set STATUS=?,UPDATE_TIME=?,SEND_TIMES=SEND_TIMES+1 where UUID=?";
		// SEND_TIMES grows by one per call, so a row stops matching queryUnSend once it reaches
		// RETRY_TIMES.
		return jdbc.update(sql, new Object[]{status,updateTime,uuid});
	}

}
