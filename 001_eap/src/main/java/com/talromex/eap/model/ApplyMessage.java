/*
 * Carries a system notification of the apply kind: a recipient list and text (kept by Message),
 * plus a source id, a status and the applying user. Three constructors fill these; all but the
 * last fix the type to Message.APPLY_TYPE, and the last lets the caller pick it. toString turns
 * every field into a JSON string through json-simple.
 */
package com.talromex.eap.model;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * 包含申请类型的系统通知消息
 */
public class ApplyMessage extends Message {
  private String sourceId;
  /**
   * Stays 0 unless the five- or six-argument constructor or setStatus supplies a value.
   */
  private int status;
  private String applyUser;

  public String getApplyUser() {
    return applyUser;
  }

  public void setApplyUser(String applyUser) {
    this.applyUser = applyUser;
  }

  public ApplyMessage() {
    super();
  }

  public ApplyMessage(List<String> userList, String msg, String sourceId,
      String applyUser) {
    super(userList, msg, Message.APPLY_TYPE);
    this.sourceId = sourceId;
    this.applyUser = applyUser;
  }

  public ApplyMessage(List<String> userList, String msg, String sourceId,
      String applyUser, int status) {
    super(userList, msg, Message.APPLY_TYPE);
    this.sourceId = sourceId;
    this.status = status;
    this.applyUser = applyUser;
  }

  /**
   * The only constructor here that takes the message type from the caller instead of forcing
   * APPLY_TYPE.
   */
  public ApplyMessage(List<String> userList, String msg, String sourceId,
      String applyUser, String type, int status) {
    super(userList, msg, type);
    this.sourceId = sourceId;
    this.status = status;
    this.applyUser = applyUser;
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    // JSONObject is a HashMap, so the key order in the output is not fixed; the user list is
    // written as a JSON array.
    JSONObject obj = new JSONObject();
    obj.put("userList", this.getUserList());
    obj.put("msg", this.getMsg());
    obj.put("type", this.getType());
    obj.put("sourceId", this.getSourceId());
    obj.put("status", this.getStatus());
    obj.put("applyUser", this.getApplyUser());
    return obj.toString();
  }
}
