/*
 * Builds a settings screen for reading habits. onCreate fills the items list with one label row,
 * two selector rows and five switch rows, and ItemAdapter draws each row in a GridView from its
 * type and caption resource. Each row's state is read from the AppSettings singleton whenever
 * getView runs. Taps on any row go to one shared listener, which either flips a stored value or
 * opens a FolderPickerDialog to pick a mode, then writes AppSettings and updates the row's widgets
 * in place. Any change sets modified, which the back button and the hardware back key both return
 * to the caller with result code 103.
 */
package com.lorsalix.myreader.Act;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.support.AppSettings;
import com.lorsalix.myreader.support.EventTracker;
import com.lorsalix.myreader.util.FolderPickerDialog;
import com.lorsalix.myreader.ApiHelper;

import java.util.ArrayList;

public class ActReadBehaviourSetting extends ActivityEx
{
	/**
	 * Row kinds; each one selects its own item layout in getView. The list built in onCreate uses
	 * only LABEL, SELECTOR and SWITCH.
	 */
	private enum ItemType
	{
		LABEL,
		SWITCH,
		ITEM,
		NEXT,
		SELECTOR,
		THEME_PICKER
	}
	/**
	 * One row: its kind and the string resource for its caption. labelRes also acts as the row's
	 * identity, because getView and the click listener both switch on it to find the setting the
	 * row shows and changes, so two rows with the same string would drive the same setting.
	 */
	private class SettingItem
	{
		public ItemType	type      = ItemType.LABEL;				///< 选项类型
		/**
		 * -1 means no caption, in which case getView leaves labelName untouched.
		 */
		public int      labelRes  = -1;							///< 标签资源

		public SettingItem(ItemType type, int labelRes)
		{
			this.type      = type;
			this.labelRes  = labelRes;
		}
	}


	/************************************************************************
	 *                           保存的变量列表                              *
	 ************************************************************************/
	private ArrayList<SettingItem>  items            = new ArrayList<>();

	/**
	 * Set by any tap that writes a setting, even one that stores the value already held, and never
	 * cleared while the screen is open; it is sent back under ModifySetting when the screen
	 * closes.
	 */
	private boolean	modified = false;					///< 是否修改了设定


	/************************************************************************
	 *                         Android 基础函数列表                           *
	 ************************************************************************/
	public ActReadBehaviourSetting()
	{
		super(ActReadBehaviourSetting.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_reading_behaviour_setting);

		// 创建显示列表数据
		items.add(new SettingItem(ItemType.LABEL, R.string.setting_label_reading_habit));
		// The order of these adds is the display order, since the adapter's positions index this
		// list directly.
		items.add(new SettingItem(ItemType.SELECTOR, R.string.setting_switch_clickarea));
		items.add(new SettingItem(ItemType.SELECTOR, R.string.setting_switch_turnpageani));
		items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_volturnpage));
		items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_hide_systembar));
		items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_auto_sync_read_progress));
		items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_horizontal_screen_read));
		items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_show_battery_percent));

		// 设置窗口标题
		TextView labelCaption = (TextView) findViewById(R.id.labelCaption);
		if( labelCaption != null )
		{
			labelCaption.setText(getResources().getString(R.string.setting_label_more_setting));
		}

		// 隐藏等待界面
		View loading = findViewById(R.id.loading);
		// Both the loading overlay and its failure tips are hidden at once, because every row is
		// filled from local settings and resources rather than a request.
		loading.setVisibility(View.GONE);
		loading.findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);

		// 设置列表适配器
		GridView gvItems = (GridView) findViewById(R.id.gvItems);
		gvItems.setAdapter(new ItemAdapter());

		// 设置 TitleBar
		super.initCaption((LinearLayout) findViewById(R.id.caption));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// 设置后退按钮代理
		View btnBack = findViewById(R.id.btnBack);
		// Attached in onResume, so the listener is set again on each resume; setOnClickListener
		// replaces the previous one rather than adding a second.
		if( btnBack != null )
		{
			btnBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					EventTracker.getInstance().logEvent("UI.Click.ActReadBehaviourSetting.Back");
					Intent it = new Intent();
					it.putExtra("ModifySetting", modified);
					// Result code 103 with the ModifySetting flag lets the caller tell whether
					// anything on this screen changed; the hardware back key sends the same
					// result.
					setResult(103, it);
					ActReadBehaviourSetting.this.finish();
				}
			});
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Handled on key up and consumed by returning true, so the default back handling does not
		// also run and the result set here is the one delivered.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent it = new Intent();
			it.putExtra("ModifySetting", modified);
			setResult(103, it);
			finish();
			return true;
		}
		else
		{
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void finish()
	{
		super.finish();
	}


	/************************************************************************
	 *                            显示列表适配器                             *
	 ************************************************************************/
	private class ItemAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns no object; getView takes rows from items by position instead of going
			// through getItem.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SettingItem item = items.get(position);

			if( convertView==null || convertView.getTag() != item.type )
			{
				// Each type maps to its own item layout; a type not listed falls back to the label
				// layout.
				if( item.type == ItemType.LABEL )
				{
					convertView = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_label, null);
				}
				else if( item.type == ItemType.SWITCH )
				{
					convertView = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_switch, null);
				}
				else if( item.type == ItemType.ITEM )
				{
					convertView = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_item, null);
				}
				else if( item.type == ItemType.NEXT )
				{
					convertView = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_next, null);
				}
				else if( item.type == ItemType.SELECTOR )
				{
					convertView = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_selector, null);
				}
				else if( item.type == ItemType.THEME_PICKER )
				{
					convertView = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_theme_picker, null);
				}
				else
				{
					convertView = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_label, null);
				}
			}

			// Every row shares the single clickListener below, which tells rows apart by the tag
			// rather than by position.
			convertView.findViewById(R.id.SettingLayout).setOnClickListener(clickListener);
			// The row's SettingItem goes on the tag; clickListener casts the tapped view's tag to
			// SettingItem to decide which setting to change.
			convertView.setTag(item);

			// Rows without a caption keep whatever text their inflated layout already has.
			if( item.labelRes != -1 )
			{
				TextView labelName = (TextView)convertView.findViewById(R.id.labelName);
				labelName.setText(getResources().getString(item.labelRes));
			}

			if( item.type == ItemType.SWITCH )
			{
				AppSettings settings = AppSettings.getInstance();
				// Switch states are read fresh on every getView call, so a row scrolled back into
				// view shows the stored value. UI.HideSystemBar defaults to true and the other
				// flags to false; UI.VolumeTurnPage is an int where only 1 counts as on.
				switch( item.labelRes )
				{
				case R.string.setting_switch_volturnpage:
					boolean volTurnPage = settings.getInt("UI.VolumeTurnPage", 0) == 1;
					((CheckBox)convertView.findViewById(R.id.cbtnState)).setChecked(volTurnPage);
					break;
				case R.string.setting_switch_show_tips:
					((CheckBox)convertView.findViewById(R.id.cbtnState)).setChecked(settings.getBoolean("UI.ShowBookShelfTips", false));
					break;
				case R.string.setting_switch_hide_systembar:
					((CheckBox)convertView.findViewById(R.id.cbtnState)).setChecked(settings.getBoolean("UI.HideSystemBar", true));
					break;
				case R.string.setting_switch_auto_sync_read_progress:
				{
					// While signed out the box is shown unchecked whatever value is stored under
					// UI.AutoSyncReadProgress.
					if( !AccountManager.getInstance().isLoggedIn() )
					{
						((CheckBox)convertView.findViewById(R.id.cbtnState)).setChecked(false);
					}
					else
					{
						((CheckBox)convertView.findViewById(R.id.cbtnState)).setChecked(settings.getBoolean("UI.AutoSyncReadProgress", false));
					}
					break;
				}
				case R.string.setting_switch_horizontal_screen_read:
				{
					((CheckBox)convertView.findViewById(R.id.cbtnState)).setChecked(settings.getBoolean("UI.HorizontalScreenRead", false));
					break;
				}
				case R.string.setting_switch_show_battery_percent:
				{
					((CheckBox)convertView.findViewById(R.id.cbtnState)).setChecked(settings.getBoolean("UI.ShowBatteryPercent", false));
					break;
				}
				default:
					break;
				}
			}
			else if( item.type == ItemType.SELECTOR )
			{
				AppSettings settings = AppSettings.getInstance();
				switch( item.labelRes )
				{
				case R.string.setting_switch_turnpageani:
				{
					// An empty default matches none of the mode names, so a missing
					// UI.TurnPageStyle falls through to the UI.TurnPageAni boolean: true, its
					// default, shows horizontal and false shows horizontal without animation. With
					// neither key stored, the row reads horizontal.
					String  mode = settings.getString("UI.TurnPageStyle", "");

					if( mode.compareTo(AppUtils.TurnPageMode.HORIZONTAL.toString()) == 0 )
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h);
					}
					else if( mode.compareTo(AppUtils.TurnPageMode.HORIZONTAL_NO_ANI.toString()) == 0 )
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h_noani);
					}
					else if( mode.compareTo(AppUtils.TurnPageMode.HORIZONTAL_SCROLL.toString()) == 0 )
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h_scroll);
					}
					else if( mode.compareTo(AppUtils.TurnPageMode.VERTICAL_SCROLL.toString()) == 0 )
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_v_scroll);
					}
					else if( mode.compareTo(AppUtils.TurnPageMode.VERTICAL_FREE.toString()) == 0 )
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_v_free);
					}

					else if( settings.getBoolean("UI.TurnPageAni", true) )
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h);
					}
					else
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h_noani);
					}
					break;
				}
				case R.string.setting_switch_clickarea:
				{
					// As with the page style, an unset UI.ClickAreaHabit falls through to the
					// UI.LeftHandClick boolean: true shows left hand, otherwise right hand, which
					// is what a screen with neither key stored displays.
					String  mode = settings.getString("UI.ClickAreaHabit", "");

					if( mode.compareTo(AppUtils.ClickAreaMode.RIGHT_HAND.toString()) == 0 )
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_righthandclick);
					}
					else if( mode.compareTo(AppUtils.ClickAreaMode.LEFT_HAND.toString()) == 0 )
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_lefthandclick);
					}
					else if( mode.compareTo(AppUtils.ClickAreaMode.ALL_AREA_NEXT.toString()) == 0 )
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_all_area_next);
					}
					else if( settings.getBoolean("UI.LeftHandClick", false) )
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_lefthandclick);
					}
					else
					{
						((TextView)convertView.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_righthandclick);
					}
					break;
				}
				default:
					break;
				}
			}

			return convertView;
		}

		/**
		 * One listener serves all rows and branches on labelRes; selector rows open a picker
		 * dialog, and switch rows flip their stored value, update the checkbox and set modified.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SettingItem	item = (SettingItem)v.getTag();

				// Opens a picker with the three click-area modes; the setting and row text change
				// only once an option is chosen in the dialog.
				if( item.labelRes == R.string.setting_switch_clickarea )
				{
					EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.ClickArea");

					int color;
					final TypedArray ta = ActReadBehaviourSetting.this.obtainStyledAttributes(R.styleable.palette);
					// Reads the palette's accent colour, with 0xffff8080 as the fallback when
					// the attribute is missing; the array must be recycled once the color is read.
					color = ta.getColor(R.styleable.palette_color_accent, 0xffff8080);
					ta.recycle();

					// 创建对话框参数
					final TextView labelSelect = (TextView)v.findViewById(R.id.labelSelect);
					// Captured as final so the dialog callback can update this row's text after a
					// choice, without rebuilding the list.
					FolderPickerDialog.SelectDialogParams params = new FolderPickerDialog.SelectDialogParams();
					params.context = ActReadBehaviourSetting.this;
					params.listener = new FolderPickerDialog.OnOptionSelectedListener()
					{
						@Override
						public void onOptionSelected(Dialog dialog, int pressId, String text)
						{
							// Dismissed before the choice is handled. Cancel matches no case, so
							// it only closes the dialog: nothing is stored and modified stays as
							// it was.
							dialog.dismiss();
							AppSettings settings = AppSettings.getInstance();

							switch( pressId )
							{
							case R.string.setting_switch_righthandclick:
								EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.ClickArea.RightHand");
								settings.setString("UI.ClickAreaHabit", AppUtils.ClickAreaMode.RIGHT_HAND.toString());
								// setText(pressId) works because each option id is the same string
								// resource the row shows for that mode in getView.
								labelSelect.setText(pressId);
								modified = true;
								break;
							case R.string.setting_switch_lefthandclick:
								EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.ClickArea.LeftHand");
								settings.setString("UI.ClickAreaHabit", AppUtils.ClickAreaMode.LEFT_HAND.toString());
								labelSelect.setText(pressId);
								modified = true;
								break;
							case R.string.setting_switch_all_area_next:
								EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.ClickArea.AllAreaNext");
								settings.setString("UI.ClickAreaHabit", AppUtils.ClickAreaMode.ALL_AREA_NEXT.toString());
								labelSelect.setText(pressId);
								modified = true;
								break;
							}
						}
					};
					params.color = color;

					// 添加分组
					FolderPickerDialog.OptionGroup group= new FolderPickerDialog.OptionGroup();
					// The first group holds the click-area caption, the only entry passed true,
					// followed by the three modes; the second group holds only cancel.
					group.items.add(new FolderPickerDialog.OptionItem(R.string.setting_switch_clickarea, true));
					group.items.add(new FolderPickerDialog.OptionItem(R.string.setting_switch_righthandclick, false));
					group.items.add(new FolderPickerDialog.OptionItem(R.string.setting_switch_lefthandclick, false));
					group.items.add(new FolderPickerDialog.OptionItem(R.string.setting_switch_all_area_next, false));
					params.groups.add(group);
					group = new FolderPickerDialog.OptionGroup();
					group.items.add(new FolderPickerDialog.OptionItem(R.string.btn_cancel, false));
					params.groups.add(group);

					// 创建对话框并显示
					FolderPickerDialog dialog = new FolderPickerDialog(params);
					dialog.show();
				}
				else if( item.labelRes == R.string.setting_switch_turnpageani )
				{
					EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.TurnPageStyle");

					int color;
					// Same palette lookup and 0xffff8080 fallback as the click-area branch; the
					// TypedArray is recycled right after the read.
					final TypedArray ta = ActReadBehaviourSetting.this.obtainStyledAttributes(R.styleable.palette);
					color = ta.getColor(R.styleable.palette_color_accent, 0xffff8080);
					ta.recycle();

					// 创建对话框参数
					final TextView labelSelect = (TextView)v.findViewById(R.id.labelSelect);
					FolderPickerDialog.SelectDialogParams params = new FolderPickerDialog.SelectDialogParams();
					params.context = ActReadBehaviourSetting.this;
					params.listener = new FolderPickerDialog.OnOptionSelectedListener()
					{
						@Override
						public void onOptionSelected(Dialog dialog, int pressId, String text)
						{
							dialog.dismiss();
							AppSettings settings = AppSettings.getInstance();

							// Each case stores the mode's enum name under UI.TurnPageStyle, the
							// same string getView compares against, so the row shows the same text
							// after a reload.
							switch( pressId )
							{
							case R.string.setting_switch_turnpageani_h:
								EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.TurnPageStyle.Horizontal");
								settings.setString("UI.TurnPageStyle", AppUtils.TurnPageMode.HORIZONTAL.toString());
								labelSelect.setText(pressId);
								modified = true;
								break;
							case R.string.setting_switch_turnpageani_h_noani:
								EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.TurnPageStyle.HorizontalNoAni");
								settings.setString("UI.TurnPageStyle", AppUtils.TurnPageMode.HORIZONTAL_NO_ANI.toString());
								labelSelect.setText(pressId);
								modified = true;
								break;
							case R.string.setting_switch_turnpageani_h_scroll:
								EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.TurnPageStyle.HorizontalScroll");
								settings.setString("UI.TurnPageStyle", AppUtils.TurnPageMode.HORIZONTAL_SCROLL.toString());
								labelSelect.setText(pressId);
								modified = true;
								break;
							case R.string.setting_switch_turnpageani_v_scroll:
								EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.TurnPageStyle.VerticalScroll");
								settings.setString("UI.TurnPageStyle", AppUtils.TurnPageMode.VERTICAL_SCROLL.toString());
								labelSelect.setText(pressId);
								modified = true;
								break;
							case R.string.setting_switch_turnpageani_v_free:
								EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.TurnPageStyle.VerticalFree");
								settings.setString("UI.TurnPageStyle", AppUtils.TurnPageMode.VERTICAL_FREE.toString());
								labelSelect.setText(pressId);
								modified = true;
								break;
							}
						}
					};
					params.color = color;

					// 添加分组
					FolderPickerDialog.OptionGroup group = new FolderPickerDialog.OptionGroup();
					// Options appear in this order: horizontal, horizontal scroll, horizontal
					// without animation, vertical scroll, vertical free, after the caption entry
					// passed true.
					group.items.add(new FolderPickerDialog.OptionItem(R.string.setting_switch_turnpageani, true));
					group.items.add(new FolderPickerDialog.OptionItem(R.string.setting_switch_turnpageani_h, false));
					group.items.add(new FolderPickerDialog.OptionItem(R.string.setting_switch_turnpageani_h_scroll, false));
					group.items.add(new FolderPickerDialog.OptionItem(R.string.setting_switch_turnpageani_h_noani, false));
					group.items.add(new FolderPickerDialog.OptionItem(R.string.setting_switch_turnpageani_v_scroll, false));
					group.items.add(new FolderPickerDialog.OptionItem(R.string.setting_switch_turnpageani_v_free, false));
					params.groups.add(group);
					group = new FolderPickerDialog.OptionGroup();
					group.items.add(new FolderPickerDialog.OptionItem(R.string.btn_cancel, false));
					params.groups.add(group);

					// 创建对话框并显示
					FolderPickerDialog dialog = new FolderPickerDialog(params);
					dialog.show();
				}
				else if( item.labelRes == R.string.setting_switch_volturnpage )
				{
					AppSettings settings = AppSettings.getInstance();
					// 1 means on and 2 means off, so a tap flips 1 to 2 and anything else to 1. An
					// unset key is off, as the list and the reader read it, so the first tap turns it on.
					boolean check = settings.getInt("UI.VolumeTurnPage", 0) != 1;
					if( check )
					{
						EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.VolumeTurnPage");
					}
					else
					{
						EventTracker.getInstance().logEvent("UI.Click.Uncheck.ActSetting.VolumeTurnPage");
					}
					// Only 1 and 2 are ever written here; 0 appears only as the default for an
					// unset key.
					settings.setInt("UI.VolumeTurnPage", check?1:2);
					CheckBox cbox = (CheckBox)v.findViewById(R.id.cbtnState);
					cbox.setChecked(check);
					modified = true;
				}
				else if( item.labelRes == R.string.setting_switch_hide_systembar )
				{
					AppSettings settings = AppSettings.getInstance();
					// Defaults to true as in getView, so on a fresh install the first tap turns
					// system-bar hiding off and stores false.
					boolean hide = !settings.getBoolean("UI.HideSystemBar", true);
					if( hide )
					{
						EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.HideSystemBar");
					}
					else
					{
						EventTracker.getInstance().logEvent("UI.Click.Uncheck.ActSetting.HideSystemBar");
					}
					settings.setBoolean("UI.HideSystemBar", hide);
					// The value is stored first and the toast only informs; on a fullscreen device
					// the choice is still saved and the box still flips.
					if( ApiHelper.isFullscreenDevice() )
					{
						AppUtils.showToast(R.string.toast_tips_fullscreen_device);
					}
					CheckBox cbox = (CheckBox)v.findViewById(R.id.cbtnState);
					cbox.setChecked(hide);
					modified = true;
				}
				else if( item.labelRes == R.string.setting_switch_auto_sync_read_progress )
				{
					AccountManager accountManager = AccountManager.getInstance();
					AppSettings settings = AppSettings.getInstance();
					// Toggles what the box shows, which is unchecked while signed out.
					boolean isEnable = !(accountManager.isLoggedIn() && settings.getBoolean("UI.AutoSyncReadProgress", false));
					if( isEnable )
					{
						if( accountManager.isLoggedIn() )
						{
							accountManager.startSyncReadProgress();
						}
						else
						{
							AppUtils.showToast(R.string.toast_acc_no_signin_yet);
						}
						EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.AutoSyncReadProgress");
					}
					else
					{
						accountManager.stopSyncReadProgress();
						EventTracker.getInstance().logEvent("UI.Click.Uncheck.ActSetting.AutoSyncReadProgress");
					}
					// Stored in every branch, including while signed out, where true is saved even
					// though getView will show the box unchecked.
					settings.setBoolean("UI.AutoSyncReadProgress", isEnable);
					CheckBox cbox = (CheckBox)v.findViewById(R.id.cbtnState);
					cbox.setChecked(isEnable);

					modified = true;
				}
				else if( item.labelRes == R.string.setting_switch_horizontal_screen_read )
				{
					AppSettings settings = AppSettings.getInstance();
					// Flips the stored flag, false when unset, so the first tap turns landscape
					// reading on.
					boolean isEnable = !settings.getBoolean("UI.HorizontalScreenRead", false);

					if( isEnable )
					{
						EventTracker.getInstance().logEvent("UI.Click.Check.ActSetting.HorizontalScreenRead");
					}
					else
					{
						EventTracker.getInstance().logEvent("UI.Click.Uncheck.ActSetting.HorizontalScreenRead");
					}
					settings.setBoolean("UI.HorizontalScreenRead", isEnable);
					CheckBox cbox = (CheckBox)v.findViewById(R.id.cbtnState);
					cbox.setChecked(isEnable);

					modified = true;
				}
				else if( item.labelRes == R.string.setting_switch_show_battery_percent )
				{
					AppSettings settings = AppSettings.getInstance();
					// Same flip as landscape reading: an unset flag reads false, so the first tap
					// turns the battery percentage on and logs the check event.
					boolean isEnable = !settings.getBoolean("UI.ShowBatteryPercent", false);

					EventTracker.getInstance().logEvent(isEnable ? "UI.Click.Check.ActSetting.ShowBatteryPercent" : "UI.Click.Uncheck.ActSetting.ShowBatteryPercent");
					settings.setBoolean("UI.ShowBatteryPercent", isEnable);
					CheckBox cbox = (CheckBox)v.findViewById(R.id.cbtnState);
					cbox.setChecked(isEnable);

					modified = true;
				}
			}
		};

	}


}
