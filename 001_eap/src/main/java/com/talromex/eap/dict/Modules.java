/*
 * Lists module codes as public String fields, each holding a short lowercase code.
 */
package com.talromex.eap.dict;

/**
 * The fields are neither static nor final, so a code is read through an instance and each instance
 * carries its own copy.
 */
public class Modules {
	
	public String PORTAL="portal";
	public String SYSCONFIG="afcfg";
	public String ALARMPROC="alarmproc";
	public String ASSETS="assets";
	public String CASEDB="casedb";
	public String CONSOLE="console";
	public String DEVICECONF="deviceconf";
	public String FAULTCHECK="faultcheck";
	public String GIS="gis";
	public String NOTES="notes";
	public String REPORT="report";
	public String UI="ui";
	public String USERCONF="userconf";
	public String VIDEOEXPLORER="videoexplorer";
	public String PPC="ppc";
	public String OSS="oss";
	public String VCS="vcs";
	public String FACEGATE="facegate";
	public String VCP="vcp";
	public String EFACE="eface";
	public String TVWALL="tvwall";
	public String EFACEBAYONET="efacebayonet";
	public String MOBI="mobi";
	
}
