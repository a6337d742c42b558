package prirotra.com.crittercam.server;

import androidx.mediarouter.media.MediaRouter;

import java.util.Objects;

/**
 * A named entry in the sharing list. Any of name, type and backing object can be null, depending
 * on which constructor built it.
 */
public class ShareableDevice{
	
	public enum SHARABLE_DEVICE_TYPES{
		PAIRED_GLOO_DEVICE(0),
		NEARBY_GLOO_DEVICE(1),
		BROWSER(2),
		CHROME_CAST(3),
		BLUETOOTH(4);
		
		SHARABLE_DEVICE_TYPES(int id){this.id = id;}
		private int id;
		public int getId(){
			return id;
		}
	};
	
	String deviceName;
	SHARABLE_DEVICE_TYPES type = null;
	Object device = null;//only a MediaRouter.RouteInfo object for now
	boolean isTv = false;
	/**
	 * Stays -1 and volControls stays false unless the device was built as CHROME_CAST with a
	 * MediaRouter.RouteInfo backing object.
	 */
	int castDevicetype = -1;
	boolean volControls = false;
	
	public int getCastDevicetype(){
		return castDevicetype;
	}
	public boolean hasVolControls(){
		return volControls;
	}
	
	
	public Object getBackingObject(){
		return device;
	}
	
	public SHARABLE_DEVICE_TYPES getType(){
		return type;
	}
	
	
	public String getDeviceName(){
		return deviceName;
	}
	public boolean isPairedGlooDevice(){
		return type == SHARABLE_DEVICE_TYPES.PAIRED_GLOO_DEVICE;
	}
	public boolean isNearByGlooDevice(){
		return type == SHARABLE_DEVICE_TYPES.NEARBY_GLOO_DEVICE;
	}
	
	@Override
	public String toString(){
		return deviceName;
	}

	// the same device when found again: same name, type and backing object
	@Override
	public boolean equals(Object o){
		return o instanceof ShareableDevice && Objects.equals(deviceName, ((ShareableDevice) o).deviceName)
				&& type == ((ShareableDevice) o).type && Objects.equals(device, ((ShareableDevice) o).device);
	}

	@Override
	public int hashCode(){
		return Objects.hash(deviceName, type, device);
	}
	
	public boolean isBrowser(){
		return type == SHARABLE_DEVICE_TYPES.BROWSER;
	}
	public boolean isTv(){
		return isTv;
	}
	public boolean isChromeCast(){
		return type == SHARABLE_DEVICE_TYPES.CHROME_CAST;
	}
	public boolean isBluetooth(){
		return type == SHARABLE_DEVICE_TYPES.BLUETOOTH;
	}
	
	/**
	 * Name and type stay null here, so every is-type check returns false and toString returns
	 * null.
	 */
	public ShareableDevice(Object o){
		device = o;
	}

	public ShareableDevice(String deviceName, SHARABLE_DEVICE_TYPES type){
		this.deviceName = deviceName;
		this.type = type;
	}
	
	/**
	 * This constructor is to be used when we need a reference to an Object that is needed to sent media RouteInfo etc..and not just for auto-discovery/listing of devices
	* @param type - type of sharable device
	* @param name - name of this device
	* @param backingObject - Object that is used internally
	*/
	public ShareableDevice(String name, SHARABLE_DEVICE_TYPES type, Object backingObject){
		this.deviceName = name;
		this.type = type;
		this.device = backingObject;
		// Cast details are read only for CHROME_CAST devices backed by a RouteInfo. Other types
		// keep the defaults.
		if(type == SHARABLE_DEVICE_TYPES.CHROME_CAST){
			if(backingObject instanceof MediaRouter.RouteInfo){
				if(backingObject != null){
					MediaRouter.RouteInfo ri = (MediaRouter.RouteInfo)backingObject;
					castDevicetype = ri.getDeviceType();
					// Volume controls are offered only when the route reports variable playback
					// volume.
					volControls = ri.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE;
				}
			}
		}
	}
	
}
