/*
 * Manages Chromecast route discovery through a single shared MediaRouterManager. getInstance
 * builds it and init prepares a MediaRouter and a selector for remote-playback routes.
 * beginDiscovery then seeds SharableDeviceActiveList with the routes already known and registers a
 * callback that keeps that list current and drives the PackageCastableMedia active cast. The list
 * is updated only when registerRouteDiscoveryCallback(true) was called first. slowDiscovery,
 * stopDiscovery and destroy change or end that registration, and destroy also clears the
 * singleton.
 */
package prirotra.com.crittercam.chromecast;

import android.content.Context;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.List;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.server.HTTPService;
import prirotra.com.crittercam.server.SharableDeviceActiveList;

/**
 * MediaRouteManager class is the chromecast management engine.
 */
public class MediaRouterManager {
    static String TAG = "MediaRouterManager";
    /**
     * The shared instance: reused only while initOK is true, replaced by getInstance(ctxt)
     * otherwise, and set to null by destroy.
     */
    static MediaRouterManager instance;
    public boolean initOK = false;
    private MediaRouteSelector mSelector;
    private MediaRouter mMediaRouter;
    private MediaRouter.Callback mMediaRouterCallback;
    private MediaRouter.RouteInfo mRoute;
    /**
     * True only between a successful addCallback in beginDiscovery and stopDiscovery or destroy;
     * destroy uses it to decide whether a callback is registered.
     */
    public volatile boolean discActive = false;
    /**
     * Set only by getInstance(ctxt), while init stores the same context in parent.
     */
    Context instanceOwner = null;

    public void setSafeToDestroy(boolean safeToDestroy) {
        this.safeToDestroy = safeToDestroy;
    }

    public boolean isSafeToDestroy() {
        return safeToDestroy;
    }

    /**
     * Starts true; this class only stores and reports it, and destroy does not consult it.
     */
    boolean safeToDestroy = true;
    /**
     * Gates every SharableDeviceActiveList update made by the seed loop and by the route and
     * provider callbacks.
     */
    boolean callback = false;
    Context parent;

    /**
     * public accessor for the MediaRouterManager. Initializes the object (but does not start discovery)
     *
     * @param ctxt is the activity Context receiving the callbacks
     * @return the MediaRouterManager for further usage
     */
    public static MediaRouterManager getInstance(Context ctxt) {
        Log.d(TAG, "MediaRouteManager getInstance");
        // An instance whose init failed has initOK false, so it is discarded and a new one is
        // built on the next call.
        if (instance != null && instance.initOK) {
            return instance;
        }

        Log.d(TAG, "new MediaRouteManager is being constructed");
        MediaRouterManager m = new MediaRouterManager();
        // Assigned before init runs, so the instance is published and returned even when init
        // returns false.
        instance = m;
        instance.instanceOwner = ctxt;
        m.init(ctxt);

        return instance;
    }

    /**
     * Returns null before the first getInstance(ctxt) call and after destroy.
     */
    public static MediaRouterManager getInstance() {
        return instance;
    }

    /**
     * init the MediaRouterManager with the applications activity. This does not started the discovery process; that must be invoked.
     *
     * @param ctxt
     * @return true if the router and selector are ready
     */
    public boolean init(Context ctxt) {
        // Makes repeated init calls cheap; parent is not replaced once init has succeeded.
        if (initOK) {
            return true;
        }
        Log.d(TAG, " MediaRouteManager init");

        this.parent = ctxt;

        try {
            mMediaRouter = MediaRouter.getInstance(ctxt);
            // Only routes that support the remote-playback category match this selector, which
            // beginDiscovery and slowDiscovery both register with.
            mSelector = (new MediaRouteSelector.Builder())
                    .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)  //for playing local video
                    .build();
            Log.d(TAG, "mrouter and selector init ok");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        initOK = true;
        return true;
    }


    public void showPlaybackNotification(PackageCastableMedia m) {
        // When the context given to init is not an HTTPService, this does nothing.
        if (parent instanceof HTTPService) {
            ((HTTPService) parent).showPlaybackNotification(m);
        }
    }

    public void cancelPlaybackNotification() {
        if (parent instanceof HTTPService) {
            ((HTTPService) parent).cancelPlaybackNotification();
        }

    }


    public void registerRouteDiscoveryCallback(boolean callback) {
        // Must be called with true before beginDiscovery for the seed loop to populate the shared
        // list.
        this.callback = callback;
    }

    /**
     * begin the discovery process for available routes (chromecasts)
     *
     * @return true started, false error occured such as MediaRouter not initialized
     */
    public boolean beginDiscovery() {
        // A second call while discovery runs returns early, so no duplicate callback is
        // registered.
        if (initOK && discActive) {
            return true;
        }
        Log.d(TAG, "begin discovery of routes");

       // Seeds the list with routes the router already knows, because onRouteAdded fires only for
       // routes that appear later.
       for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
            Log.d(TAG, "known route :" + route.getName());
           if (callback && route.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
               SharableDeviceActiveList.addCastRoute(route);
           }
        }

        // A new callback object is built on each call that reaches here, and its field replaces
        // the previous one.
        mMediaRouterCallback = new MediaRouter.Callback() {


            @Override
            public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                super.onRouteVolumeChanged(router, route);
            }

            /**
             * this callback is triggered when user selects the route.
             *
             */
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(TAG, "onRouteSelected: route=" + route.getName());

                // Handle media route selection.
                if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    Log.d(TAG, "playback is support on selected route :" + route.getName());
                    // Records the chosen route on the current singleton, which may differ from
                    // this instance if the manager was rebuilt.
                    if (MediaRouterManager.instance != null) {
                        instance.mRoute = route;
                    }
                    // If no cast is active, selecting a route only records it; play in
                    // PackageCastableMedia starts playback by selecting the route and landing
                    // here.
                    if (PackageCastableMedia.getActiveCast() != null) {
                        PackageCastableMedia.getActiveCast().beginPlayback(route);
                    }


                }

            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {

                Log.d(TAG, "onRouteUnselected: reason=" + reason + "route=" + route.getName());
                // Any unselection of a remote-playback route, whatever its reason, ends the active
                // cast.
                if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    PackageCastableMedia cm = PackageCastableMedia.getActiveCast();
                    if (cm != null) {
                        cm.cleanUp();
                    }
                }

            }

            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                super.onRouteAdded(router, route);
                // Unlike the seed loop, no playback-type check is made here.
                if (callback) {
                    SharableDeviceActiveList.addCastRoute(route);
                }
                Log.d(TAG, "route added = " + route.getName());
            }

            @Override
            public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                // A changed route is passed to addCastRoute again so the shared list can take up
                // its new state.
                if (callback) {
                    SharableDeviceActiveList.addCastRoute(route);
                }

            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(TAG, "onRouteRemoved: route=" + route.getName());
                if (callback) {
                    SharableDeviceActiveList.removeCastRoute(route);
                }
            }

            // Every remote route of a new or changed provider goes through addCastRoute, as in the
            // seed loop; local routes are left out.
            @Override
            public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {


                List<MediaRouter.RouteInfo> rlist = provider.getRoutes();
                for (MediaRouter.RouteInfo r : rlist) {
                    if (callback && r.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
                        SharableDeviceActiveList.addCastRoute(r);
                    }
                }

            }

            @Override
            public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
                Log.d(TAG, "onRouteProviderRemoved: provider=" + provider);

                // Every route of the removed provider is taken out of the list, with no
                // playback-type check.
                List<MediaRouter.RouteInfo> rlist = provider.getRoutes();
                for (MediaRouter.RouteInfo r : rlist) {
                    Log.d(TAG, " >> route :" + r.getName());
                    if (callback) {
                        SharableDeviceActiveList.removeCastRoute(r);
                    }
                }


            }

            @Override
            public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {

                List<MediaRouter.RouteInfo> rlist = provider.getRoutes();
                for (MediaRouter.RouteInfo r : rlist) {
                    if (callback && r.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
                        SharableDeviceActiveList.addCastRoute(r);
                    }
                }

            }
        };
        {
            Log.d(TAG, "adding callback now : " + mMediaRouterCallback.toString());
            try {
                // The active-scan flag makes discovery scan eagerly; slowDiscovery later swaps it
                // for a lighter request. If this throws, discActive stays false and a later call
                // tries again.
                mMediaRouter.addCallback(mSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                discActive = true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * change the discover mode to slower interval - call this after startup and establishing connection to Chromecast
     */
    public void slowDiscovery() {
        // Does nothing until beginDiscovery has created the callback; discActive is left
        // unchanged.
        if (mMediaRouter != null && mSelector != null && mMediaRouterCallback != null) {
            mMediaRouter.removeCallback(mMediaRouterCallback); // addCallback would merge the active-scan flag
            mMediaRouter.addCallback(mSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }
    }

    public void stopDiscovery() {
        if (mMediaRouter != null) {
            try {
                // The callback field is kept, but beginDiscovery builds a fresh one anyway.
                mMediaRouter.removeCallback(mMediaRouterCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even if removeCallback threw, so a following beginDiscovery registers again.
            discActive = false;
        }

    }

    /**
     * cleans up the active cast, removes the discovery callback and releases the singleton
     */
    public void destroy(Context ctxt) {
        Log.d(TAG, "mrm destroy");
        // The active cast is cleaned up first, while the router and callback still exist.
        PackageCastableMedia cm = PackageCastableMedia.getActiveCast();
        if (cm != null) {
            cm.cleanUp();
        }
        if (mMediaRouter != null) {
            try {
                if (mMediaRouter != null) {
                    // Removal is skipped when discovery was already stopped, since stopDiscovery
                    // removed the callback then.
                    if (discActive) {
                        mMediaRouter.removeCallback(mMediaRouterCallback);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "mrm destroy - callback removed");
            discActive = false;
        }
        mSelector = null;
        mMediaRouter = null;
        // The list gate is reset, so a rebuilt manager needs registerRouteDiscoveryCallback again
        // before it tracks routes.
        callback = false;
        initOK = false;
        // After this, getInstance() returns null and getInstance(ctxt) builds a fresh manager.
        instance = null;

        Log.d(TAG, "mrm destroy completed");


    }

    public void unSelectCurrentRoute() {
        if (mMediaRouter != null) {
            // Unselecting the current route is reported to the registered callback's
            // onRouteUnselected, which cleans up the active cast when that route supports remote
            // playback.
            mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
    }


}
