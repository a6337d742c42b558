/*
 * Java binding for a RenderScript reduction kernel that folds a U8_4 pixel allocation into one
 * float, loaded from the reducebrightness resource with bitcode from reduceBrightnessBitCode.
 * reduce_reduceBrightness starts the reduction and returns at once with a result_float handle;
 * calling get on that handle waits for the kernel, copies the value out and frees the output. A
 * byte-array overload packs bytes four per pixel into a temporary allocation that the handle frees
 * at the same time.
 */
package prirotra.com.crittercam;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RSIllegalArgumentException;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Script;
import androidx.renderscript.ScriptC;

public class ScriptC_reduceBrightness extends ScriptC {
    private static final String __rs_resource_name = "reducebrightness";
    // Constructor
    public  ScriptC_reduceBrightness(RenderScript rs) {
        super(rs,
                __rs_resource_name,
                reduceBrightnessBitCode.getBitCode32(),
                reduceBrightnessBitCode.getBitCode64());
        mRSLocal = rs;
        __F32 = Element.F32(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __F32;
    private Element __U8_4;
    private RenderScript mRSLocal;


    //
    // Reduction kernel related classes and functions.
    //

    private static final int mExportReduceIdx_reduceBrightness = 0;
    static public class result_float {
        private Allocation mOut;
        private float mResult;
        private boolean mGotResult;
        private Allocation[] mTempIns = null;

        // Retrieve the result of the reduction. Returns when the reduction is
        // complete.
        public float get() {
            // Only the first call copies and frees; later calls return the cached value, since
            // mOut is null after the first.
            if (!mGotResult) {
                float[] res = new float[1];
                mOut.copyTo(res);
                mResult = res[0];
                mOut.destroy();
                mOut = null;
                if (mTempIns != null) {
                    for (Allocation tempIn : mTempIns) {
                        tempIn.destroy();
                    }
                    mTempIns = null;
                }
                mGotResult = true;
            }
            return mResult;
        }

        private result_float(Allocation out) {
            mOut = out;
            mGotResult = false;
        }
    }

    public result_float reduce_reduceBrightness(Allocation ain) {
        return reduce_reduceBrightness(ain, null);
    }

    public result_float reduce_reduceBrightness(Allocation ain, Script.LaunchOptions sc) {
        // Any input whose element is not compatible with U8_4 throws before a launch.
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // A one-element F32 allocation receives the reduced value; reduce queues the kernel and
        // does not wait for it.
        Allocation aout = Allocation.createSized(mRSLocal, __F32, 1 /* Reduction output */);
        aout.setAutoPadding(true);
        reduce(mExportReduceIdx_reduceBrightness, new Allocation[] { ain }, aout, sc);
        return new result_float(aout);
    }
    public result_float reduce_reduceBrightness(byte[] ain) {
        if (ain == null) {
            throw new RSIllegalArgumentException("Array \"in1\" is null!");
        } else if (ain.length % 4 != 0) {
            throw new RSIllegalArgumentException("Array \"in1\" is not a multiple of 4 in length!");
        }

        // Each four bytes become one U8_4 element, so 16 bytes give 4 pixels; lengths not
        // divisible by 4 were rejected above.
        Allocation ptrIn1 = Allocation.createSized(mRSLocal, __U8_4, ain.length / 4);
        ptrIn1.setAutoPadding(true);
        ptrIn1.copyFrom(ain);

        result_float res = reduce_reduceBrightness(ptrIn1, null);
        res.mTempIns = new Allocation[] { ptrIn1 };
        return res;
    }

}
