/*
 * Checks credentials and loads user data from tables in the USERCONF database, with a new
 * DaoFactory per call except in getUserCtrlValue, which uses EAP.jdbc. validatePassword and
 * getPassword drop everything from the first "@" in the user code; get and contains use the code
 * as given.
 */
package com.talromex.eap.org;

import com.talromex.eap.EAP;
import com.talromex.eap.dict.Constants;
import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.util.DESCrypt;

import java.util.List;
import java.util.Map;

/**
 * 用户Provider，负责校验用户、获取用户信息
 * 
 *
 */
public class Users implements IUser {

	/**
	 * 校验用户名密码
	 * 
	 * @param userCode
	 * @param password
	 * @return
	 */
	public boolean validatePassword(String userCode, String password) {
		// For "alice@dept" only "alice" is matched; a null userCode throws NullPointerException.
		userCode = userCode.split("@")[0];
		// Stored passwords are compared as MD5 digests, so the plain password is hashed before the
		// query.
		password = DESCrypt.md5(password);
		String sql = "select 1 from SYS_USER where USER_CODE = ? and PASSWORD = ?";
		DaoFactory dao = new DaoFactory();
		List<Map<String, Object>> result = dao.getTemplate(Constants.module.USERCONF).queryForList(sql, userCode, password);
		if (result.size() > 0) {
			return true;
		}
		return false;
	}

	public String getPassword(String userCode) {
		userCode = userCode.split("@")[0];
		String sql = "select PASSWORD from SYS_USER where USER_CODE = ?";
		DaoFactory dao = new DaoFactory();
		Map<String, Object> result = dao.getTemplate(Constants.module.USERCONF).queryForMap(sql, userCode);
		return (String) result.get("PASSWORD");
	}

	/**
	 * 获取用户信息
	 * 
	 * @param userCode
	 * @return
	 */
	public UserModel get(String userCode) {
		// The left join keeps users whose DEPT_CODE has no SYS_DEPT row; their department fields
		// are then null.
		String sql = "select u.USER_NAME, u.POLICE_ID, u.IDCARD, u.TELEPHONE, u.DEPT_CODE, s.DEPT_NAME, s.CIVIL_CODE,"
				+ "u.USER_TYPE, u.IS_SINGLE_LOGIN FROM SYS_USER u left join SYS_DEPT s "
				+ " on u.DEPT_CODE = s.DEPT_CODE where u.USER_CODE = ?";
		DaoFactory dao = new DaoFactory();
		List<Map<String, Object>> list = dao.getTemplate(Constants.module.USERCONF).queryForList(sql, userCode);
		// A missing user throws RuntimeException, with a separate message when the code is admin;
		// when several rows match, only the first is used.
		if (list.size() == 0) {
			if (userCode.equals("admin")) {
				throw new RuntimeException(" admin 未初始化数据，请联系管理员");
			} else {
				throw new RuntimeException("用户（" + userCode + "）不存在");
			}
		}
		return new UserModel(userCode, list.get(0));
	}

    /**
     * 获取用户云台控制等级
     * 
     * @param userCode
     * @return
     */
    @Override
    public int getUserCtrlValue(String userCode) {
        String sql = "select min(VIDEO_CTRL_PRIV_VALUE) from USER_ZZJG_ROLE_REL where USERCODE = ?";
        // 多个角色时取最小的控制等级值
        Integer minValue = EAP.jdbc.getTemplate(Constants.module.USERCONF)
                .queryForObject(sql, Integer.class, userCode);
        // Example: roles with values 3 and 5 give 3; no role rows give null, then 0, and any value
        // below 1 becomes Integer.MAX_VALUE.
        int ctrlValue = minValue == null ? 0 : minValue;
        if (ctrlValue < 1) {
            ctrlValue = Integer.MAX_VALUE;
        }
        return ctrlValue;
    }

    /**
     * 判断用户是否存在
     * 
     * @param userCode
     * @return
     */
    @Override
    public boolean contains(String userCode) {
        String sql = "select COUNT(1) FROM SYS_USER u where u.USER_CODE = ?";
        DaoFactory dao = new DaoFactory();
        // COUNT returns exactly one row, so the Integer result is unboxed into num.
        int num = dao.getTemplate(Constants.module.USERCONF).queryForObject(sql, Integer.class, userCode);
        if (num > 0) {
            return true;
        }
        return false;
    }

}
