package com.talromex.eap.dict;

/**
 * GBPlatform平台类型字典定义
 *
 */
public class GBPlatform {

    /**
     * 国标平台类型字典 类型 0：下级节点(被监控方)
     */
    public String TYPE_CHILED = "0";

    /**
     * 国标平台类型字典 类型 1：自身节点 （监控方）
     */
    public String TYPE_SELF = "1";

    /**
     * 国标平台类型字典 类型 2 ：上级节点（监控方）
     */
    public String TYPE_SUPER = "2";

    /**
     * 国标平台类型字典 类型 3 ：第三方节点（被监控方）
     */
    public String TYPE_THIRD = "3";

    /**
     * 国标平台共享级联 类型 1 ：节点
     */
    public String SHARE_TYPE_NODE = "1";

    /**
     * 国标平台共享级联 类型 2 ：摄像机
     */
    public String SHARE_TYPE_CAMERA = "2";

    /**
     * 国标平台共享级联 类型 3 ：分组
     */
    public String SHARE_TYPE_GROUP = "3";

    /**
     * 国标平台共享级联 类型 4 ：DVR编码器
     */
    public String SHARE_TYPE_DVR = "4";

    /**
     * 国标平台共享级联 类型 5 ：报警
     */
    public String SHARE_TYPE_ALARM = "5";

    /**
     * 国标平台共享级联 类型 6 ：语音广播
     */
    public String SHARE_TYPE_VOICE = "6";
}
