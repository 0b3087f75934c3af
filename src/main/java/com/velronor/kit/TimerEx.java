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
	private long m_lEscapetime;
	private long m_lTickCount;
	private int m_nAsynctype;
	
	private Timer m_timer;
	private TimerTask m_timerTask;
	
	private long m_lReaminTickCount;
	
	public long escapeTime() {
		return m_timer == null ? 0L:m_lEscapetime;
	}
	
	public native void l_onTickCallBack(TimerEx thiz);
	
	/**
	 * 启动多次计时器的定时回调，当计时次数达到后，就自动终止
	 * 
	 * @param elapsetime
	 * @param tickCount
	 * @param isNow
	 * @param nAsynctype
	 */
	public synchronized boolean start(long elapsetime, long tickCount, boolean isNow, int nAsynctype) {
		// A running timer must be stopped before start() can be called again.
		if (m_timer != null) {
			return false;
		}
		
		m_lEscapetime = elapsetime;
		m_lTickCount = tickCount;
		m_lReaminTickCount = m_lTickCount;
		m_nAsynctype= nAsynctype;
		
		m_timer = new Timer();
		
		m_timerTask = new TimerTask() {
			
			@Override
			public void run() {
				// 类型3：通过主线程的Handler回调
				if (m_nAsynctype == 3) {
					m_hander.sendEmptyMessage(675435289);
				} else {
					l_onTickCallBack(TimerEx.this);
				}
				
				// The count drops on the timer thread even in mode 3, before the main thread
				// handles the message. A tickCount of 0 or less never reaches 0 here, so the timer
				// runs until stop().
				--m_lReaminTickCount;
				if (m_lReaminTickCount == 0) {
					TimerEx.this.stop();
				}
			}
		};
		
		m_timer.schedule(m_timerTask, isNow ? 0:elapsetime, elapsetime);
		
		return true;
	}
	
	public synchronized boolean stop() {
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
			m_timerTask = null;
			m_lEscapetime = 0L;
			m_nAsynctype = 0;
			m_lTickCount = 0L;
			m_lReaminTickCount = 0L;
			
			return true;
		}
		
		return false;
	}
	
	public long tickCount() {
		return m_timer == null ? 0L:m_lTickCount;
	}
	
	public long tickCountRemain() {
		return m_timer == null ? 0L:m_lReaminTickCount;
	}
	
	/**
	 * Must equal the literal sent in run(), because the handler matches on this value.
	 */
	private final int MSG_TICK = 675435289;
	
	private Handler m_hander = new Handler(Looper.getMainLooper()) {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.what == MSG_TICK) {
				l_onTickCallBack(TimerEx.this);
			}
		}
	};
}
