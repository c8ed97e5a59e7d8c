/*
 * Queues SMS messages as database rows so a separate poller can send them, all through one JDBC
 * template. send inserts one row per number, queryUnSend returns the rows still pending, and
 * updateStatus records each attempt, so callers run send once and then repeat queryUnSend and
 * updateStatus pairs.
 */
package com.talromex.eap.communication;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.util.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Writes SMS records to PRE_SEND_SMS; the actual sending is left to callers that poll queryUnSend
 * results.
 */
public class Sms implements ISms {

	JdbcTemplate jdbc = new DaoFactory().getTemplate();
	
	@Override
	public int[] send(String[] phoneNumbers, String content, String srcId, int retry) throws SQLException {
		// One batch id and one timestamp are shared by every row of a call, while each row gets
		// its own dash-free UUID as key.
		String batchId = UUID.randomUUID().toString().replace("-", "");
		String createDate = DateUtil.getDateTime();
		String sql = "insert into PRE_SEND_SMS(UUID,BATCHID,RECIVER,CONTENT,RETRY_TIMES,CREATE_TIME,SRC_ID) values(?,?,?,?,?,?,?)";
		
		List<Object[]> list=new ArrayList<Object[]>();
		for(String s:phoneNumbers){
			list.add(new Object[] { UUID.randomUUID().toString().replace("-", ""), batchId, s, content,retry, createDate,srcId });
		}
        
		// Returns Spring's per-row update counts, one element per phone number in input order.
		return jdbc.batchUpdate(sql, list);
	}

	@Override
	public List<Map<String, Object>> queryUnSend() {
		String sql = "select t.UUID,t.RECIVER,t.CONTENT from PRE_SEND_SMS t where t.STATUS in(0,2) and SEND_TIMES<RETRY_TIMES and t.SMS_TYPE=1 ";
		return jdbc.queryForList(sql);
	}

	@Override
	public int updateStatus(String uuid, String status) {
		String updateTime = DateUtil.getDateTime();
		// SEND_TIMES grows by one on each call, so with retry 3 a row stops matching queryUnSend
		// after its third update even if STATUS stays 0 or 2.
		String sql = "update PRE_SEND_SMS set STATUS=?,UPDATE_TIME=?,SEND_TIMES=SEND_TIMES+1 where UUID=?";
		return jdbc.update(sql, new Object[]{status,updateTime,uuid});
	}

}
