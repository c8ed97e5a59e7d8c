package com.talromex.eap.org;

/**
 * User lookup and password check; callers may pass a user code with an "@" suffix to the password
 * methods.
 */
public interface IUser {
	boolean validatePassword(String userCode, String password);

	String getPassword(String userCode);

	UserModel get(String userCode);

	/**
	 * 判断用户是否存在
	 * 
	 * @param userCode
	 * @return
	 */
	boolean contains(String userCode);

    /**
     * 获取用户云台控制等级
     * 
     * @param userCode
     * @return
     */
    int getUserCtrlValue(String userCode);
}
