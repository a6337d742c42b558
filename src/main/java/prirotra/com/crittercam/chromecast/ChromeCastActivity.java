/*
 * Runs one cast session for the media named in the launching intent. It makes sure the local web
 * server is receiving, finds the target device by the "castDeviceName" extra, wraps the intent in
 * a PackageCastableMedia and starts playback, then shows a thumbnail, description, status and
 * controls. The static MediaRouter callback keeps SharableDeviceActiveList in step with discovered
 * routes, and starts or cleans up the active cast when a route is selected or unselected. Playback
 * callbacks update the status text and end the activity once the current item completes with an
 * empty queue. A five-minute timer and the stop button also end it, and a session paused while
 * playing is handed to a notification and reattached in onResume.
 */
package prirotra.com.crittercam.chromecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteDiscoveryFragment;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import java.util.ArrayList;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.R;
import prirotra.com.crittercam.server.SharableDeviceActiveList;
import prirotra.com.crittercam.server.ShareableDevice;
import prirotra.com.crittercam.server.WebPairsList;
import prirotra.com.crittercam.server.WebServer;
import prirotra.com.crittercam.server.WebServerController;

public class ChromeCastActivity extends FragmentActivity implements CastCallbackReceiver, View.OnClickListener {

	/**
	 * Shared across instances; set through setMrm or lazily in onResume, and used to stop
	 * discovery and to show or cancel the playback notification.
	 */
	static MediaRouterManager mrm;
	private static String TAG = "castActivity";

	PackageCastableMedia media = null;
	
	/**
	 * Starts as RECV_MAN but is replaced in onCreate by the "recvMode" preference, which defaults
	 * to RECV_AUTO; onStop compares it against RECV_AUTO.
	 */
	int recvMode = WebServer.RECV_MAN;
	WebServerController webCtrl;
	
    /**
     * Created on the activity's thread, so the five-minute timeout posted in onCreate runs there;
     * onStop removes it.
     */
    Handler	 handler = new Handler();

    private static String DISCOVERY_FRAGMENT_TAG = "DiscFragment";
	/**
	 * Read by callBackPlayBackcomplete: the activity finishes on completion only while this is
	 * true. It starts as true.
	 */
	public static boolean queueIsEmpty = true;

	private  static SharedPreferences mPrefs;
	
	public static void setMrm(MediaRouterManager mrm) {
		ChromeCastActivity.mrm = mrm;
	}
	
    /**
     * Discovery fragment whose route callback is supplied from outside through setCallback rather
     * than built inside; the remaining overrides only log and defer to the superclass.
     */
    public static final class DiscoveryFragment extends MediaRouteDiscoveryFragment {
        private static final String TAG = "DiscoveryFragment";
        
        private MediaRouter.Callback mCallback = null;

        public DiscoveryFragment() {
            super();
    		Log.d(TAG, " *** Frag created *** " );

        }

        @Override
        public MediaRouter getMediaRouter() {
        	Log.d(TAG, " *** getMediaRouter *** " );
            return super.getMediaRouter();
        }
        @Override
        public MediaRouteSelector getRouteSelector() {
        	Log.d(TAG, " *** getRoutSelector *** " );
            return super.getRouteSelector();
        }
        @Override
        public void setRouteSelector(MediaRouteSelector selector) {
        	Log.d(TAG, " *** getRoutSelector  with *** " );
            super.setRouteSelector(selector);
       }
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            Log.d(TAG, "****** discovery fragment is attached *****  to " + context.toString());
        }

        @Override
        public void onDetach() {
            super.onDetach();
            Log.d(TAG, " *** DETACH *** " );
        }
        
        /**
         * Must be called before the fragment asks onCreateCallback for a callback, otherwise that
         * method returns null.
         */
        public void setCallback(MediaRouter.Callback callback) {
            this.mCallback = callback;
        	Log.d(TAG, " *** setCallBack to  *** " + callback.toString() );	
        }
        @Override
        public MediaRouter.Callback onCreateCallback() {
        	Log.d(TAG, " *** createCallback *** " );
            return this.mCallback;
        }

        @Override
        public int onPrepareCallbackFlags() {
        	Log.d(TAG, " *** prepCallbackFlags *** " );
            return super.onPrepareCallbackFlags();
        }

        @Override
        public void onStart() {
            super.onStart();
        	Log.d(TAG, " *** onStart *** " );
        }
        
        @Override
        public void onStop() {
            super.onStop();
        	Log.d(TAG, " *** onStop *** " );
        }
    };
	
	/**
	 * Shared route callback: route changes and removals update SharableDeviceActiveList, and
	 * selection or unselection of a route that supports remote playback starts or cleans up the
	 * active cast.
	 */
	public static final MediaRouter.Callback mMediaRouterCB = new MediaRouter.Callback() {
		@Override
		public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
			Log.d(TAG, "onRouteProviderAdded: provider=" + provider);
		}

		@Override
		public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
			Log.d(TAG, "onRouteProviderRemoved: provider=" + provider);
		}    

		@Override
		public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
			Log.d(TAG, "onRouteProviderChanged: provider=" + provider);
			Log.d(TAG, " provider has " + provider.getRoutes().size() + " routes. ");
			for(MediaRouter.RouteInfo route: provider.getRoutes()) {
				Log.d(TAG, " >> route :" +  route.getName() );
			}
		}
			
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			Log.d(TAG, "onRouteAdded: route=" + route.getName());
		}

		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			Log.d(TAG, "onRouteChanged: route=" + route.getName());
			// Changes, not additions, are what register a route in the shareable device list, so a
			// route counts only once the router reports a change for it.
			SharableDeviceActiveList.addCastRoute(route);
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			Log.d(TAG, "onRouteRemoved: route=" + route.getName());
			SharableDeviceActiveList.removeCastRoute(route);
		}

		// if a media channel has been selected and the play back control channel is available
		// send the playback media
		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			Log.d(TAG, " ****** onRouteSelected: route=" + route.getName());
            if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)){
            	Log.d(TAG, "playback is support on selected route :" + route.getName());
            	// With no active cast, selecting a route starts nothing.
            	if(null != PackageCastableMedia.getActiveCast()) {
            		PackageCastableMedia.getActiveCast().beginPlayback(route);
            	} 
            }
		}		
		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
			Log.d(TAG, "onRouteUnselected: route=" + route);
        		// Only routes that could have carried playback trigger cleanup of the active cast.
        		if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)){
        			if(null != PackageCastableMedia.getActiveCast()) {
        				PackageCastableMedia.getActiveCast().cleanUp();
        			}
        		}
		}

		@Override
		public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			Log.d(TAG, "onRouteVolumeChanged: route=" + route);
		}

		@Override
		public void onRoutePresentationDisplayChanged(MediaRouter router,
				MediaRouter.RouteInfo route) {
			Log.d(TAG, "onRoutePresentationDisplayChanged: route=" + route);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chromcast_layout);
		
		Log.d(TAG, "onCreate activity");
		
		mPrefs = this.getSharedPreferences(
				"prirotra.com.crittercam_preferences", Context.MODE_PRIVATE);
			
		try {
			webCtrl = WebServerController.retrieveRunningInstance(this.getApplicationContext(), false);
			webCtrl.setReceivingEnabled(true);
			// Read after the web controller is obtained; a missing preference gives RECV_AUTO, so
			// the background-cast toast in onStop is not shown by default.
			recvMode = mPrefs.getInt("recvMode", WebServer.RECV_AUTO);		
			if(!webCtrl.isWebServerRunning()){
				webCtrl.setReceivingEnabled(true);
				webCtrl.startWebServer();
			}	
	
			final String castDeviceName = this.getIntent().getStringExtra("castDeviceName");
			this.getIntent().getBooleanExtra("longPress", false);
			// look up devices for cast chan props
			final ShareableDevice device = SharableDeviceActiveList.getDeviceByName(castDeviceName);
			
			// If no device matches the name, nothing is played and the screen keeps its layout
			// defaults; only the timeout below is still scheduled.
			if(null != device) {
				// Hides both volume buttons up front for devices without volume controls;
				// updateDisplay may show them again once the route reports variable volume.
				if(!device.hasVolControls()) {
					Button voldn = this.findViewById(R.id.voldn);
					voldn.setVisibility(View.GONE);
					voldn.invalidate();
					Button volUp = this.findViewById(R.id.volup);
					volUp.setVisibility(View.GONE);
					volUp.invalidate();
					
				}
				Log.d(TAG, "creating  media container for " + this.getIntent().getData().toString());
				media  = new PackageCastableMedia(this, device,this.getIntent());
				// The media used from here on is the one returned by getActiveCast after
				// construction.
				media = PackageCastableMedia.getActiveCast();
				Log.d(TAG, "playing media on " + device.getDeviceName());
				
				media.play();

				ImageView im = this.findViewById(R.id.media_thumb) ;
				im.setImageResource(R.drawable.ic_launcher_grn);
				// stock icon unless a video thumbnail can be made
				Bitmap thumbBmp = null;
				try { 
					// A missing MIME type throws here and is caught below, leaving the stock
					// launcher icon; only video types get a MINI_KIND thumbnail from the URI's
					// path.
					if(this.getIntent().getType().startsWith("video"))
					{
						String videoUrl = this.getIntent().getData().getPath();
						thumbBmp = ThumbnailUtils.createVideoThumbnail(videoUrl, MediaStore.Video.Thumbnails.MINI_KIND);
					}
				} catch (Exception e2) {
						e2.printStackTrace();
				}
				if(null != thumbBmp )
					im.setImageBitmap(thumbBmp);
				im.invalidate();

				TextView descView = this.findViewById(R.id.media_desc) ;
						
				String desc = this.getIntent().getType();

				// Description is the MIME type on one line and the full data URI on the next.
				desc += "\n" + this.getIntent().getData().toString();
				descView.setText(desc);
				descView.invalidate();
				updateDisplay("initializing");
			}
			// Timeout of 300000 ms (5 minutes) that cleans up the media, stops discovery and
			// finishes, however playback is going; onStop cancels it.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(null != media) {
						isPlaying = false;
						media.cleanUp();
						media = null;
					}
					if(null != mrm) {
						mrm.stopDiscovery();
					}
					finish();
				}
		}, 300000);
		} catch (Exception e1) {
			// Any exception above is only printed, and the steps after the throwing one are
			// skipped, including scheduling the timeout when the throw comes first.
			e1.printStackTrace();
		}
	}

	/**
	 * Writes the status text and, when a route is known, shows or hides the volume buttons from
	 * the route's volume handling; it returns the status so updateDispStatus can return it
	 * directly.
	 */
	String updateDisplay(String status) {
		TextView statusView = this.findViewById(R.id.media_status) ;
		statusView.setText( status);
		statusView.invalidate();
				
		if ( null != media  && null != media.getRoute() ) {
			// Volume buttons are shown only when the route reports variable volume handling. Any
			// other value hides them.
			if(!(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE ==  media.getRoute().getVolumeHandling())) {
				Button voldn = this.findViewById(R.id.voldn);
				voldn.setVisibility(View.GONE);
				voldn.invalidate();
				Button volUp = this.findViewById(R.id.volup);
				volUp.setVisibility(View.GONE);
				volUp.invalidate();
			}
			else { // device supports volume controls
				Button voldn = this.findViewById(R.id.voldn);
				voldn.setVisibility(View.VISIBLE);
				voldn.invalidate();
				Button volUp = this.findViewById(R.id.volup);
				volUp.setVisibility(View.VISIBLE);
				volUp.invalidate();
			}			
		}
		return status;
	}
	
	/**
	 * Volatile flag set true when playback starts and false on completion, stop or timeout;
	 * onPause uses it to decide whether to hand the session to a notification.
	 */
	volatile boolean isPlaying = false;
	boolean isPaused = false;

	/**
	 * Media ID of the item that most recently started, compared case-insensitively on completion.
	 */
	public String currentPlabackItem;
	
	// this is for the chromecast casting
	@Override
	public void callBackPlayBackcomplete(String mediaId,  String id) {
		Log.d(TAG, "item " + mediaId + " done playing ");
		
		WebPairsList.markForDeletion(mediaId);
		WebPairsList.cleanUp();
		if(queueIsEmpty && mediaId.equalsIgnoreCase(currentPlabackItem)) {			
			currentPlabackItem = null;
			isPlaying = false;
			if(null != mrm){
				mrm.stopDiscovery();
			}
			finish();
		}
	}

	@Override
	public void callBackPlayBackStarting(String mediaId, String sessionId,
			MediaSessionStatus sessionState, String item,
			androidx.mediarouter.media.MediaItemStatus itemStatus) {
		Log.d(TAG, "item " + mediaId + " begins playing ");
		currentPlabackItem = mediaId;
		isPlaying = true;
		updateDispStatus(itemStatus);
		Bundle extras = itemStatus.getExtras();
		if(null == extras) {
			return;
		}
		if(extras.containsKey("android.media.status.extra.HTTP_RESPONSE_HEADERS")) {
			Bundle hdr = extras.getBundle("android.media.status.extra.HTTP_RESPONSE_HEADERS");
			Log.d(TAG, "resp hdrs:" + hdr);
		}
		if(extras.containsKey("android.media.status.extra.HTTP_STATUS_CODE")) {
			ArrayList<Integer> statusCodes = extras.getIntegerArrayList("android.media.status.extra.HTTP_STATUS_CODE");
			Log.d(TAG, " http resp code :" + statusCodes);
		}
 	}


	/**
	 * Maps the five known playback states to labels; any other state is shown as "status="
	 * followed by its raw number.
	 */
	String updateDispStatus(MediaItemStatus itemStatus) {
		switch(itemStatus.getPlaybackState()){
		case MediaItemStatus.PLAYBACK_STATE_BUFFERING:
			return updateDisplay("Buffering");
		case MediaItemStatus.PLAYBACK_STATE_ERROR:
			return updateDisplay("Error");
		case MediaItemStatus.PLAYBACK_STATE_PAUSED:
			return updateDisplay("Paused");
		case MediaItemStatus.PLAYBACK_STATE_PENDING:
			return updateDisplay("Pending");
		case MediaItemStatus.PLAYBACK_STATE_PLAYING:
			return updateDisplay("Playing");
		default:
			return updateDisplay("status=" + itemStatus.getPlaybackState());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause activity");
		
		// Only a playing session is moved to the notification, and the media is detached from this
		// activity so it no longer reports here while in the background.
		if(null != media && isPlaying) {
			ChromeCastActivity.mrm.showPlaybackNotification(media);
			media.setParent(null);
		}
		if(null != mrm){
			mrm.stopDiscovery();
		}
	}
	
	@Override 
	public void	onStart(){
		super.onStart();
	}
	
	@Override 
	public void	onResume(){
		super.onResume();
		Log.d(TAG, "onResume activity");
		
		// Recovers the media from the active cast when this instance has none, such as when
		// reopened from the playback notification, and reattaches it so callbacks update this
		// screen.
		if(null == media) {
			// maybe it was lost for some reason
			media = PackageCastableMedia.getActiveCast();
		}
		if(null != media){
			media.setParent(this);
		}
		
		if(null == mrm) {
			mrm = MediaRouterManager.getInstance(this);
		}
		// The activity is in front again, so the playback notification from onPause is removed.
		mrm.cancelPlaybackNotification();
		// The intent's "isPlaying" extra, when present, overrides the current flag.
		if(this.getIntent().hasExtra("isPlaying")) {
			isPlaying = getIntent().getBooleanExtra("isPlaying", false);
		}
	}
	@Override 
	public void	onStop(){
		super.onStop();
		Log.d(TAG, "onStop activity");
		// Cancels the pending five-minute timeout before tearing down the media.
		handler.removeCallbacksAndMessages(null);
		if(null != media){
			media.cleanUp();
			media = null;
		}
		// For receive modes below RECV_AUTO with the web server running, the user is told casting
		// has stopped.
		if(recvMode < WebServer.RECV_AUTO) {
			if(null != webCtrl && webCtrl.isWebServerRunning()){
				Toast.makeText(this, "Casting stopped. CritterCam Web Server must be running to cast from background", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void onClickVolUp(View v) {
		//+1
		if(null != media){
			media.volup();
		}
	}
	
	public void onClickVolDn(View v) {
		//-1
		if(null != media){
			media.voldn();
		}
	}
	
	public void onClickRewind(View v) {
	}
	
	public void onClickStop(View v) {
		//stop
		if(null != media){
			isPlaying = false;
			media.cleanUp();
			media = null;
		}
		if(null != mrm) {
			mrm.stopDiscovery();
		}
		finish();
	}
	
	/**
	 * One button toggles pause and resume, and its icon shows the action the next press will take.
	 */
	public void onClickPause(View v) {
		// pause or restart, toggling this button
		if(null != media){
			if(!isPaused) {
				media.pause();
				v.setBackgroundResource(android.R.drawable.ic_media_play);
				isPaused = true;
			}
			else {
				media.unpause();
				v.setBackgroundResource(android.R.drawable.ic_media_pause);				
				isPaused = false;	
			}
		}
	}
	
	@Override
	public void callBackOnError(String error, Bundle b) {
		updateDisplay(error);
		
	}

	@Override
	public void callBackStatusUpdate(String mediaId, String sessionId,
			MediaSessionStatus sessionState, String item,
			androidx.mediarouter.media.MediaItemStatus itemStatus) {
		updateDispStatus(itemStatus);
	}

	@Override
	public void onClick(View v) {
	}
}
