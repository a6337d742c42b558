/*
 * One callback method taking a Uri; MyLayout implements it by finishing its activity.
 */
package prirotra.com.crittercam;

import android.net.Uri;

interface MyCallBack {
    void callBackToActivityUponVideoCompletion(Uri uri);
}
