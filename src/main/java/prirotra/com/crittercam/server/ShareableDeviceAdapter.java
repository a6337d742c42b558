/*
 * Backs a list or grid of share targets with ShareableDevice rows, each drawn as a bold name with
 * an icon chosen by device type. Devices are added one by one or in named batches. Batches are
 * deduplicated and raise a change flag that callers read and clear through getResetRecentChanges.
 * Observers are kept in the adapter's own list and are notified on the UI thread of the Activity
 * context.
 */
package prirotra.com.crittercam.server;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import prirotra.com.crittercam.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ShareableDeviceAdapter extends BaseAdapter{

	private class ViewHolder{
		TextView deviceName;
		TextView remoteName;
	}
	
	/**
	 * Set only by addMoreDevices when a batch grows the list; addDevice leaves it untouched.
	 */
	boolean recentChanges = false;
	private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	ArrayList<ShareableDevice> deviceList;
	Context context;
	
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer){
		observers.add(observer);
	}	
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer){
		observers.remove(observer);
	}
	
	
	@Override
	public void notifyDataSetChanged(){
		// With a context that is not an Activity, no observer is notified.
		if(context instanceof Activity){
			((Activity)context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					for(DataSetObserver observer:observers){
						observer.onChanged();
					}
				}
			});
		}
	}
	
	/**
	 * Example: list [A] plus names {"A","B"} of the same type gives [A, A, B], which deduplicates
	 * to [A, B]; size 2 > 1 sets the flag. A name that matches an existing device with a non-null
	 * backing object stays in twice, because equality also compares backing objects and these new
	 * devices have none.
	 */
	public void addMoreDevices(String[] devices, ShareableDevice.SHARABLE_DEVICE_TYPES type){
		// Size before the batch, compared after deduplication so that a batch made only of repeats
		// leaves the flag unset.
		int size = deviceList.size();
		for(int i = 0; i < devices.length; i++)
			deviceList.add(new ShareableDevice(devices[i],type));
		
		
		// Rebuilds the list in first-seen order, with repeated devices (same name, type and
		// backing object) removed.
		LinkedHashSet<ShareableDevice> hashSet = new LinkedHashSet<ShareableDevice>(deviceList);
		deviceList = new ArrayList<ShareableDevice>(hashSet);
		
		if(deviceList.size() > size)
			recentChanges = true;
	}
	
	/**
	 * Reads and clears the flag in one call, so each batch of changes is reported once.
	 */
	public boolean getResetRecentChanges(){
		boolean ret = recentChanges;
		recentChanges = false;
		return ret;
	}
	
	public ShareableDeviceAdapter(Context context, List<ShareableDevice> initDeviceList){
		this.context = context;
		deviceList = new ArrayList<ShareableDevice>(initDeviceList);
	}
	
	@Override
	public int getCount() {
		return deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions out of range yield null instead of an exception.
		try{return deviceList.get(position);}
		catch(IndexOutOfBoundsException e){
			return null;
		}
	}
	
	/**
	 * Appended without the duplicate check or the change flag that addMoreDevices applies.
	 */
	public void addDevice(ShareableDevice device){
		deviceList.add(device);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View gridView;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A recycled row brings its holder along, so the id lookups happen only for newly inflated
		// rows.
		if(convertView == null){
			gridView = inflater.inflate(R.layout.paired_device_item, null);
			
			holder = new ViewHolder();
			holder.deviceName = gridView.findViewById(R.id.devicename);
			holder.remoteName = gridView.findViewById(R.id.remotename);
			gridView.setTag(holder);
		}
		else{
			gridView = convertView;
			holder = (ViewHolder) gridView.getTag();
		}
		
		
		// Default icon, kept for any type not matched below.
		Drawable draw = context.getResources().getDrawable(R.drawable.ic_launcher_yel);
		ShareableDevice device = deviceList.get(position);
		String deviceName = device.getDeviceName();
		
		SpannableString s =  new SpannableString(deviceName);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		holder.deviceName.setText(s);
		
		//let's update the icon of each list item
		if(device.isBrowser()){
			draw = context.getResources().getDrawable(R.drawable.browser);
		}else if(device.isChromeCast()){
			draw = context.getResources().getDrawable(R.drawable.browser);
		}else if(device.isPairedGlooDevice()){
			if(deviceName != null)
				draw = context.getResources().getDrawable(R.drawable.ic_launcher_grn);
		}
		// setCompoundDrawables draws with the drawable's own bounds, so they must be set first.
		draw.setBounds(0, 0, 88, 88);
		holder.deviceName.setCompoundDrawables(draw, null, null, null);
		holder.deviceName.setCompoundDrawablePadding(15);
		
		return gridView;
	}

}
