/*
 * Writes audit records to the OPERATELOG table. log queues the insert and its parameters in the
 * JDBC context next to the pending statements, while error runs the insert at once with the error
 * text as the result. Both take a new key from the key tool, the current time and the client
 * address, and describe the row as field titles with their values.
 */
package com.talromex.eap.metadata;

import com.talromex.eap.EAP;
import com.talromex.eap.util.StringUtil;
import com.talromex.eap.web.SessionContext;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AuditLogService {

    private static String sql = "insert into OPERATELOG(ID, USERNAME, OPERATIME, OPERAKIND, OPERATYPE, OPERARESULT,  OPERACONTENT, IP, OPERAMODE) values(?,?,?,?,?,?,?,?,?)";

    public static void log(String userCode, Table tableObj, JdbcContext context, int operaMode) {
        context.getSqlList().add(sql);

        int id = EAP.keyTool.getInteger("OPERATELOG");
        Date current = new Date();
        String ip = SessionContext.getContext().getRemoteAddr();

        String operation = toChinese(context.getOperation());
        // For example, table title 用户 with field NAME titled 姓名 and row NAME=Tom gives "用户, 姓名 :
        // Tom | ".
        String remark = new StringBuilder(String.valueOf(tableObj.getTitle())).append(", ").append(build(tableObj, context.getRow())).toString();

        // Parameter order must match the column list in sql; in this method the kind is always
        // "一般" and the result is always "成功".
        context.getParamList().add(new Object[]{id, userCode, current, "一般", operation, "成功", remark, ip, operaMode});
    }

    private static String build(Table tableObj, Map<String, Object> row) {
        StringBuffer sb = new StringBuffer();
        List<Field> fields = tableObj.getFields();
        for (Field field : fields) {

            // Fields that have no title or are absent from the row are skipped.
            if (row.containsKey(field.getName()) && !StringUtil.isNull(field.getTitle())) {
                sb.append(field.getTitle()).append(" : ").append(row.get(field.getName())).append(" | ");
            }

        }

        return sb.toString();
    }

    private static String toChinese(DaoOperation operation) {
        if (operation == DaoOperation.insert) {
            return "增加";
        } else if (operation == DaoOperation.update) {
            return "修改";
        } else if (operation == DaoOperation.delete) {
            return "删除";
        } else {
            // select, or any other value, is recorded as 未知.
            return "未知";
        }
    }

    public static void error(String userCode, Table tableObj, JdbcContext context, String err, int operaMode) {
        context.getSqlList().add(sql);

        int id = EAP.keyTool.getInteger("OPERATELOG");
        Date current = new Date();
        String ip = SessionContext.getContext().getHttpRequest().getRemoteAddr();
        String operation = toChinese(context.getOperation());
        String event = new StringBuilder(operation).append(" ").append(tableObj.getTitle()).toString();
        String remark = new StringBuilder(event).append(", ").append(build(tableObj, context.getRow())).toString();

        // Runs immediately through the JDBC template instead of being queued in the context.
        EAP.jdbc.getTemplate().update(sql, new Object[]{id, userCode, current, "一般", operation, err, remark, ip, operaMode});
    }
}
