/*
 * Wraps a TextView for the native side. It translates between its own gravity bit flags and
 * Android Gravity values, and between its colour format and Android's through the DeviceUtils
 * rotate helpers. Each method first fetches the view and falls back to 0, "" or no action once it
 * is gone.
 */
package com.velronor.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.velronor.device.DeviceUtils;

public class LVTextView extends LVView {

	/**
	 * Mirror of the last setMaxLines value, read back only below API 16, where TextView has no
	 * getMaxLines.
	 */
	private int 	m_nMaxLines;
	
	public LVTextView(Context context) {
		super(context);
		
		m_nMaxLines = 1;
		
		TextView textView = new TextView(context);
		genWeakReference(textView);
	}
	
	public int getGravity(){
		final TextView textView = (TextView) wr.get();
		if(textView == null)
			return 0;
		
		// Flags used here: 1 left, 2 top, 4 right, 8 bottom, 16 horizontal centre, 32 vertical
		// centre, 64 both centres. A gravity equal to one single value returns just its flag, and
		// Gravity.CENTER returns 64.
		int nGravity = textView.getGravity();
		if(nGravity == Gravity.LEFT)
			return 1;
		else if(nGravity == Gravity.TOP)
			return 1<<1;
		else if(nGravity == Gravity.RIGHT)
			return 1<<2;
		else if(nGravity == Gravity.BOTTOM)
			return 1<<3;
		else if(nGravity == Gravity.CENTER_HORIZONTAL)
			return 1<<4;
		else if(nGravity == Gravity.CENTER_VERTICAL)
			return 1<<5;
		else if(nGravity == (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL))
			return 1<<6;
		
		// Android's values share bits within an axis (LEFT 3, RIGHT 5, CENTER_HORIZONTAL 1), so each
		// axis is compared whole; START reads as LEFT.
		int horizontal = nGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		// Example: RIGHT|BOTTOM splits into horizontal RIGHT and vertical BOTTOM and returns 4|8 =
		// 12; centring on both axes with extra bits set yields 16|32|64 = 112.
		int vertical = nGravity & Gravity.VERTICAL_GRAVITY_MASK;
		int realGravity = 0;
		if(horizontal == Gravity.LEFT)
			realGravity |= 1;
		
		if(vertical == Gravity.TOP)
			realGravity |= 1<<1;
		
		if(horizontal == Gravity.RIGHT)
			realGravity |= 1<<2;
		
		if(vertical == Gravity.BOTTOM)
			realGravity |= 1<<3;
		
		if(horizontal == Gravity.CENTER_HORIZONTAL)
			realGravity |= 1<<4;
		
		if(vertical == Gravity.CENTER_VERTICAL)
			realGravity |= 1<<5;
		
		if(horizontal == Gravity.CENTER_HORIZONTAL && vertical == Gravity.CENTER_VERTICAL)
			realGravity |= 1<<6;
		
		return realGravity;
		
	}
	
	public int getMaxLines(){
		final TextView textView = (TextView) wr.get();
		if(textView == null)
			return 0;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			return textView.getMaxLines();
		
		return m_nMaxLines;
	}
	
	public String getText(){
		final TextView textView = (TextView) wr.get();
		if(textView == null)
			return "";
		
		CharSequence text = textView.getText();
		if(text == null)
			return "";
		
		String stringText = text.toString();
		return stringText;
	}
	
	public int getTextColor(){
		final TextView textView = (TextView) wr.get();
		if(textView == null)
			return 0;
		
		// The default colour is the one used when no state-specific colour applies; it is
		// converted to the caller's format on the way out.
		ColorStateList csl = textView.getTextColors();
		int nColor = csl.getDefaultColor();
		
		nColor = DeviceUtils.rotateLeft8(nColor);
		return nColor;
	}
	
	public float getTextSize(){
		final TextView textView = (TextView) wr.get();
		if(textView == null)
			return 0;
		
		float fTextSize = textView.getTextSize();
		return fTextSize;
	}

	public void setGravity(int nGravity){
		final TextView textView = (TextView) wr.get();
		if(textView == null)
			return;
		
		int gravity = 0;
		
		// Each flag adds its Android value, and these share bits within an axis, so 1|16 gives 3|1
		// = 3, plain LEFT; 64 adds the same bits as 16|32.
		if((nGravity & 1) != 0){
			gravity |= Gravity.LEFT;
		}
		if((nGravity & 1<<1) != 0){
			gravity |= Gravity.TOP;
		}
		if((nGravity & 1<<2) != 0){
			gravity |= Gravity.RIGHT;
		}
		if((nGravity & 1<<3) != 0){
			gravity |= Gravity.BOTTOM;
		}
		if((nGravity & 1<<4) != 0){
			gravity |= Gravity.CENTER_HORIZONTAL;
		}
		if((nGravity & 1<<5) != 0){
			gravity |= Gravity.CENTER_VERTICAL;
		}
		if((nGravity & 1<<6) != 0){
			gravity |= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		}
		
		textView.setGravity(gravity);
	}
	
	public void setMaxLines(int nMaxLines){
		final TextView textView = (TextView) wr.get();
		if(textView == null)
			return;
		
		m_nMaxLines = nMaxLines;
		textView.setMaxLines(nMaxLines);
	}
	
	public void setText(String strText){
		final TextView textView = (TextView) wr.get();
		if(textView == null)
			return;
		
		textView.setText(strText);
	}
	
	public void setTextColor(int nColor){
		final TextView textView = (TextView) wr.get();
		if(textView == null)
			return;
		// Converted into Android's format, the reverse direction of getTextColor.
		nColor = DeviceUtils.rotateRight8(nColor);
		textView.setTextColor(nColor);
	}
	
	public void setTextSize(float size){
		final TextView textView = (TextView) wr.get();
		if(textView == null)
			return;
		
		// Size is taken in raw pixels, the same unit getTextSize returns, so a value read back can
		// be written again unchanged.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	
}
