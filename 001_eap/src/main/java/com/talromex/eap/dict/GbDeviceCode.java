package com.talromex.eap.dict;

/**
 * GB系统设备编码类型定义
 *
 */
public class GbDeviceCode {

	/**
	 * 录像机：下级平台中的设备类型编码录像机是标识
	 */
	public String DVR_TYPE_CODE = "111";

	/**
	 * GB摄像机：下级平台中的设备类型编码摄像机标识
	 */
	public String CAMERA_TYPE_CODE = "131";

	/**
	 * IPC摄像机：下级平台中的设备类型编码IPC摄像机标识
	 */
	public String IPC_CAMERA_TYPE_CODE = "132";

	/**
	 * 平台：下级平台中的设备类型编码平台标识
	 */
	public String PLATFORM_TYPE_CODE = "200";

	/**
	 * 结构化码：虚拟组织目录：200为具体平台，智能格栅目录根目录，不是分级码，IPC摄像机，大数据中心使用类型中9结构化码
	 */
	public String STRUCTURE_TYPE_CODE = "1";

	/**
	 * 虚拟组织组织编码2000为具体平台，智能格栅目录根目录
	 * 
	 * III智能格栅目录根目录和II码结构化约定,上级信令平臺序列为优先级排序生成
	 */
	public String VIRTUAL_CATALOG_TYPE_CODE = "216";

	/**
	 * II码 SBII-3 视频服务器:465类
	 */
	public String VIDEO_SERVER_TYPE_CODE = "112";

	/**
	 * II码 SBII-4 编码器:465类
	 */
	public String ENCODE_SERVER_TYPE_CODE = "113";

	/**
	 * II码 SBII-5 解码器:465类
	 */
	public String DECODE_SERVER_TYPE_CODE = "114";

	/**
	 * II码 SBII-6 视频矩阵（控制）:465类
	 */
	public String VIDEO_MATRIX_SERVER_TYPE_CODE = "115";

	/**
	 * II码 SBII-7 视频音频矩阵（控制）:465类
	 */
	public String AUDIO_MATRIX_SERVER_TYPE_CODE = "116";

	/**
	 * II码 SBII-8 报警控制器:465类
	 */
	public String ALARM_CONTROL_SERVER_TYPE_CODE = "117";

	/**
	 * II码 SBII-9 硬盘录像机:465类
	 */
	public String NVR_TYPE_CODE = "118";

	/**
	 * II码 SBII-B 电视墙、上墙解码器模拟量输出（录像机模拟量解码）:465类
	 */
	public String DISPLAY_TYPE_CODE = "133";

	/**
	 * II码 SBII-C 报警输入
	 */
	public String ALARM_INPUT_DEVICE_TYPE_CODE = "134";

	/**
	 * II码 SBII-D 报警输出
	 */
	public String ALARM_OUTPUT_DEVICE_TYPE_CODE = "135";

	/**
	 * II码 SBII-E 语音输入: 465类
	 */
	public String VOICE_INPUT_DEVICE_TYPE_CODE = "136";

	/**
	 * II码 SBII-F 语音输出: 465类
	 */
	public String VOICE_OUTPUT_DEVICE_TYPE_CODE = "137";

	/**
	 * II码 SBII-G 可移动设备(即无线传输设备): 465类
	 */
	public String MOBILE_TRANS_DEVICE_TYPE_CODE = "138";

	/**
	 * II码 SBII-H 电视墙键盘: 465类
	 */
	public String TVWALL_KEYBOARD_TYPE_CODE = "139";

	/**
	 * 系统指定 WEB服务器
	 */
	public String WEB_SERVER_TYPE_CODE = "201";

	/**
	 * 媒体分发服务器：下级平台中的设备类型编码媒体分发服务器标识
	 */
	public String MEDIA_DIST_SERVER_TYPE_CODE = "202";

	/**
	 * 代理服务器：中级平台上级取网络根目录时对应的代理服务器
	 */
	public String PROXY_SERVER_TYPE_CODE = "203";

	/**
	 * 安全管理服务器：下级平台中的设备类型编码安全管理服务器标识
	 */
	public String SECURITY_SERVER_TYPE_CODE = "204";

	/**
	 * 报警服务器：下级平台中的设备类型编码报警服务器标识
	 */
	public String ALARM_SERVER_TYPE_CODE = "205";

	/**
	 * 大数据中心-结构化数据库服务器：下级平台中的设备类型编码数据库服务器标识。
	 */
	public String DATA_BASE_SERVER_TYPE_CODE = "206";

	/**
	 * 大数据中心-时空信息数据库服务器：（gis服务器，平台中GIS服务器，300导航中GIS服务器）
	 */
	public String GIS_SERVER_TYPE_CODE = "207";

	/**
	 * 大数据中心-媒资数据库服务器：（管理服务器）下级平台中的设备类型编码管理服务器标识
	 */
	public String MANAGER_SERVER_TYPE_CODE = "208";

	/**
	 * 大数据中心-接入网关服务器（大数据中心接入数据网关服务器）
	 */
	public String ACCESS_GATEWAY_TYPE_CODE = "209";

	/**
	 * 大数据中心-数据存储集群服务器
	 */
	public String STORAGE_SERVER_TYPE_CODE = "210";

	/**
	 * 信令安全路由网关：返回信令网关和安全网关的设备编码
	 */
	public String SIGNALLING_SECURITY_ROUTE_GATEWAY_TYPE_CODE = "211";
	
	/**
	 * 媒体服务器未脱敏
	 */
	public String MEDIA_DIST_SERVER_UNS_TYPE_CODE = "214";
	/**
	 * 报警服务器未脱敏
	 */
	public String ALARM_SERVER_UNS_TYPE_CODE = "217";

	/**
	 * 大数据服务器存储
	 */
	public String STORAGE_SERVER_UNS_TYPE_CODE = "222";

	/**
	 * 中心用户：下级平台中的设备类型编码中心用户标识
	 */
	public String CENTER_USER_TYPE_CODE = "300";

	/**
	 * 终端用户：下级平台中的设备类型编码终端用户标识
	 */
	public String TERMINAL_USER_TYPE_CODE = "400";

	/**
	 * 上墙解码输出通道
	 */
	public String DISPLAY_CHANNEL_TYPE_CODE = "133";

	/**
	 * 上墙解码输出通道 未脱敏
	 */
	public String DISPLAY_CHANNEL_UNS_TYPE_CODE = "133";

	/**
	 * SminerUWB系统设备类型定义 防区主机
	 */
	public static final String DEFENSE_AREA_HOSE_TYPE_CODE = "700";

	/**
	 * SminerUWB系统设备类型定义 门禁主机
	 */
	public static final String ENTRANCEGUARD_HOST_TYPE_CODE = "701";

	/**
	 * SminerUWB系统设备类型定义 什么系统主机
	 */
	public static final String NOICESYSTEM_HOST_TYPE_CODE = "702";

	/**
	 * SminerUWB系统设备类型定义 LED
	 */
	public static final String SEMAPHORE_DEVICE_TYPE_CODE = "714";

	/**
	 * SminerUWB系统设备类型定义 声光报警
	 */
	public static final String SOUNDS_DEVICE_TYPE_CODE = "716";

	/**
	 * SminerUWB系统设备类型定义 门禁设备
	 */
	public static final String ENTRANCEGUARD_DEVICE_TYPE_CODE = "711";

	/**
	 * SminerUWB系统设备类型定义 对讲呼叫设备
	 */
	public static final String INTERCOM_DEVICE_TYPE_CODE = "710";

	/**
	 * SminerUWB系统设备类型定义 防区设备
	 */
	public static final String DEFENSE_AREA_DEVICE_TYPE_CODE = "712";

	/**
	 * SminerUWB系统设备类型定义 敬礼LED红绿色
	 */
	public static final String LED_DEVICE_TYPE_CODE = "715";

}
