package org.selroria.libs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class TimedButton extends Button implements View.OnClickListener {
	/**
	 * Countdown length in seconds.
	 */
	private int length = 60;// 默认60s

	private String textafter = "秒后重新获取";
	private String textbefore = "点击获取验证码";

	private Thread thread;
	private OnClickListener mOnclickListener;

	private boolean autoStartWhenClicked = true;// 是否执行默认流程，默认为启动

	public TimedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnClickListener(this);
	}

	public TimedButton(Context context) {
		super(context);
		super.setOnClickListener(this);
	}

	/**
	 * arg1 carries the remaining seconds. Only exactly 0 re-enables the button and restores the
	 * text.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.arg1 == 0){
				TimedButton.this.setEnabled(true);
				TimedButton.this.setText(textbefore);
			}else{
				TimedButton.this.setText(msg.arg1 + textafter);
			}
		}
	};

	public void startCount(){//执行默认流程
		// The current text is captured so it can be restored when the count reaches 0.
		textbefore = getText().toString();
		setText(length + textafter);
		setEnabled(false);

		//开始计时
		thread = new Thread(){
			// count is copied when the thread is created, so setLength() does not change a
			// countdown already running.
			private long start = System.currentTimeMillis();
			private int count = length;
			public void run(){
				while(!interrupted()){
					// Based on elapsed wall-clock time, so sleep drift does not add up. Example:
					// length 60 and 2.5 s elapsed gives 60 - 2 = 58. Never below 0, so a jump past
					// the end still sends the 0 that re-enables the button.
					int sec = Math.max(0, (int) (count - (System.currentTimeMillis() - start)/1000));
					Message.obtain(handler,0,sec,0).sendToTarget();//update ui
					if(sec <= 0)
						break;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Stops without sending 0, so the text and enabled state stay as they
						// were.
						break;
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * 不对系统setOnClickListener进行重载，保持原来的状态，也就是重复的执行自己原来的事件，
	 * 另外单独设置一个监听对象来执行自己的事件
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// 若传入对象为TimedButton本身，则还是设置给系统，保持原来状态
		if(l instanceof TimedButton){
			super.setOnClickListener(l);
		}else{
			// The constructors register the button itself through super, so outside listeners are
			// kept here and run from onClick().
			mOnclickListener = l;
		}
	}

	/*
	 * 设置手动触发
	 */
	@Override
	public void onClick(View v) {
		// The outside listener runs before the countdown starts.
		if(mOnclickListener != null)
			mOnclickListener.onClick(v);

		if(!autoStartWhenClicked)
			return;

		startCount();
	}

	@Override
	protected void onDetachedFromWindow() {
		if(thread != null){
			// Stops the countdown thread when the view leaves the window.
			thread.interrupt();
		}
		super.onDetachedFromWindow();
	}

	public TimedButton setTextAfter(String text){
		textafter = text;
		return this;
	}
	public TimedButton setLength(int length){
		this.length = length;
		return this;
	}

	public TimedButton setAutoStartCount(boolean onClick){
		autoStartWhenClicked = onClick;
		return this;
	}
}
