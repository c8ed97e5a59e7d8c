package com.talromex.eap.dict;

/**
 * 数据字典类型
 *
 */
public class DictType {
	/** 民族 */
	public static final String P_NATION = "NATION";
	
	/** 民族 */
	public static final String P_NATIVE = "NATIVE";
	
	/** 戴帽子 */
	public static final String P_WITH_HAT = "WITH_HAT";
	
	/** 戴眼睛 */
	public static final String P_WITH_GLASSES = "WITH_GLASSES";
	
	/** 背包 */
	public static final String P_WITH_BACKPACK = "WITH_BACKPACK";
	
	/** 人脸性别 */
	public static final String P_RECOGNIZE_SEX = "RECOGNIZE_SEX";
	
	/** 人脸年龄段 */
	public static final String P_RECOGNIZE_AGE = "RECOGNIZE_AGE";

	/** 驾乘人员角色类别 */
	public static final String P_DRIVER_ROLE = "DRIVER_ROLE";
	
	/** 司机安全带状态 */
	public static final String P_PILOT_SAFEBELT = "PILOT_SAFEBELT";
	
	/** 副驾驶员安全带状态 */
	public static final String P_COPILOT_SAFEBELT = "COPILOT_SAFEBELT";
	
	/** 司机遮阳板状态 */
	public static final String P_PILOT_SUNVISOR = "PILOT_SUNVISOR";
	
	/** 副驾驶遮阳板状态 */
	public static final String P_COPILOT_SUNVISOR = "COPILOT_SUNVISOR";
	
	/** 头盔颜色 */
	public static final String P_HELMET_COLOR = "HELMET_COLOR";
	
	/** 上衣颜色(人，非机动车) */
	public static final String P_UPBODY_COLOR = "UP_BODY_COLOR";
	
	/** 海康人脸结构化上身颜色 */
	public static final String P_HIK_STRUCT_COLOR = "HIK_STRUCT_COLOR";
	
	/** 海康结构化年龄 */
	public static final String P_HIK_STRUCT_AGE = "HIK_STRUCT_AGE";
	
	/** 车辆省份代码 */
	public static final String V_PROVINCE_CODE = "PROVINCE_CODE";
	
	/** 车牌类别 */
	public static final String V_PLATE_TYPE = "PLATE_TYPE";
	
	/** 车身颜色 */
	public static final String V_VEHICLE_COLOR = "VEHICLE_COLOR";
	
	/** 车辆类型 */
	public static final String V_VEHICLE_TYPE = "VEHICLE_TYPE";
	
	/** 车辆类型-- 浪鸣 */
	public static final String V_VEHICLE_TYPE_LN = "VEHICLE_TYPE_LN";
	
	/** 车牌颜色 */
	public static final String V_PLATE_COLOR = "PLATE_COLOR";
	
	/** 车辆车标 */
	public static final String V_SUB_BRAND = "SUB_BRAND";

	/** 车辆车速*/
	public static final String V_SPEED = "VEHICLE_SPEED";
	
	/** 非机动车型 */
	public static final String NV_VEHICLE_TYPE = "NON_VEHICLE_TYPE";
	
	/** 非机动车灯类型型 */
	public static final String NV_LAMP_TYPE = "NON_VEHICLE_LAMP_TYPE";
	
	/** 非机动车颜色 */
	public static final String NV_VEHICLE_COLOR = "NON_VEHICLE_COLOR";
	
	/** 采集设备类型：WIFI */
	public static final String D_WIFI = "WIFI";
	
	/** 采集设备类型：卡口 */
	public static final String D_DOOR = "DOOR";
	
	/** 采集设备类型：场所 */
	public static final String D_STRUCTURE = "STRUCTURE";
	
	/** 采集设备类型：围墙 */
	public static final String D_FENCE = "FENCE";
	
	/** 采集设备类型：人脸摄像机 */
	public static final String D_FACE = "FACE";
	
	/** 采集设备类型：车辆摄像机 */
	public static final String D_CAR = "CAR";
	
	/** 采集设备类型：全部车辆采集 */
	public static final String D_ALL_CAR = "ALL_CAR";
	
	/** 采集设备类型：身份证采集 */
	public static final String D_IDCARD = "IDCARD";
	
	/** 采集设备类型：摄像机采集 */
	public static final String D_CAMERA = "CAMERA";
	
	/** 采集设备类型：GPS采集 */
	public static final String D_GPS = "GPS";
	
	/** 采集设备类型：旅客采集 */
	public static final String D_TRAVELER = "TRAVELER";
	
	/** 采集设备类型：网吧采集 */
	public static final String D_INTERNET_CAFES = "INTERNET_CAFES";
	
	/** 采集设备类型：驾驶员 */
	public static final String D_DRIVER = "DRIVER";
	
}
