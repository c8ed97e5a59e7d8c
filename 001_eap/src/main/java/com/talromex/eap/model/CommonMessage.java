/*
 * Carries a system notification that points at a URL, plus the width and height of the page that
 * shows it. The recipient list and text go through Message's constructors; the type comes either
 * from the caller or from Message's two-argument constructor. toString writes every field as one
 * JSON string, with the spelling "pageHeigh" used as the key.
 */
package com.talromex.eap.model;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * 包含URL的系统通知消息
 */
public class CommonMessage extends Message {
  private String url;
  /**
   * Defaults of 600 by 400 stay in force for the two constructors that take no width or height.
   */
  private int pageWidth = 600;
  private int pageHeigh = 400;

  public CommonMessage() {
    super();
  }

  /**
   * Passes no type, so the type is whatever Message's two-argument constructor sets.
   */
  public CommonMessage(List<String> userList, String msg, String url) {
    super(userList, msg);
    this.url = url;
  }

  public CommonMessage(List<String> userList, String msg, String type,
      String url) {
    super(userList, msg, type);
    this.url = url;
  }

  /**
   * Width comes before height here, while the field and JSON key for height keep the spelling
   * "pageHeigh".
   */
  public CommonMessage(List<String> userList, String msg, String url,
      int width, int height) {
    super(userList, msg);
    this.url = url;
    this.pageWidth = width;
    this.pageHeigh = height;
  }

  public CommonMessage(List<String> userList, String msg, String type,
      String url, int width, int height) {
    super(userList, msg, type);
    this.url = url;
    this.pageWidth = width;
    this.pageHeigh = height;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getPageWidth() {
    return pageWidth;
  }

  public void setPageWidth(int pageWidth) {
    this.pageWidth = pageWidth;
  }

  public int getPageHeigh() {
    return pageHeigh;
  }

  public void setPageHeigh(int pageHeigh) {
    this.pageHeigh = pageHeigh;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    JSONObject obj = new JSONObject();
    obj.put("userList", this.getUserList());
    obj.put("msg", this.getMsg());
    obj.put("type", this.getType());
    obj.put("url", this.getUrl());
    obj.put("pageHeigh", this.getPageHeigh());
    obj.put("pageWidth", this.getPageWidth());
    return obj.toString();
  }
}
