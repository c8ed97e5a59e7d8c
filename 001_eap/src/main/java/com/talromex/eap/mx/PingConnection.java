package com.talromex.eap.mx;

/**
 * 可ping的connection类型
 * 
 * PingThread起来的线程通过这个接口的ping()和reconnect()来对具体连接对象进行健康管理。 
 * 实现该接口的连接对象需注册到PingManagedConnections
 * 
 */
public interface PingConnection {

  /**
   * 进行连接测试，返回测试结果的布尔值
   */
  abstract public boolean ping();

  /**
   * 重新获得一次连接
   */
  abstract public void reconnect();
}
