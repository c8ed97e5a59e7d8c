/*
 * Accumulates the success and failure counts and the timing figures for one monitored key, each
 * call to add updating all of them. The average is recomputed on every add by integer division of
 * total success time by success count. toString reflects every field through commons-lang.
 */
package com.talromex.eap.mx;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class Visit  {
    private long sucessTime = 0; //成功访问
    private long failTime = 0; //失败访问
    private long totalUsetime = 0; //访问使用总时间，平均访问时间=总时间/成功次数
    private long minUsetime = 0;//最小时间
    private long maxUsetime = 0;//最大时间
    private long avgUsetime = 0 ; //平均时间

    public Visit(String key) {
        super();
    }

    /**
     * 累加计算访问情况
     */
    public void add(long usetime, boolean successful) {
        // Worked example: add(10,true), add(30,true), add(5,false) gives 2 successes, 1 failure,
        // total 40, avg 20, max 30, min 5.
        if (successful) {
            sucessTime++;
            totalUsetime += usetime;
        } else {
            failTime++;
        }
        if (sucessTime > 0)
            avgUsetime = totalUsetime / sucessTime;

        // Max and min take failed calls' times too, not just successful ones.
        if (usetime > maxUsetime)
            maxUsetime = usetime;
        // 0 is treated as "no minimum yet", so the first time recorded becomes the minimum.
        if (minUsetime == 0)
            minUsetime = usetime;
        if (usetime < minUsetime)
            minUsetime = usetime;
    }

    public long getSucessTime() {
        return sucessTime;
    }

    public long getFailTime() {
        return failTime;
    }

    public long getTotalUsetime() {
        return totalUsetime;
    }

    public long getMinUsetime() {
        return minUsetime;
    }

    public long getMaxUsetime() {
        return maxUsetime;
    }

    public long getAvgUsetime() {
        return avgUsetime;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

}
