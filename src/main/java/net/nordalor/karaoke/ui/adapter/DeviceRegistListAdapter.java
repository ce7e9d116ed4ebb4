/*
 * Backs a list of registered devices: each row shows a device's type, model name and registration
 * date, each formatted through a string resource, plus a delete button. Rows are inflated once and
 * their child views cached in a holder stored as the row's tag, so recycled rows are only
 * re-bound. The adapter is the click listener of every delete button. getView tags the button with
 * its row position, and onClick reads that tag to hand the position and entry to the listener set
 * through SetOnItemClickListener. After DestroyValues the adapter holds no list and reports zero
 * rows.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.DeviceRegistData;

public class DeviceRegistListAdapter extends BaseAdapter implements View.OnClickListener
{
    private final String TAG = "DeviceRegistListAdapter";

    /**
     * Receives a handled delete tap as the row position together with the entry at that position.
     */
    public interface OnItemClickListener
    {
        void OnItemClickDelete(int position, DeviceRegistData deviceRegistData);
    }

    private Context mContext;

    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied; null means no rows.
     */
    private ArrayList<DeviceRegistData> mDeviceRegistDataList;
    private OnItemClickListener mOnItemClickListener;

    public DeviceRegistListAdapter(Context con)
    {
        Log.i(TAG, "DeviceRegistListAdapter()");

        mContext = con;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * When a different list was held before, that old list object is emptied before the new one is
     * taken, so anyone else still holding it sees it empty. Passing the same list again only
     * refreshes the rows, and passing null leaves zero rows.
     */
    public void UpdateDeviceRegistList(ArrayList<DeviceRegistData> deviceRegistDataList)
    {
        if(mDeviceRegistDataList != null && mDeviceRegistDataList != deviceRegistDataList)
        {
            mDeviceRegistDataList.clear();
            mDeviceRegistDataList = null;
        }

        mDeviceRegistDataList = deviceRegistDataList;

        notifyDataSetChanged();
    }

    /**
     * Drops the listener, empties and drops the list, and drops the inflater and context. getCount
     * then returns 0, while getView would need the inflater and context again.
     */
    public void DestroyValues()
    {
        if(mOnItemClickListener != null)
        {
            mOnItemClickListener = null;
        }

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

    public void SetOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
    }

    @Override
    public int getCount()
    {
        if(mDeviceRegistDataList != null)
        {
            return mDeviceRegistDataList.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position)
    {
        if(mDeviceRegistDataList != null)
        {
            // A position outside the list throws from ArrayList.get rather than returning null;
            // null is returned only when no list is held.
            return mDeviceRegistDataList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are simply the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DeviceRegistViewHolder deviceRegistViewHolder = null;

        // A new row is inflated, its child views are looked up once, and the adapter is registered
        // on its delete button once; a recycled row reuses the holder from its tag.
        if(convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_device_regist, parent, false);

            deviceRegistViewHolder = new DeviceRegistViewHolder();

            deviceRegistViewHolder.mDeviceRegistDeviceTypeTextView = convertView.findViewById(R.id.text_device_regist_device_type);
            deviceRegistViewHolder.mDeviceRegistModelNameTextView = convertView.findViewById(R.id.text_device_regist_model_name);
            deviceRegistViewHolder.mDeviceRegistRegistDateTextView = convertView.findViewById(R.id.text_device_regist_regist_date);
            deviceRegistViewHolder.mDeviceRegistDeleteButton = convertView.findViewById(R.id.btn_device_regist_delete);
            deviceRegistViewHolder.mDeviceRegistDeleteButton.setOnClickListener(this);

            convertView.setTag(deviceRegistViewHolder);
        }
        else
        {
            deviceRegistViewHolder = (DeviceRegistViewHolder) convertView.getTag();
        }

        // mPosition is kept on the holder, but onClick reads the position from the button tag set
        // below.
        deviceRegistViewHolder.mPosition = position;
        // Recycled rows must carry the current position for the delete click
        deviceRegistViewHolder.mDeviceRegistDeleteButton.setTag(position);

        // No null check here: rows are requested only while getCount is above 0, which needs a
        // held list.
        DeviceRegistData deviceRegistData = mDeviceRegistDataList.get(position);

        deviceRegistViewHolder.mDeviceRegistDeviceTypeTextView.setText(String.format(mContext.getString(R.string.device_regist_list_device_type), GlobalDefine.GetDeviceTypeString(mContext, deviceRegistData.GetDeviceType())));
        deviceRegistViewHolder.mDeviceRegistModelNameTextView.setText(String.format(mContext.getString(R.string.device_regist_list_model_name), deviceRegistData.GetModelName()));
        deviceRegistViewHolder.mDeviceRegistRegistDateTextView.setText(String.format(mContext.getString(R.string.device_regist_list_regist_date), deviceRegistData.GetRegistDate()));

        return convertView;
    }

    private class DeviceRegistViewHolder
    {
        public int mPosition;
        public TextView mDeviceRegistDeviceTypeTextView;
        public TextView mDeviceRegistModelNameTextView;
        public TextView mDeviceRegistRegistDateTextView;
        public Button mDeviceRegistDeleteButton;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_device_regist_delete:
            {
                // The tag is the Integer boxed from setTag(position) and is unboxed by this cast.
                int position = (int) v.getTag();

                if(mOnItemClickListener != null)
                {
                    // Skips taps whose position no longer fits the list, e.g. a row tagged 3 after
                    // the list has shrunk to 3 entries, or any tap once the list is gone.
                    if(mDeviceRegistDataList != null && mDeviceRegistDataList.size() > position)
                    {
                        mOnItemClickListener.OnItemClickDelete(position, mDeviceRegistDataList.get(position));
                    }
                }
            }
            break;

            default:
                break;
        }
    }
}
