/*
 * Supplies the Cast framework with its options: a fixed receiver application ID and no additional
 * session providers (null list), so only the default Cast sessions are available.
 */
package prirotra.com.crittercam.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    
    @Override
    public CastOptions getCastOptions(Context context) {
    	CastOptions.Builder builder = new CastOptions.Builder();
        builder.setReceiverApplicationId("CC1AD845");
      return builder.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
      return null;
    }
}
