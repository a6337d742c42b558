package prirotra.com.crittercam.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 *
 * Shows a "What's New" readme once per version.
 * <p>
 * The version string is provided by the caller.
 * When installed from the Amazon store a different readme is shown.
 * The readme text is read from the assets.
 *
 */
public class VerReadMe
{
    private static final String PREFERENCES_README = "readme";
    private static final String PREFERENCE_README_ACCEPTED = "readme.accepted";
    private static final String ASSET_README = "README.txt";
    private static final String ASSET_AMAZON_README = "AMAZON-README.txt";

    /**
     * show() compares against this, so setNewVersion must be called before show().
     */
    private static String newversion;

    public static void setNewVersion( String newver )
    {
        newversion = newver;
    }


    /**
     * Callback interface for the user clicking to 'agree to' the readme
     */
    interface OnReadMeAgreedTo {
        /**
         * Invoked only when the showing activity implements this interface.
         */
        void onReadMeAgreedTo();
    }


    /**
     * Shows the readme unless this version was already accepted.
     * Returns true if it was already accepted, false if the dialog is shown.
     */
    public static boolean show( final Activity activity )
    {
        // The accepted version is kept in a private preferences file named "readme".
        final SharedPreferences preferences =
                activity.getSharedPreferences( PREFERENCES_README, Context.MODE_PRIVATE );

        String accepted
                = preferences.getString( PREFERENCE_README_ACCEPTED, "" );

        /*
            skip the readme if this version (or a later one, by string comparison)
            was already accepted
		 */
        if (accepted != null
                && accepted.compareTo(newversion) >= 0
                && !"".equals(accepted))
        {
            return true;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("What's New");
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener()
                {
                    // record the user's agreement in the app's preferences; don't ask again for this version
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        // The version is committed before the callback runs, so the callback sees
                        // it stored.
                        accept(preferences);
                        if (activity instanceof OnReadMeAgreedTo) {
                            ((OnReadMeAgreedTo) activity).onReadMeAgreedTo();
                        }
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog,
                                        final int which)
                    {
                        // Declining finishes the activity and stores nothing, so the readme
                        // appears again on the next call.
                        refuse(activity);
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(final DialogInterface dialog)
            {
                // Back or an outside touch is treated the same as Cancel.
                refuse(activity);
            }
        });
        // If the asset cannot be read, the dialog still shows, with an empty message.
        final CharSequence readmeMessage = readREADME(activity);
        builder.setMessage(readmeMessage);
        final AlertDialog alert = builder.create();
        alert.show();

        // to activate the links in the message
        final TextView message = alert.findViewById(android.R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        return false;
    }

    private static void accept( final SharedPreferences preferences )
    {
        preferences.edit()
                .putString(PREFERENCE_README_ACCEPTED, newversion)
                .commit();
    }

    private static void refuse( final Activity activity )
    {
        activity.finish();
    }

    private static CharSequence readREADME( Activity activity )
    {
        BufferedReader in = null;
        try {
            String assetName;
            // A null installer name, as for a sideloaded install, compares false and selects the
            // standard readme.
            boolean amazon = "com.amazon.venezia".equalsIgnoreCase( activity.getPackageManager().getInstallerPackageName("prirotra.com.crittercam") ) ;
            assetName = (amazon) ? ASSET_AMAZON_README : ASSET_README ;
            in = new BufferedReader( new InputStreamReader( activity.getAssets().open(assetName) ) );
            final StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null)
            {
                // Each line is rejoined with '\n', so the text always ends with a newline.
                buffer.append(line).append('\n');
            }
            SpannableString sp = new SpannableString( buffer );
            // URLs, email addresses and phone numbers become links. They respond to taps only
            // after the movement method is set in show().
            Linkify.addLinks(sp, Linkify.ALL);
            return sp;
        }
        catch (final IOException e)
        {
            return "";
        }
        finally
        {
            closeStream(in);
        }
    }

    /**
     * Null is accepted because opening the asset may fail before the reader exists. Close errors
     * are ignored.
     */
    private static void closeStream(Closeable stream)
    {
        if (stream != null)
        {
            try {
                stream.close();
            }
            catch (IOException ioe)
            {
                // nothing to do here
            }
        }
    }

}
