/*
 * Tracks a timeout per id: schedule starts a one-shot task that calls the NettyTimeOut with the id
 * after TIME_SIZE milliseconds, and removeTask cancels it. Futures are kept in a concurrent map
 * keyed by id. The two-thread executor is created on the first schedule call.
 */
package com.zenlara.qdriver.netty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NettyTimer {
    private static class MyTimeTask implements Runnable{
        private String id = null;
        private NettyTimeOut mTimeOut = null;

        private MyTimeTask (String id, NettyTimeOut mTimeOut) {
            this.id = id;
            this.mTimeOut = mTimeOut;
        }

        @Override
        public void run () {
            NLog.e("timeout task run");
            if (mTimeOut != null) {
                NLog.e("timeout task run-" + id);
                mTimeOut.onTimeOut(id);
            }
        }
    }

    /**
     * Read at each schedule call, so a change affects only tasks scheduled later; MainActivity
     * sets it to 20000.
     */
    public static int TIME_SIZE = 12000;
    private Map<String, ScheduledFuture<?>> taskMap = new ConcurrentHashMap<>();
    private NettyTimeOut mTimeOut;
    private ScheduledExecutorService executorServiceScheduled = null;

    public NettyTimer (NettyTimeOut mTimeOut) {
        this.mTimeOut = mTimeOut;
    }

    /**
     * 添加监听
     */
    public void schedule (String id) {
        if (executorServiceScheduled == null) {
            executorServiceScheduled = Executors.newScheduledThreadPool(2);
        }
        MyTimeTask task = new MyTimeTask(id, mTimeOut);
        NLog.e("schedule task-" + id);
        ScheduledFuture<?> future = executorServiceScheduled.schedule(task, TIME_SIZE, TimeUnit.MILLISECONDS);
        // A second schedule for the same id replaces the stored future without cancelling the
        // first, so both tasks fire.
        taskMap.put(id, future);
    }

    /**
     * 取消监听
     * @param id
     */
    public void removeTask (String id) {
        // A task that has already fired stays in the map until removed here. cancel(true) then
        // returns false, which is logged as a failure.
        ScheduledFuture<?> task = taskMap.remove(id);
        if(task != null) {
            boolean b = task.cancel(true);
            if(b) {
                NLog.e(id + "timeout-task cancel success.");
            } else {
                NLog.e(id + "timeout-task cancel failure!");
            }
        }
    }
}
