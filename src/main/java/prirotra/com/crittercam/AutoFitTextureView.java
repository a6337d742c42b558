package prirotra.com.crittercam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera preview's TextureView, declared in the activity_take_picture layouts.
 */
public class AutoFitTextureView extends TextureView {
    public AutoFitTextureView(Context context, AttributeSet attrs) { super(context, attrs); }
}
