/*
 * Wraps a CusViewGroup created in the constructor and passes adds and removes of LVView wrappers
 * straight to it; each call does nothing once the group has been collected.
 */
package com.velronor.widget;

import android.content.Context;

public class LVViewGroup extends LVView {

	public LVViewGroup(Context context) {
		super(context);
		
		CusViewGroup viewGroup = new CusViewGroup(context);
		genWeakReference(viewGroup);
	}
	
	public void addView(LVView view){
		CusViewGroup viewGroup = (CusViewGroup) wr.get();
		if(viewGroup == null)
			return;
		
		viewGroup.addView(view);
	}
	
	public void removeAllViews(){
		CusViewGroup viewGroup = (CusViewGroup) wr.get();
		if(viewGroup == null)
			return;
		
		viewGroup.removeAllViews();
	}
	
	public void removeView(LVView view){
		CusViewGroup viewGroup = (CusViewGroup) wr.get();
		if(viewGroup == null)
			return;
		
		viewGroup.removeView(view);
	}

}
