/*
 * Runs a java.util.Timer that fires tickCount times, elapseTime milliseconds apart, and calls the
 * native l_onTickCallBack on each tick. The call runs on the timer thread, or on the main thread
 * through a Handler when the async type is 3. While a timer is running, start refuses a second
 * one. stop() cancels the timer and resets every setting to zero, and it also runs itself after
 * the last tick.
 */
package com.velronor.kit;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 定时器，定时触发、定时多次触发
 * 
 */
public class TimerEx {
	private long m_lElapseTime;
	private long m_lTickCount;
	private int m_nAsynctype;
	
	private Timer m_timer;
	private TimerTask m_timerTask;
	
	private long m_lRemainTickCount;
	
	public long escapeTime() {
		// This and the other getters return 0 whenever no timer is running, whatever was last
		// configured.
		return m_timer == null ? 0L:m_lElapseTime;
	}
	
	public native void l_onTickCallBack(TimerEx thiz);
	
	/**
	 * 启动多次计时器的定时回调，当计时次数达到后，就自动终止
	 * 
	 * @param elapseTime
	 * @param tickCount
	 * @param isNow
	 * @param nAsynctype
	 */
	public synchronized boolean start(long elapseTime, long tickCount, boolean isNow, int nAsynctype) {
		if (m_timer != null) {
			return false;
		}
		
		m_lElapseTime = elapseTime;
		m_lTickCount = tickCount;
		m_lRemainTickCount = m_lTickCount;
		m_nAsynctype= nAsynctype;
		
		m_timer = new Timer();
		
		m_timerTask = new TimerTask() {
			
			@Override
			public void run() {
				// 类型3：通过主线程的Handler回调
				if (m_nAsynctype == 3) {
					m_handler.sendEmptyMessage(MSG_TICK);
				} else {
					l_onTickCallBack(TimerEx.this);
				}
				
				// For example, tickCount 3 reaches 0 after the third tick and stops the timer. A
				// tickCount of 0 goes negative and never matches, so those ticks continue until
				// stop() is called.
				--m_lRemainTickCount;
				if (m_lRemainTickCount == 0) {
					TimerEx.this.stop();
				}
			}
		};
		
		// isNow makes the first tick run at once; otherwise it waits one full interval.
		m_timer.schedule(m_timerTask, isNow ? 0:elapseTime, elapseTime);
		
		return true;
	}
	
	public synchronized boolean stop() {
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
			m_timerTask = null;
			m_lElapseTime = 0L;
			m_nAsynctype = 0;
			m_lTickCount = 0L;
			m_lRemainTickCount = 0L;
			
			return true;
		}
		
		return false;
	}
	
	public long tickCount() {
		return m_timer == null ? 0L:m_lTickCount;
	}
	
	public long tickCountRemain() {
		return m_timer == null ? 0L:m_lRemainTickCount;
	}
	
	/**
	 * The message run() sends in mode 3, which the handler matches on.
	 */
	private final int MSG_TICK = 675435289;
	
	private Handler m_handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void dispatchMessage(Message msg) {
			// The message is dispatched normally first; the native callback then runs on the main
			// thread only for MSG_TICK.
			super.dispatchMessage(msg);
			if (msg.what == MSG_TICK) {
				l_onTickCallBack(TimerEx.this);
			}
		}
	};
}
