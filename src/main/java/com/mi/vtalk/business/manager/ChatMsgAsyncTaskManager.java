/*
 * Runs AsyncTasks one at a time in arrival order: the head of the list is the running task, and
 * each finished task must be passed to removeTask so the next one starts.
 */
package com.mi.vtalk.business.manager;

import android.os.AsyncTask;

import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.log.VoipLog;

import java.util.LinkedList;

/**
 * 该类主要用于管理ChatMsgAsyncTask。
 * 在使用AsyncTask执行异步任务时，如果不管理好队列，会导致出现很多问题。
 * 为此，我们采用队列的方式对AysncTask进行管理。
 */
public class ChatMsgAsyncTaskManager {

	LinkedList<AsyncTask> mAsyncTasks = new LinkedList<AsyncTask>();

	private static ChatMsgAsyncTaskManager sInstance = null;

	private ChatMsgAsyncTaskManager() {
	}

	public static ChatMsgAsyncTaskManager getInstance() {
		if (null == sInstance) {
			sInstance = new ChatMsgAsyncTaskManager();
		}

		return sInstance;
	}

	/**
	 * 添加到队列中
	 */
	public void addTask(AsyncTask asyncTask) {
		// An empty list means nothing is running, so the new task starts at once.
		if (mAsyncTasks.isEmpty()) {
			mAsyncTasks.addLast(asyncTask);
			AsyncTaskUtils.exeIOTask(asyncTask);
		} else {
			// 只需要把下一个需要执行的任务添加到任务队列的最后即可。
			mAsyncTasks.addLast(asyncTask);
		}
	}
	
	/**
	 * Starts whatever task is now first, keeping one task running while the list is non-empty.
	 */
	public void removeTask(AsyncTask asyncTask) {
		mAsyncTasks.remove(asyncTask);
		if(!mAsyncTasks.isEmpty()) {
			AsyncTask task = mAsyncTasks.getFirst();
			AsyncTaskUtils.exeIOTask(task);
		}
	}
	
	public void cancelAllTask() {
		AsyncTask task;
		for(Object object : mAsyncTasks){
			task = (AsyncTask)object;
			if(!task.getStatus().equals(AsyncTask.Status.FINISHED) && !task.isCancelled()){
				task.cancel(true);
				VoipLog.d("ChatMsgAsyncTaskManager","cancelAllTask task="+task.hashCode());
			}
		}
		mAsyncTasks.clear();
		// The next getInstance call builds a fresh, empty manager.
		sInstance = null;
	}
	
}
