/*
 * Lets any thread show a toast or run a UI task through one static ToastHandler while the service
 * is bound. onBind creates the handler, records the binding thread's id and returns a LocalBinder;
 * onUnbind clears the handler, after which every static call does nothing and returns false. The
 * showToast and showToastRes overloads call the handler directly when already on the recorded
 * thread, and otherwise pack the text or resource id, length flag and offset into a Message.
 * postAction and postActionDelayed always go through the message queue.
 */
package com.lorsalix.myreader.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.lorsalix.myreader.AppUtils;

public class CommonService extends Service{

    public class LocalBinder extends Binder{
        public CommonService getService(){return CommonService.this;}
    }

    @Override
	public IBinder onBind(Intent intent)
	{
		// A handler is created only when none exists. The no-argument Handler is tied to the
		// looper of the thread running onBind, so queued toasts and tasks run on that thread.
		if( toastHandler == null )
            toastHandler = new ToastHandler(this);
		// Toast calls from a thread with this id run inline, and calls from any other thread are
		// queued.
		uiThreadId = Thread.currentThread().getId();
		return new LocalBinder();
	}

    @Override
    public boolean onUnbind (Intent intent)
    {
		toastHandler = null;
		return super.onUnbind(intent);
	}

	/**
	 * Returns true when a handler was available, not when the toast actually showed. An offsetY of
	 * -1 keeps the default position, and any other value is added to the default Y offset.
	 */
	public static boolean showToast(String msg, int offsetY, boolean bLong)
	{
		boolean bResult = false;
		ToastHandler handler = toastHandler; // read once: an unbind on another thread may clear it
		if (handler != null)
		{
			bResult = true;
			if (handler.service.uiThreadId == Thread.currentThread().getId())
				handler.showToast(msg, offsetY, bLong);
			else
			{
				Message msgMessage = Message.obtain();
                msgMessage.what = TOAST_HANDLER_MESSAGE_STRING;
                msgMessage.obj = msg;
				msgMessage.arg1 = bLong ? 1 : 0;
				msgMessage.arg2 = offsetY;
				handler.sendMessage(msgMessage);
			}
		}
		return bResult;
	}

    public static boolean showToast(String msg)
	{

        return showToast(msg, -1,false);
    }

    public static boolean showToast(String msg, boolean bLong)
	{

        return showToast(msg, -1, bLong);
    }

	/**
	 * Routes a string resource id the same way as showToast and lets the handler resolve it. This
	 * overload always uses the short length.
	 */
	public static boolean showToastRes(int msgID, int offsetY)
	{
		boolean bResult = false;
		ToastHandler handler = toastHandler; // read once: an unbind on another thread may clear it
		if (handler != null)
		{
			bResult = true;
			if (handler.service.uiThreadId == Thread.currentThread().getId())
				handler.showToast(handler.service.getResources().getString(msgID)
						, offsetY, false);
			else
			{
				Message msgMessage = Message.obtain();
				msgMessage.what = TOAST_HANDLER_MESSAGE_RESID;
				msgMessage.obj = msgID;
				msgMessage.arg1 = 0;
				msgMessage.arg2 = offsetY;
				handler.sendMessage(msgMessage);
			}
		}
		return bResult;
	}
    public static boolean showToastRes(int msgID)
	{
		return showToastRes(msgID, -1);
    }
	public static boolean showToastRes(int msgID, boolean bLong)
	{

        return showToastRes(msgID, -1, bLong);
    }
	public static boolean showToastRes(int msgID, int offsetY, boolean bLong)
	{
		boolean bResult = false;
		ToastHandler handler = toastHandler; // read once: an unbind on another thread may clear it
		if (handler != null)
		{
			bResult = true;
			if (handler.service.uiThreadId == Thread.currentThread().getId())
				handler.showToast(handler.service.getResources().getString(msgID)
						, offsetY, bLong);
			else
			{
				Message msgMessage = Message.obtain();
				msgMessage.what = TOAST_HANDLER_MESSAGE_RESID;
				msgMessage.obj = msgID;
				msgMessage.arg1 = bLong ? 1 : 0;
				msgMessage.arg2 = offsetY;
				handler.sendMessage(msgMessage);
			}
		}
		return bResult;
	}

	/**
	 * Always queues, even on the UI thread, so the task runs after the current message is finished
	 * rather than inline.
	 */
	public static boolean postAction(AppUtils.UiTask r)
	{
		boolean bResult = false;

		ToastHandler handler = toastHandler; // read once: an unbind on another thread may clear it
		if (handler != null)
		{
			bResult = true;

			Message msgMessage = Message.obtain();
			msgMessage.what = TOAST_HANDLER_MESSAGE_RUNNABLE;
			msgMessage.obj = r;
			handler.sendMessage(msgMessage);

		}

		return bResult;
	}


	public static boolean postActionDelayed(AppUtils.UiTask r, long delayMillis)
	{
		boolean bResult = false;
		ToastHandler handler = toastHandler; // read once: an unbind on another thread may clear it
		if (handler != null)
		{
			bResult = true;

			Message msgMessage = Message.obtain();
			msgMessage.what = TOAST_HANDLER_MESSAGE_RUNNABLE;
			msgMessage.obj = r;
			handler.sendMessageDelayed(msgMessage, delayMillis);
		}

		return bResult;
	}
    /**
     * Message.what codes decoded by ToastHandler.dispatchMessage: a resource id, a literal string
     * or a UiTask.
     */
    private static final int TOAST_HANDLER_MESSAGE_RESID = 0;
    private static final int TOAST_HANDLER_MESSAGE_STRING = 1;
	private static final int TOAST_HANDLER_MESSAGE_RUNNABLE = 2;
	/**
	 * Shared by all static entry points; it is non-null only between onBind and onUnbind.
	 */
	private static ToastHandler toastHandler = null;
	/**
	 * Id of the thread that last ran onBind, or -1 before the first bind.
	 */
	private long uiThreadId = -1;

	// 用于跨线程展示Toast
	private static class ToastHandler extends Handler{
		/**
		 * offsetX also flags whether the defaults have been captured: the first toast copies the
		 * platform's default offsets and gravity into these fields.
		 */
		private int offsetX = -1;
        private Toast toast;
		private int offsetY = -1;
        private int gravity  = -1;
        private CommonService service;

		public ToastHandler(CommonService service)
		{

		    this.service = service;
		}
		
		@Override
		public void dispatchMessage(Message msg)
		{
		    if( msg == null )
		        return;
			switch (msg.what)
			{
			case TOAST_HANDLER_MESSAGE_RESID:
                // arg1 == 1 restores the long flag, and arg2 restores the Y offset that the static
                // senders packed.
                showToast(service.getResources().getString((int)msg.obj), msg.arg2, msg.arg1 == 1);
				break;
			case TOAST_HANDLER_MESSAGE_STRING:
                showToast((String)msg.obj, msg.arg2, msg.arg1 == 1);
                break;
			case TOAST_HANDLER_MESSAGE_RUNNABLE:

				if(msg.obj != null && msg.obj instanceof AppUtils.UiTask)
				{

                    ((AppUtils.UiTask) msg.obj).run();
				}
				break;

			default:
				break;
			}
		}


        private void showToast(String msg, int offsetY, boolean bLong)
		{
            // Cancelling the previous toast keeps only the newest one on screen, so rapid calls
            // replace each other rather than queue.
            if( toast != null )
                toast.cancel();
            toast = Toast.makeText(service, msg, bLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			if(offsetX == -1)
			{
				offsetX = toast.getXOffset();
				this.offsetY = toast.getYOffset();
				gravity = toast.getGravity();
			}
			// Only a caller offset other than -1 moves the toast, relative to the captured
			// default. For example, a default Y of 64 with offsetY 100 places it at 164, keeping
			// the original gravity and X offset.
			if(offsetY != -1)
				toast.setGravity(gravity, offsetX, this.offsetY+offsetY);
			toast.show();
		}
	}
}
