package com.talromex.eap.model;

import java.util.List;

/**
 * 系统通知消息：接收用户列表、消息内容和消息类型
 */
public class Message {

  /** Type of messages that carry an application (see ApplyMessage). */
  public static final String APPLY_TYPE = "apply";

  /** Type given when the constructor names none. */
  private static final String COMMON_TYPE = "common";

  private List<String> userList;
  private String msg;
  private String type;

  /**
   * Leaves every field null. There are no setters.
   */
  public Message() {
  }

  public Message(List<String> userList, String msg) {
    this(userList, msg, COMMON_TYPE);
  }

  public Message(List<String> userList, String msg, String type) {
    // userList is kept as given, not copied, so later changes by the caller show here.
    this.userList = userList;
    this.msg = msg;
    this.type = type;
  }

  public List<String> getUserList() {
    return userList;
  }

  public String getMsg() {
    return msg;
  }

  public String getType() {
    return type;
  }
}
