package com.talromex.eap.mx;

import com.talromex.eap.log.EapServerLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 管理PingConnection可ping类型连接对象，{@link #add(PingConnection)}方法注册PingConnection对象进来
 * 进而其内部的{@link PingThread}线程可定时对这些连接对象进行健康管理。
 * 注册进来的连接对象对PingThread为可见的。 PingManagedConnections可ping连接对象的集中管理容器。
 * 
 */
public class PingManagedConnections {
  /**
   * Synchronized list because add() and clear() run on caller threads while the ping thread reads
   * it by index.
   */
  private static final List<PingConnection> connections = Collections.synchronizedList(new ArrayList<PingConnection>());
  private static Thread pollThread;
  private static PingThread pingThread;

  /**
   * 添加测试的连接对象
   */
  synchronized static public void add(PingConnection conn) {
	  EapServerLog.getTimerLog("PingThreadTimer").info("PingManagedConnections ->add connection :"+conn.getClass());
    // Kept once, however often it registers: KafkaClient registers on each retry of its setup,
    // the sentinel and cluster Redis servers on each connect.
    if (connections.contains(conn)) {
      return;
    }
    connections.add(conn);
    // A thread is started only when none is running, so an add after clear() alone keeps the old one.
    if (pollThread == null || !pollThread.isAlive()) {
      pingThread = new PingThread();
      pollThread = new Thread(pingThread);
      pollThread.setName("ReconnectTestThread");
      pollThread.setDaemon(true);
      pollThread.start();
      EapServerLog.getTimerLog("PingThreadTimer").info("<<< Ping managed thread started >>>");
    }
  }

  /**
   * 获取连接list
   */
  static List<PingConnection> list() {
    return connections;
  }

  /**
   * 根据索引获取指定的连接对象
   */
  static PingConnection get(int i) {
    return connections.get(i);
  }

  public static void clear() {
    connections.clear();
  }

  /**
   * Empties the list, interrupts the thread and flags it to stop, then waits 6 seconds so one
   * 5-second sleep cycle can finish.
   */
  public static void stopService() {
    EapServerLog.getTimerLog("PingThreadTimer").info("<<< start stop ping managed. >>>");
    clear();
    if (pollThread != null) {
      pollThread.interrupt();
    }
    if (pingThread != null) {
      pingThread.setRunning(false);
      try {
        Thread.sleep(6000);
      } catch (InterruptedException e) {

      }
    }
  }
}
