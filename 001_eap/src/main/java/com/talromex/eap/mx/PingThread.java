/*
 * A background loop that wakes on a timer and pings every registered connection in list order,
 * reconnecting any that fail. It reads the shared list through PingManagedConnections on each
 * pass. It stops when setRunning(false) is called or its thread is interrupted outside the sleep.
 */
package com.talromex.eap.mx;

import com.talromex.eap.log.EapServerLog;

/**
 * 由PingManagedConnections初始化调度，定时对已注册的连接进行ping测试，失败则重连
 * 
 */
class PingThread implements Runnable {
  /**
   * Base sleep in milliseconds, multiplied by the backoff factor in run.
   */
  private int INTERVAL = 5 * 1000;// 5s
  private int time2Reconnect = 0;
  /**
   * Volatile so that setRunning from another thread is seen by the loop.
   */
  private volatile boolean running = true;

  @SuppressWarnings("static-access")
  public void run() {
	running = true;
    while (running && !Thread.currentThread().isInterrupted()) {
      try {
        // 连续重连次数越多，测试间隔越长
        Thread.currentThread().sleep(INTERVAL * (time2Reconnect / 3 + 1));
        // The size is read again on each step because the list can be cleared by another thread
        // mid-pass.
        for (int i = 0; i < PingManagedConnections.list().size() && running; i++) {
        	PingConnection connection = PingManagedConnections.get(i);
            boolean ret = connection.ping();
            if (!ret) {
            	EapServerLog.getTimerLog("PingThreadTimer").info(connection.getClass() + " , Ping = " + ret
                  + ", reconnecting...");
            	connection.reconnect();
              // Counts consecutive failures across connections. Any success resets it to 0. With
              // 0–2 failures the sleep is 5s; with 3–5 it is 10s; with 6 it is 15s.
              time2Reconnect++;
            } else {
              time2Reconnect = 0;
            }
        }
      } catch (Exception e) {
    	  // An exception from ping, reconnect or get is logged and the next pass runs. An
    	  // interrupt during sleep also lands here, and sleep clears the interrupt flag.
    	  EapServerLog.getTimerLog("PingThreadTimer").error("PingThreadTimer", e);
      }
    }
    EapServerLog.getTimerLog("PingThreadTimer").info("PingThreadTimer exit!");
  }

  public void setRunning(boolean running) {
	this.running = running;
  }

}
