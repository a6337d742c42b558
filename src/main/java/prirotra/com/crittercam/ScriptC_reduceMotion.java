/*
 * Java binding for a RenderScript reduction kernel that takes two same-shaped U8_4 allocations and
 * produces one 64-bit integer, loaded from the reducemotion resource. Two float globals,
 * brightMultB1 and brightMultB2, are pushed into the script by their setters and must be set
 * before a reduction reads them; RenderTools sets both just before each call. reduce_reduceMotion
 * queues the kernel and returns a result_long whose get waits, copies the sum, and frees the
 * output and any temporary inputs.
 */
package prirotra.com.crittercam;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.FieldPacker;
import androidx.renderscript.RSIllegalArgumentException;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Script;
import androidx.renderscript.ScriptC;
import androidx.renderscript.Type;

public class ScriptC_reduceMotion extends ScriptC {
    private static final String __rs_resource_name = "reducemotion";
    // Constructor
    public  ScriptC_reduceMotion(RenderScript rs) {
        super(rs,
                __rs_resource_name,
                reduceMotionBitCode.getBitCode32(),
                reduceMotionBitCode.getBitCode64());
        __F32 = Element.F32(rs);
        mExportVar_brightMultB2 = 0.0f;
        mRSLocal = rs;
        __I64 = Element.I64(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __F32;
    private Element __I64;
    private Element __U8_4;
    private RenderScript mRSLocal;
    private FieldPacker __rs_fp_F32;
    private static final int mExportVarIdx_brightMultB1 = 0;
    private float mExportVar_brightMultB1 = 0.0f;
    /**
     * Writes the value into script global 0 and mirrors it in Java; synchronized so concurrent
     * setters cannot interleave the two writes.
     */
    public synchronized void set_brightMultB1(float v) {
        setVar(mExportVarIdx_brightMultB1, v);
        mExportVar_brightMultB1 = v;
    }

    /**
     * Returns the Java-side copy last passed to the setter, not a value read back from the script.
     */
    public float get_brightMultB1() {
        return mExportVar_brightMultB1;
    }

    public Script.FieldID getFieldID_brightMultB1() {
        return createFieldID(mExportVarIdx_brightMultB1, null);
    }

    private static final int mExportVarIdx_brightMultB2 = 1;
    private float mExportVar_brightMultB2;
    /**
     * Same as brightMultB1, but for script global 1.
     */
    public synchronized void set_brightMultB2(float v) {
        setVar(mExportVarIdx_brightMultB2, v);
        mExportVar_brightMultB2 = v;
    }

    public float get_brightMultB2() {
        return mExportVar_brightMultB2;
    }

    public Script.FieldID getFieldID_brightMultB2() {
        return createFieldID(mExportVarIdx_brightMultB2, null);
    }

    //
    // Reduction kernel related classes and functions.
    //

    private static final int mExportReduceIdx_reduceMotion = 0;
    static public class result_long {
        private Allocation mOut;
        private long mResult;
        private boolean mGotResult;
        private Allocation[] mTempIns = null;

        // Retrieve the result of the reduction. Returns when the reduction is
        // complete.
        public long get() {
            // The first call blocks on copyTo until the reduction finishes, then frees the output
            // and temporary inputs and caches the sum for later calls.
            if (!mGotResult) {
                long[] res = new long[1];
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

        private result_long(Allocation out) {
            mOut = out;
            mGotResult = false;
        }
    }

    public result_long reduce_reduceMotion(Allocation ain1, Allocation ain2) {
        return reduce_reduceMotion(ain1, ain2, null);
    }

    public result_long reduce_reduceMotion(Allocation ain1, Allocation ain2, Script.LaunchOptions sc) {
        if (!ain1.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!ain2.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type t1 = ain1.getType();
        Type t2 = ain2.getType();
        // All inputs of one RenderScript reduction must share a shape, so both must match in
        // count, X, Y, Z, faces and mipmaps.
        if (t1.getCount() != t2.getCount() || t1.getX() != t2.getX() ||
            t1.getY() != t2.getY() || t1.getZ() != t2.getZ() ||
            t1.hasFaces() != t2.hasFaces() || t1.hasMipmaps() != t2.hasMipmaps()) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain1 and ain2!");
        }

        // A single I64 cell holds the sum; reduce only queues the kernel.
        Allocation aout = Allocation.createSized(mRSLocal, __I64, 1 /* Reduction output */);
        aout.setAutoPadding(true);
        reduce(mExportReduceIdx_reduceMotion, new Allocation[] { ain1, ain2 }, aout, sc);
        return new result_long(aout);
    }
    public result_long reduce_reduceMotion(byte[] ain1, byte[] ain2) {
        if (ain1 == null) {
            throw new RSIllegalArgumentException("Array \"in1\" is null!");
        } else if (ain1.length % 4 != 0) {
            throw new RSIllegalArgumentException("Array \"in1\" is not a multiple of 4 in length!");
        }

        Allocation ptrIn1 = Allocation.createSized(mRSLocal, __U8_4, ain1.length / 4);
        ptrIn1.setAutoPadding(true);
        ptrIn1.copyFrom(ain1);


        if (ain2 == null) {
            throw new RSIllegalArgumentException("Array \"in2\" is null!");
        } else if (ain2.length % 4 != 0) {
            throw new RSIllegalArgumentException("Array \"in2\" is not a multiple of 4 in length!");
        }

        // Lengths are compared in elements: 8 and 12 bytes give 2 and 3 elements and throw, while
        // arrays with equal element counts pass.
        if (ain1.length / 4 != ain2.length / 4) {
            throw new RSRuntimeException("Array length mismatch between parameters \"in1\" and \"in2\"!");
        }

        Allocation ptrIn2 = Allocation.createSized(mRSLocal, __U8_4, ain2.length / 4);
        ptrIn2.setAutoPadding(true);
        ptrIn2.copyFrom(ain2);

        result_long res = reduce_reduceMotion(ptrIn1, ptrIn2, null);
        // Attaching the temporary inputs to the handle lets get destroy them once the result has
        // been read.
        res.mTempIns = new Allocation[] { ptrIn1, ptrIn2 };
        return res;
    }

}
