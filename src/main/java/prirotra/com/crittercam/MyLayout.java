/*
 * A LinearLayout that keeps its construction Context and an Activity handed to it later, so that
 * the MyCallBack method can finish that Activity. The Uri passed to the callback is not used.
 */
package prirotra.com.crittercam;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyLayout  extends LinearLayout implements MyCallBack{

    Context ctx;
    Activity parent;

    public void setActivity(Activity a)
    {
        parent=a;
    }

    public MyLayout(Context context) {
        super(context);
        ctx = context;
    }

    protected void onFinishInflate ()
    {
        super.onFinishInflate();

    }

    public MyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        Log.d("LAYOUT", " construct my layout  view");
    }

    public MyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx = context;
        Log.d("LAYOUT", " construct my layout view");
    }


    @Override
    public void callBackToActivityUponVideoCompletion(Uri uri) {
        // setActivity must be called before this callback fires; parent is null until then and
        // this call would throw.
        parent.finish();

    }
}
