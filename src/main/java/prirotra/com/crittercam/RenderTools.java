/*
 * Converts camera frames to bitmaps and scores pairs of bitmaps for brightness change and motion,
 * using one RenderScript context and three scripts created in the constructor. setDimensions must
 * be called before yuv420ToBitmap, which sizes its RGBA output from width and height.
 * compare4Motion calls computeBrightness on both bitmaps to pick per-frame multipliers, then runs
 * the reduceMotion kernel over both; compare4Brightness subtracts the two brightness values.
 * Allocations are created per call and destroyed after the result is read.
 */
package prirotra.com.crittercam;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicYuvToRGB;
import androidx.renderscript.Type;

public class RenderTools {
    int width=0;
    int height=0;
    RenderScript rs=null;
    Allocation yuvin=null;
    Type.Builder yuvType=null;
    Type.Builder rgbaType=null;
    Allocation rgbout=null;
    ScriptIntrinsicYuvToRGB scriptYUV2Bitmap;
    Context ctx;
    Allocation inB1=null;
    Allocation inB2=null;
    ScriptC_reduceMotion reduceMotion;
    Allocation inbright=null;
    ScriptC_reduceBrightness reduceBrightness;


    public RenderTools(Context c)
    {
        ctx=c;
        rs=RenderScript.create(c);
        reduceMotion=new ScriptC_reduceMotion(rs);
        scriptYUV2Bitmap = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
        reduceBrightness=new ScriptC_reduceBrightness(rs);

    }
    public void setDimensions(int w, int h)
    {
        width=w;
        height=h;
    }
    Bitmap yuv420ToBitmap(byte[] yData)
    {
        try {

            // The input is a flat byte buffer sized to the data. New allocations are made on every
            // call and destroyed once the bitmap is copied out.
            yuvType = new Type.Builder(rs, Element.U8(rs)).setX(yData.length);

            yuvin = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

            rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);

            rgbout = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

            yuvin.copyFrom(yData);

            scriptYUV2Bitmap.setInput(yuvin);

            scriptYUV2Bitmap.forEach(rgbout);

            Bitmap outbit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            rgbout.copyTo(outbit);
            yuvin.destroy();
            rgbout.destroy();

            return outbit;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    float compare4Brightness(Bitmap b1, Bitmap b2)
    {

        float br1=0, br2 =0;
        if (b1.getWidth() == b2.getWidth() && b1.getHeight() == b2.getHeight()) {

            br1 = computeBrightness(b1);
            br2 = computeBrightness(b2);


            // Positive when b2 is brighter than b1. Differently sized bitmaps return -1.
            return br2-br1;
        }
        return -1;


    }
    float compare4Motion(Bitmap b1, Bitmap b2)
    {


        float motion=0;
        if (b1 != null && b2 != null && b1.getWidth() == b2.getWidth() && b1.getHeight() == b2.getHeight()) {
            double brt1 = computeBrightness(b1);
            double brt2 = computeBrightness(b2);
            // Each multiplier is 80 divided by the frame's brightness, with brightness floored at
            // 0.5 so a black frame gives 160 instead of a division by zero. Example: brightness 10
            // and 40 give 8 and 2.
            double m1=80.0/(brt1<0.5? 0.5 : brt1);
            double m2=80.0/(brt2<0.5? 0.5 : brt2);

            // normalize brightness.  We want the largest multiplier to correspond to a brightness level of 80/256
            // no multipler should exceed 4
            double oneMax;
            if (m1>m2) { oneMax=m1;}
            else { oneMax=m2;}


            // Continuing the example, oneMax 8 exceeds 4, so both are scaled by 4/8 to 4 and 1; if
            // both were below 1, say 0.4 and 0.5, they are scaled by 1/0.5 up to 0.8 and 1.
            if (oneMax>4)
            {
                m1=m1*4/oneMax;
                m2=m2*4/oneMax;
            }
            else if (oneMax<1)
            {
                m1=m1*1/oneMax;
                m2=m2*1/oneMax;
            }


            // Multipliers are passed as fixed point with 256 meaning 1.0, rounded to nearest: 4
            // and 1 become 1024 and 256, then widened to float by the setters.
            int im1=(int)(m1*256+0.5);
            int im2=(int)(m2*256+0.5);
            reduceMotion.set_brightMultB1(im1);
            reduceMotion.set_brightMultB2(im2);

            inB1 = Allocation.createFromBitmap(rs, b1);
            inB2 = Allocation.createFromBitmap(rs, b2);



            ScriptC_reduceMotion.result_long motionSum=reduceMotion.reduce_reduceMotion(inB1, inB2);

            // The summed difference is scaled by 12 and divided by the pixel count; for example a
            // sum of 5000 over a 100x100 frame gives 6.0.
            motion=(float)(motionSum.get()*12.0/(b1.getWidth()*b1.getHeight()));
            inB1.destroy();
            inB2.destroy();

            return motion;
        }
        return -1;


    }

    float computeBrightness(Bitmap c)
    {

        inbright = Allocation.createFromBitmap(rs, c);

        // The reduction result divided by width*height gives a per-pixel value. A new input
        // allocation is made on every call and destroyed after the reduction.
        float brightness = reduceBrightness.reduce_reduceBrightness(inbright).get()/(c.getHeight()*c.getWidth());
        inbright.destroy();
        return brightness;

    }


    }
