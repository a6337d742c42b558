/*
 * A fragment that sets up remote access: when its view is created it starts the web server, makes
 * sure an admin URL exists, and shows that URL as text and as a QR image. Its shutdown button
 * stops picture taking and the server and finishes the activity; its reset button also wipes
 * stored settings, images and web pairs. A static reference to the latest instance lets other code
 * call returnToMain or returnToFirst to navigate away while the fragment is showing.
 */
package prirotra.com.crittercam;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import prirotra.com.crittercam.chromecast.PackageCastableMedia;
import prirotra.com.crittercam.server.WebPairsList;
import prirotra.com.crittercam.server.WebServerController;
import prirotra.com.crittercam.util.CommsUtil;

import java.io.File;

public class SecondFragment extends Fragment implements View.OnClickListener
{

    private static final String TAG = "SecondFragment";
    /**
     * Set in onViewCreated and not cleared in this class; volatile so static calls from other
     * threads see the latest instance.
     */
    private static volatile SecondFragment myself;
    private static String webPairName;

    private WebServerController wCtrl = null;

    public static void returnToMain()
    {
        Log.d(TAG,"return to main");
        // Navigation is skipped unless the fragment is on screen and not being removed, so calls
        // that arrive after it has gone do nothing.
        if (myself !=null&&myself.isVisible()&&!myself.isRemoving())
        {
            myself.returnToMainScreen();
        }
    }
    public static void returnToFirst()
    {
        Log.d(TAG,"return to first");
     if (myself !=null && myself.isVisible()&&!myself.isRemoving())
        {
            myself.returnToFirstFrag();
        }
    }


    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        Log.d("SECFRAG","onCreate");
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.d("SECFRAG","onCreateView");
        // Inflate the layout for this fragment
        final View viewToReturn = inflater.inflate(R.layout.fragment_second, container, false);

        final TextView urlText = viewToReturn.findViewById(R.id.tv_url);
        if (urlText != null) {
            // Tapping the URL sends it as the text of an ACTION_SEND intent.
            urlText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String s = urlText.getText().toString();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, s).setType("text/plain");
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                }

            });
        }
        return viewToReturn;
    }
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("SecFrag","resume second fragment");
    }

    @Override
    public void onClick(View v)
    {
    }
    public void returnToMainScreen() {
        Log.d("SecFrag","pop back stack");
        NavDestination dest = NavHostFragment.findNavController(this).getCurrentDestination();
        Log.d(TAG, "curr="+dest.toString());
        // The pop is posted to the UI thread so this method can be called from another thread; it
        // is skipped once the activity is finishing.
        if (!getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NavHostFragment.findNavController(SecondFragment.this).popBackStack();
                }
            });
        }
    }
    public void returnToFirstFrag()
    {
        Log.d(TAG,"return to first frag");
        NavHostFragment.findNavController(SecondFragment.this)
                .navigate(R.id.action_SecondFragment_to_FirstFragment);
    }
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button_shutdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alarm and continuous loop are stopped first; a server failure is only
                // printed and the activity still finishes.
                PicTaker.cancelAlarm();
                PicTaker.setContinuousLoopActive(false);
                try
                {
                    WebServerController ctrl=WebServerController.retrieveRunningInstance(getContext(), true);
                    ctrl.stopWebServer();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                getActivity().finish();
            }
        });

        view.findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PicTaker.cancelAlarm();
                PicTaker.setContinuousLoopActive(false);

                // Clears the app's preferences file and the admin URL; commit writes synchronously
                // before the images and web pairs are deleted and the activity finishes.
                SharedPreferences prefs=getContext().getSharedPreferences("prirotra.com.crittercam_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear().commit();
                PicTaker.setAdminUrl(null);
                // With the prefs and the admin URL both cleared, the next onViewCreated takes the
                // branch that generates a new admin URL.
                PicTaker.deleteDirectory(PicTaker.imageDir);
                WebPairsList.deleteAll(getContext());


                getActivity().finish();

            }
        });

        // Published before the server setup so returnToMain and returnToFirst work even if the
        // setup below throws.
        myself = this;
        // The server starts before settings and web pairs are loaded; any exception in this block
        // skips every remaining step, including the URL and QR display.
        try {

            wCtrl = WebServerController.retrieveRunningInstance(getContext(), false);
            wCtrl.setReceivingEnabled(true);
            wCtrl.checkResetWifiAddress();

            wCtrl.startWebServer();

            PicTaker.initSettings(getContext());
            WebPairsList.init(getContext());

            String appUniqueName = null;
            // An existing admin URL is reused; otherwise a fresh stub is registered as a permanent
            // web pair with isBrowserShare true, then stored so later runs reuse it.
            if (PicTaker.getAdminUrl() != null)
            {
                appUniqueName = PicTaker.getAdminUrl();
            }
            else {
                appUniqueName = PackageCastableMedia.generateUniqueURIStub();
                WebPairsList.addReplace(appUniqueName, "{path=\"" + appUniqueName + "\", longetivity=" + WebPairsList.PERMANENT_URL + ", isBrowserShare= \""+"true"+"\" }");
                PicTaker.setAdminUrl(appUniqueName);
                PicTaker.storeParameters(getContext());
            }
            webPairName=appUniqueName;


            String url= WebPairsList.getURLByName(appUniqueName);

            TextView URLview =  view.findViewById(R.id.tv_url);
            if (url != null && url.contains("0.0.0.0"))
                URLview.setText("WIFI required for setup");

            else URLview.setText(url);

            // render the URL as a QR code into a temporary file
            ImageView iv=view.findViewById(R.id.iv_qr);
            File temp=File.createTempFile("CrittercamQR","png",this.getContext().getCacheDir());
            // The temp file is deleted right after creation, so generateQrImage writes to its path
            // and only the unique name is kept.
            if (temp.exists()&&temp.canWrite())
            {
                temp.delete();
            }
            CommsUtil.generateQrImage(url, temp.getCanonicalPath());


            // The QR image is shown only for a real address and a file longer than 120 bytes, so
            // an empty or failed render leaves the view unchanged.
            if (url != null && !url.contains("0.0.0.0")&&temp.exists()&&temp.length()>120) {

                iv.setImageURI(Uri.parse(temp.getCanonicalPath()));
                iv.invalidate();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }


    }

    public static boolean delete(final Context context, final File file) {
        // Deletes MediaStore rows whose DATA column equals the file's absolute path, from the
        // external files table.
        final String where = MediaStore.MediaColumns.DATA + "=?";
        final String[] selectionArgs = new String[] {
                file.getAbsolutePath()
        };
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri filesUri = MediaStore.Files.getContentUri("external");
        contentResolver.delete(filesUri, where, selectionArgs);
        // The delete is retried once if the file still exists; the return value reports whether
        // the file is gone afterwards.
        if (file.exists()) {
            contentResolver.delete(filesUri, where, selectionArgs);
        }
        return !file.exists();
   }
}
