/*
 * Returns every row of SYS_PARM_TRAN from the portal database as column-name maps, querying anew
 * on each call.
 */
package com.talromex.eap.tag.dao;

import com.talromex.eap.EAP;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class ServiceParamTranDao {

    private JdbcTemplate jdbc = EAP.jdbc.getTemplate("portal");

    public List<Map<String, Object>> getAll() {
        String sql = "select * from SYS_PARM_TRAN ";
        return jdbc.queryForList(sql);
    }
}
