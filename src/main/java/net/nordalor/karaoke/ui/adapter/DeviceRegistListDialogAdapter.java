/*
 * Read-only counterpart of the device registration list, for a dialog: rows show device type,
 * model name and registration date through the dialog's string resources, with no buttons or click
 * handling. The list is fixed at construction and only released by DestroyValues. Row views are
 * inflated once and re-bound on recycling through a holder kept in the view tag.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.DeviceRegistData;

public class DeviceRegistListDialogAdapter extends BaseAdapter{
	
	private final String TAG = "DRListDialogAdapter";
	
	private Context mContext;
	/**
	 * Elements are typed only by wildcard; getView casts each to DeviceRegistData, so any other
	 * element type fails with ClassCastException when its row is drawn.
	 */
	private ArrayList<?> mDeviceRegistDataList;
	private LayoutInflater mInflater;
	
	/**
	 * The list is kept by reference, so DestroyValues later empties the caller's own list.
	 */
	public DeviceRegistListDialogAdapter(Context con, ArrayList<?> deviceRegistDataList){
		Log.i(TAG, "DeviceRegistListDialogAdapter()");
		
		mContext = con;
		mDeviceRegistDataList = deviceRegistDataList;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void DestroyValues()
	{
		if(mDeviceRegistDataList != null)
		{
			mDeviceRegistDataList.clear();
			mDeviceRegistDataList = null;
		}
		
		if(mInflater != null)
		{
			mInflater = null;
		}
		
		mContext = null;
	}

	@Override
	public int getCount()
	{
		// There is no null check here: the list passed to the constructor must be non-null, and
		// DestroyValues must not come before the rows are drawn again.
		return mDeviceRegistDataList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mDeviceRegistDataList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DeviceRegistDialogViewHolder deviceRegistDialogViewHolder = null;
		
		// New rows are inflated without attaching to the parent, and their three text views are
		// cached; recycled rows take the holder from the tag.
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.item_device_regist_dialog, parent, false);
			
			deviceRegistDialogViewHolder = new DeviceRegistDialogViewHolder();
			
			deviceRegistDialogViewHolder.mDeviceRegistDialogDeviceTypeTextView = convertView.findViewById(R.id.text_item_device_regist_dialog_device_type);
			deviceRegistDialogViewHolder.mDeviceRegistDialogModelNameTextView = convertView.findViewById(R.id.text_item_device_regist_dialog_model_name);
			deviceRegistDialogViewHolder.mDeviceRegistDialogRegistDateTextView = convertView.findViewById(R.id.text_item_device_regist_dialog_regist_date);
			
			convertView.setTag(deviceRegistDialogViewHolder);
		}
		else
		{
			deviceRegistDialogViewHolder = (DeviceRegistDialogViewHolder) convertView.getTag();
		}
		
		deviceRegistDialogViewHolder.mPosition = position;
		
		// The cast relies on every element being a DeviceRegistData.
		DeviceRegistData deviceRegistData = (DeviceRegistData) mDeviceRegistDataList.get(position);
		
		deviceRegistDialogViewHolder.mDeviceRegistDialogDeviceTypeTextView.setText(String.format(mContext.getString(R.string.device_regist_list_dialog_device_type), GlobalDefine.GetDeviceTypeString(mContext, deviceRegistData.GetDeviceType())));
		deviceRegistDialogViewHolder.mDeviceRegistDialogModelNameTextView.setText(String.format(mContext.getString(R.string.device_regist_list_dialog_model_name), deviceRegistData.GetModelName()));
		deviceRegistDialogViewHolder.mDeviceRegistDialogRegistDateTextView.setText(String.format(mContext.getString(R.string.device_regist_list_dialog_regist_date), deviceRegistData.GetRegistDate()));
		
		return convertView;
	}
	
	private class DeviceRegistDialogViewHolder
	{
		public int mPosition;
		public TextView mDeviceRegistDialogDeviceTypeTextView;
		public TextView mDeviceRegistDialogModelNameTextView;
		public TextView mDeviceRegistDialogRegistDateTextView;
	}

}
