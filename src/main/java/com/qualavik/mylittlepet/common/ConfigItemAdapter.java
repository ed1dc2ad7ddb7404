/*
 * Backs a settings list in which each ConfigListItem is drawn as a header, single-choice list,
 * multi-choice list, checkbox or button row. Edits made through checkboxes or dialogs are written
 * back to the item and, when isPref is set, to stored preferences through PrefUtil. The
 * constructor swaps in stored values first, and getView then renders from item.value. The dialog
 * methods keep the item in currentItem, which their listeners read later, so opening a second
 * dialog retargets the first one's listeners. Each accepted change ends in
 * handleConfigItemChanged, and createMaskView may supply a row overlay; both are empty hooks for
 * subclasses.
 */
package com.qualavik.mylittlepet.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.DisplayUtil;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;

import java.util.HashMap;
import java.util.Iterator;

public class ConfigItemAdapter extends ArrayAdapter<ConfigListItem> implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Stored values for the open multi-select dialog, indexed like the labels it shows.
	 */
	String[] valueStrings;
	Activity hostActivity;
	/**
	 * Item whose dialog was opened last; every dialog listener reads this field rather than a
	 * captured item.
	 */
	ConfigListItem currentItem;
	
	public ConfigItemAdapter(Context context, ConfigListItem[] items)
	{
		super(context, 0, items);

		// Pref-backed items replace their value with the stored one, using the value they were
		// built with as the default.
		for (int i=0 ; i<items.length ; i++)
		{
			ConfigListItem item = items[i];
			if (item.isPref)
			{
				item.value = PrefUtil.getConfigString(context, item.key, item.value);				
			}
		}
	}

	View inflateRow(int layoutId, ViewGroup parent)
	{
		return ControlUtil.safeInflate(getContext(), layoutId, parent);
	}

	/**
	 * Recycled views come only from rows of the same item type (see getItemViewType), so each case
	 * inflates its layout only when cView is null.
	 */
	@Override
	public View getView(int position, View cView, ViewGroup parent)
	{
		ConfigListItem item = getItem(position);
		
		switch (item.itemType)
		{
			case Header:
				if (cView == null)
				{
					cView = inflateRow(R.layout.row_config_header, parent);
				}
				
				// The first row has no header above it, so its top spacer is hidden.
				cView.findViewById(R.id.view_top_margin).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				break;
				
			case List:
			{
				if (cView == null)
				{
					cView = inflateRow(R.layout.row_config_listitem, parent);
				}
				
				TextView tVal = (TextView)cView.findViewById(R.id.tv_row_value);

				String showText = Constants.getResString(R.string.setting_ui_none);
				// Without a label array the raw value is shown. With one, the value is looked up
				// in the resValueId array and the label at the same index is shown; for values
				// ["s","b"], labels ["Small","Big"] and value "b", index 1 gives "Big".
				if (TextUtil.isEmpty(item.resId))
				{
					if (!TextUtil.isEmpty(item.value))
					{
						showText = item.value;
					}
				}
				else
				{
					String[] strings = getListItemStrings(item, true);
					int index = getListSelectedIndex(strings, item.value, -1);
					if (index == -1)
					{
						showText = Constants.getResString(R.string.setting_ui_none);
					}
					else
					{
						strings = getListItemStrings(item, false);
						showText = strings[index];
					}
				}
				
				tVal.setText(showText);
				
				// Html.fromHtml treats raw newlines as spaces, so they are turned into BR tags to
				// keep line breaks.
				cView.findViewById(R.id.tv_row_desc).setVisibility(TextUtil.isEmpty(item.description) ? View.GONE : View.VISIBLE);
				((TextView)cView.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
				break;
			}
				
			case MultiList:
			{
				if (cView == null)
				{
					cView = inflateRow(R.layout.row_config_listitem, parent);
				}

				TextView tVal = (TextView)cView.findViewById(R.id.tv_row_value);
				String[] strings = getListItemStrings(item, true);
				String[] valueStrings = getListItemStrings(item, false);
				// Rebuilds the selection set from the comma-joined value; showMultiListItemDialog
				// reads valueHashMap without rebuilding it, so it relies on this having run.
				item.updateHashMap();
				
				boolean[] selected = getListSelectedIndexes(strings, item.valueHashMap);
				int selectedCount = 0;
				String firstSelectedValue = "";

				for (int i=0 ; i<selected.length ; i++)
				{
					if (selected[i])
					{
						if (selectedCount == 0)
							firstSelectedValue = valueStrings[i];
						selectedCount++;
					}
				}
				// The summary shows the none text for no selection, the label for one, and
				// otherwise the first label plus the number of others; three selected gives the
				// first label and 2.
				if (selectedCount == 0)
				{
					tVal.setText(Constants.getResString(R.string.setting_ui_none));
				}
				else if (selectedCount == 1)
				{
					tVal.setText(firstSelectedValue);
				}
				else
				{
					tVal.setText(String.format(Constants.getResString(R.string.setting_ui_selected_info),
							firstSelectedValue, selectedCount-1));
				}
				
				((TextView)cView.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
				break;
			}				
				
			case CheckBox:
			{
				if (cView == null)
				{
					cView = inflateRow(R.layout.row_config_checkbox, parent);
				}

				CheckBox checkBox = (CheckBox)cView.findViewById(R.id.check_value);
				// The listener is detached before setChecked because the tag still holds the row's
				// previous item, and a fired callback would write this item's state into that one.
				checkBox.setOnCheckedChangeListener(null);
				
				// Only the exact string "1" counts as checked; anything else, including null,
				// shows unchecked.
				checkBox.setChecked("1".equals(item.value));
				checkBox.setOnCheckedChangeListener(this);
				checkBox.setTag(item);

				((TextView)cView.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
				break;
			}				
			
			case Button:
				if (cView == null)
				{
					cView = inflateRow(R.layout.row_config_button, parent);
				}
				
				cView.findViewById(R.id.tv_row_desc).setVisibility(TextUtil.isEmpty(item.description) ? View.GONE : View.VISIBLE);
				((TextView)cView.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
				break;
		}
		
		((TextView)cView.findViewById(R.id.tv_row_title)).setText(item.title);
		
		// Only layouts that contain layer_mask_view get an overlay; a non-null view from
		// createMaskView replaces any earlier overlay content.
		FrameLayout mask = (FrameLayout)cView.findViewById(R.id.layer_mask_view);
		if (mask != null)
		{
			if (item.useMaskView)
			{
				View v = createMaskView(item);
				if (v != null)
				{
					mask.removeAllViews();
					mask.setVisibility(View.VISIBLE);
					mask.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				}
				else
				{
					mask.setVisibility(View.GONE);
				}
			}
			else
			{
				mask.setVisibility(View.GONE);
			}
		}
		return cView;
	}

	/**
	 * Checkbox rows change only through their CheckBox, and header and custom rows take no clicks;
	 * list and button rows stay clickable.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		ConfigListItem item = getItem(position);
		
		switch (item.itemType)
		{
			case CheckBox: 		return false;
			case Header: 		return false;
			case List:			return true;
			case MultiList:		return true;
			case Button:		return true;
			case Custom:		return false;
			default:			return true;
		}
	}

	/**
	 * One view type per enum constant, matching the ordinal from getItemViewType.
	 */
	@Override
	public int getViewTypeCount()
	{
	    return ConfigListItem.ConfigItemType.values().length;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return getItem(position).itemType.ordinal();
	}
	
	/**
	 * Resolves an array by resource name: useValues picks resValueId (stored values), otherwise
	 * resId (shown labels). getIdentifier yields 0 when no such array exists, which becomes null.
	 */
	public String[] getListItemStrings(ConfigListItem item, boolean useValues)
	{
		int res_id;
		String pkgName = getContext().getPackageName();
		
		if (useValues)
		{
			res_id = getContext().getResources().getIdentifier(item.resValueId, "array", pkgName);
		}
		else
		{
			res_id = getContext().getResources().getIdentifier(item.resId, "array", pkgName);
		}
		
		if (res_id == 0)
		{
			return null;
		}
		
		String[] strings = getContext().getResources().getStringArray(res_id);
		return strings;
	}

	/**
	 * Marks each position whose value is a key in the map; null entries stay false.
	 */
	public boolean[] getListSelectedIndexes(String[] values, HashMap<String, Boolean> map)
	{
		boolean[] newArray = new boolean[values.length];
		
		for (int i=0 ; i<newArray.length ; i++)
		{
			newArray[i] = false;
			if (values[i] != null && map.containsKey(values[i]))
				newArray[i] = true;
		}
		
		return newArray;
	}
	
	/**
	 * Returns the first index equal to keyString, or valIfNotFound; callers pass -1, which the
	 * single-choice dialog treats as no preselection.
	 */
	public int getListSelectedIndex(String[] values, String keyString, int valIfNotFound)
	{
		for (int i=0 ; i<values.length ; i++)
		{
			if (keyString.equals(values[i]))
				return i;
		}
		return valIfNotFound;
	}

	/**
	 * The item comes from the tag set in getView. An unchanged value returns early, so no pref
	 * write or hook call happens.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		ConfigListItem item = (ConfigListItem)buttonView.getTag();
		String origVal = item.value;
		String curVal = isChecked ? "1" : "0";
		
		if (curVal.equals(origVal))
			return;
		
		item.value = curVal;
		if (item.isPref)
		{
			PrefUtil.setConfigString(getContext(), item.key, item.value);
		}
		handleConfigItemChanged(item);
	}

	/**
	 * Returns false without showing anything when the label array is missing. Taps edit
	 * valueHashMap directly. OK joins its keys into value, and Cancel rebuilds the map from the
	 * unchanged value, discarding the taps.
	 */
	public boolean showMultiListItemDialog(Activity activity, ConfigListItem item)
	{
		currentItem = item;
		hostActivity = activity;

		// multi select list
		final String[] displayStrings = getListItemStrings(item, false);
		if (displayStrings == null)
		{
			return false;
		}
		
		valueStrings = getListItemStrings(item, true);
		final boolean[] checkedItems = getListSelectedIndexes(valueStrings, item.valueHashMap);
				
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setTitle(item.title);
		alertBuilder.setNegativeButton(Constants.getResString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// rollback to original item
				currentItem.updateHashMap();
			}
		});
		alertBuilder.setPositiveButton(Constants.getResString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// Key order follows HashMap iteration, not the order of the resource array.
				Iterator iter = currentItem.valueHashMap.keySet().iterator();
				StringBuffer buffer = new StringBuffer(8192);
				while (iter.hasNext())
				{
					if (buffer.length() != 0)
						buffer.append(',');
					buffer.append((String)iter.next());
				}
				
				String newValue = buffer.toString();
				if (newValue.equals(currentItem.value))
					return;
				
				currentItem.value = newValue;
				if (currentItem.isPref)
				{
					PrefUtil.setConfigString(getContext(), currentItem.key, currentItem.value);
				}
				
				notifyDataSetChanged();

				handleConfigItemChanged(currentItem);
			}
		});
		alertBuilder.setMultiChoiceItems(displayStrings, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int position, boolean isChecked)
			{
				// Toggles by presence in the map rather than by isChecked, using the stored value
				// at the tapped label's index.
				String applicationName = valueStrings[position];
				if (currentItem.valueHashMap.containsKey(applicationName))
					currentItem.valueHashMap.remove(applicationName);
				else
					currentItem.valueHashMap.put(applicationName, true);
			}
		});
		alertBuilder.show();
		
		return true;
	}

	/**
	 * Preselects the index of the current value, with -1 meaning none. A pick that differs saves
	 * the value, blanks the item named by clearKey, redraws and calls the hook; picking the
	 * current value just closes the dialog.
	 */
	public boolean showListItemDialog(Activity activity, ConfigListItem item)
	{
		currentItem = item;
		hostActivity = activity;

		final String[] displayStrings = getListItemStrings(item, false);
		if (displayStrings == null)
		{
			return false;
		}
		int defValue = getListSelectedIndex(getListItemStrings(item, true), item.value, -1);
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setTitle(item.title);
		alertBuilder.setNegativeButton(Constants.getResString(R.string.common_button_cancel), null);
		alertBuilder.setSingleChoiceItems(displayStrings, defValue, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialogInterface, int position)
			{
				String origVal = currentItem.value;
				String curVal = getListItemStrings(currentItem, true)[position];
				
				if (curVal.equals(origVal))
				{
					dialogInterface.dismiss();
					return;
				}

				currentItem.value = curVal;
				if (currentItem.isPref)
				{
					PrefUtil.setConfigString(getContext(), currentItem.key, currentItem.value);					
				}
				notifyDataSetChanged();

				// clear value
				dialogInterface.dismiss();
				// With clearKey "b", choosing a new value here sets the first item keyed "b" to ""
				// and, if pref-backed, stores that too; later matches are left alone.
				if (!TextUtil.isEmpty(currentItem.clearKey))
				{
					int count = getCount();
					for (int i=0 ; i<count ; i++)
					{
						ConfigListItem clearItem = getItem(i);
						if (currentItem.clearKey.equals(clearItem.key))
						{
							clearItem.value = "";
							if (clearItem.isPref)
								PrefUtil.setConfigString(getContext(), clearItem.key, clearItem.value);
							break;
						}
					}
				}
				notifyDataSetChanged();

				handleConfigItemChanged(currentItem);
			}
		});
		alertBuilder.show();
		
		return true;
	}
	
	/**
	 * The field starts with the whole current value selected, so item.value must be non-null. OK
	 * applies the text only when it differs.
	 */
	public void showEditListItemDialog(Activity activity, ConfigListItem item)
	{
		currentItem = item;
		
		FrameLayout.LayoutParams params = null;
		FrameLayout frame = new FrameLayout(activity);

		final EditText editBox = new EditText(activity);
		editBox.setHint(item.title);
		editBox.setText(item.value);
		editBox.setSelection(0, item.value.length());
		
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A 10dp margin converted to pixels for the current screen density.
		int margin = DisplayUtil.PixelFromDP(10);
		params.setMargins(margin, margin, margin, margin);
		frame.addView(editBox, params);
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setTitle(item.title);
		dlg.setView(frame);
		
		dlg.setNegativeButton(Constants.getResString(R.string.common_button_cancel), null);
		dlg.setPositiveButton(Constants.getResString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String curVal = editBox.getText().toString();
				String origVal = currentItem.value;
				
				if (curVal.equals(origVal))
					return;

				currentItem.value = curVal;
				if (currentItem.isPref)
				{
					PrefUtil.setConfigString(getContext(), currentItem.key, currentItem.value);								
				}
				notifyDataSetChanged();

				handleConfigItemChanged(currentItem);
			}
		});
		dlg.show();
	}

	/**
	 * Called only after a real change, once the value and any pref have been written; the dialog
	 * paths also redraw the list first.
	 */
	protected void handleConfigItemChanged(ConfigListItem item)
	{

	}
	
	/**
	 * Returning null keeps the overlay hidden.
	 */
	protected View createMaskView(ConfigListItem item)
	{
		
		return null;
	}
}
