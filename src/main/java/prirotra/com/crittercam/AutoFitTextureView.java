package prirotra.com.crittercam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/** skeleton */
public class AutoFitTextureView extends TextureView {
    public AutoFitTextureView(Context context, AttributeSet attrs) { super(context, attrs); }
}
