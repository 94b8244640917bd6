/*
 * Samples this app's memory size and CPU ratio at most once a minute, and only on two device
 * models. Each sample is recorded as statistic events named after the app state passed in. The
 * single instance creates its memory and CPU monitors on a pool thread, and each sample also runs
 * on the pool, so callers never block on measuring. Until the monitors exist, a sample only logs
 * that they are null.
 */
package com.mi.vtalk.business.utils;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.utils.cpumem.Constant;
import com.mi.vtalk.business.utils.cpumem.CpuMonitor;
import com.mi.vtalk.business.utils.cpumem.MemoryMonitor;
import com.mi.vtalk.log.VoipLog;

/**
 * 显示和监控内存使用情况.
 */
public class MonitorCpuAndMem {
	
	/**
	 * Created eagerly when the class loads, which also starts the background monitor setup.
	 */
	private static MonitorCpuAndMem mcm = new MonitorCpuAndMem();
	
	private CpuMonitor cm;
	
	private MemoryMonitor mm;
	
	private String packageName = "com.mi.vtalk";
	
    private String TAG = "Cpu&Memory Monitor: "+ MonitorCpuAndMem.class.getSimpleName();
    
    /**
     * 上次检查的时间，每1分钟最多检查一次
     */
    private long mLastCheckTime = 0;
    
    /**
     * One minute in milliseconds.
     */
    final long CHECK_GAP_TIME = 60*1000;
	
	private MonitorCpuAndMem() {
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                mm = new MemoryMonitor(GlobalData.app(), packageName);
                cm = new CpuMonitor(GlobalData.app(), packageName);
            }
        });
	}
	
    public static MonitorCpuAndMem getInstance() {
        return mcm;
    }
    
    /**
     * <br>功能简述:是否过了检查的间隔时间
     * @return
     */
    private boolean isOutOfCheckGap() {
        // The test is strictly greater, so a call exactly 60,000 ms after the last one is skipped.
        // The initial 0 lets the first call through.
        if (System.currentTimeMillis() - mLastCheckTime > CHECK_GAP_TIME) {
            return true;
        }
        return false;
    }

    public void monitorCpuAndMemory(final int status){
        if (isOutOfCheckGap()
				&& (CommonUtils.isM4Device() || CommonUtils.isMiNoteDevice())) {
        	 // The timestamp is taken before the pool task runs, so a sample that finds the
        	 // monitors still null still uses up the minute.
        	 mLastCheckTime = System.currentTimeMillis();
		        ThreadPool.runOnPool(new Runnable() {
		            @Override
		            public void run() {
		            	if(mm!=null && cm!=null){
				        	int mmValue = mm.getPidMemorySize();
				        	int cpuValue = cm.getPidCpuRatioFromTop();
				        	VoipLog.d(TAG,"status： "+status+" cpu: "+ cpuValue +"  mem: "+ mmValue);
				        	// Each known status records one memory and one CPU event with the
				        	// device prefix. For example, ON_SPEAKING records prefix +
				        	// "mem_on_speaking" and prefix + "cpu_on_speaking". Any other status
				        	// value is only logged.
				        	switch (status) {
							case Constant.APP_INIT:
								VoipLog.d(TAG, "status: "+1);
								StatisticUtils.recordCalculateEvent(
										null,
										CommonUtils.getDeviceModePrefix() + "mem_app_init", mmValue);
								StatisticUtils.recordCalculateEvent(
										null,
										CommonUtils.getDeviceModePrefix() + "cpu_app_init", cpuValue);
								break;
							case Constant.ON_SPEAKING:
								VoipLog.d(TAG, "status: "+2);
								StatisticUtils.recordCalculateEvent(
										null,
										CommonUtils.getDeviceModePrefix() + "mem_on_speaking", mmValue);
								StatisticUtils.recordCalculateEvent(
										null,
										CommonUtils.getDeviceModePrefix() + "cpu_on_speaking", cpuValue);
								break;
							case Constant.MESSAGE_RECORD:
								VoipLog.d(TAG, "status: "+3);
								StatisticUtils.recordCalculateEvent(
										null,
										CommonUtils.getDeviceModePrefix() + "mem_on_message_record", mmValue);
								StatisticUtils.recordCalculateEvent(
										null,
										CommonUtils.getDeviceModePrefix() + "cpu_on_message_record", cpuValue);
								break;
							case Constant.APP_RESUME:
								VoipLog.d(TAG, "status: "+4);
								StatisticUtils.recordCalculateEvent(
										null,
										CommonUtils.getDeviceModePrefix() + "mem_on_resume", mmValue);
								StatisticUtils.recordCalculateEvent(
										null,
										CommonUtils.getDeviceModePrefix() + "cpu_on_resume", cpuValue);
								break;
				        	}
		            	} else {
		            		VoipLog.d(TAG,"mm or cm is null");
		            	}
		            }
        		});
		}
    }
	
}
