/*
 * Carries one user's identity, department code and session data; the row constructor also builds a
 * DepartmentModel from the same row, while getDept queries the department again on each call.
 * sessionId, loginIp, serverIp and serverPort are filled only through setters after construction.
 */
package com.talromex.eap.org;

import com.talromex.eap.util.StringUtil;

import java.util.Map;

/**
 * 用户模型
 * 
 *
 */
public class UserModel {
    private String code;
    private String name;
    private String policeId;
    private String telephone;
    private String deptCode;
    private String sessionId;
    private String loginIp;
    private String serverIp;
    private int serverPort;
    private DepartmentModel department;
    private String userType;
    private String isSingleLogin;
    private String idCard;

	/**
	 * Leaves department, idCard and isSingleLogin null, so getDepartment returns null for models
	 * built here.
	 */
	public UserModel(String code, String name, String policeId,
			String telephone, String deptCode, String userType) {
		this.code = code;
		this.name = name;
		this.policeId = policeId;
		this.telephone = telephone;
		this.userType = userType;
		this.deptCode = deptCode;
	}

	/**
	 * Expects the columns of the user query joined with SYS_DEPT; IDCARD and IS_SINGLE_LOGIN go
	 * through StringUtil.toString rather than a String cast.
	 */
	public UserModel(String userCode, Map<String, Object> row) {
		this.code = userCode;
		this.name = (String) row.get("USER_NAME");
		this.deptCode = (String) row.get("DEPT_CODE");
		this.telephone = (String) row.get("TELEPHONE");
		this.policeId = (String) row.get("POLICE_ID");
		this.userType = (String) row.get("USER_TYPE");
		this.idCard = StringUtil.toString(row.get("IDCARD"));
		this.isSingleLogin = StringUtil.toString(row.get("IS_SINGLE_LOGIN"));
		// Takes DEPT_NAME, DEPT_CODE and CIVIL_CODE from this same row, so no extra query is made
		// here.
		department = new DepartmentModel(row);
	}
    
	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public String getIsSingleLogin() {
		return isSingleLogin;
	}

	/**
	 * Runs a database query on every call; getDepartment returns the copy built at construction
	 * instead.
	 */
	public DepartmentModel getDept() {
		return new Departments().findByCode(deptCode);
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getPoliceId() {
		return policeId;
	}

	public String getTelephone() {
		return telephone;
	}

	public DepartmentModel getDepartment() {
		return department;
	}
	
	public String getDeptCode() {
		return deptCode;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getLoginIp() {
		return loginIp;
	}

	public void setLoginIp(String loginIp) {
		this.loginIp = loginIp;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * True only when the user code is exactly "admin", case-sensitive.
	 */
	public boolean isAdministrator() {
		return "admin".equals(code);
	}

}
