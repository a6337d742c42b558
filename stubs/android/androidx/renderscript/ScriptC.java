package androidx.renderscript;

/**
 * Stand-in for androidx.renderscript.ScriptC (RenderScript is not served, and compiled kernel
 * bitcode cannot run on a JVM). The script is picked by its resource name, as RenderScript loads it,
 * and this project's two reduction kernels are computed here in Java:
 * <ul>
 * <li>{@code reducebrightness}: over U8_4 (RGBA) cells, the sum of each pixel's brightness 0-255, as
 * a float; divided by the pixel count it is the mean brightness.</li>
 * <li>{@code reducemotion}: over two equal U8_4 inputs, the sum of the absolute differences of the
 * pixels' brightness after each frame's brightness is scaled by its multiplier (exported variables
 * brightMultB1 in slot 0 and brightMultB2 in slot 1, fixed point where 256 means 1.0, the 256
 * divided back out), as a long.</li>
 * </ul>
 * A pixel's brightness is its luma, (77 R + 150 G + 29 B) / 256.
 */
public class ScriptC extends Script {
    private static final String REDUCE_BRIGHTNESS = "reducebrightness";
    private static final String REDUCE_MOTION = "reducemotion";

    private final String resName;

    protected ScriptC(RenderScript rs, String resName, byte[] bitcode32, byte[] bitcode64) {
        if (!REDUCE_BRIGHTNESS.equals(resName) && !REDUCE_MOTION.equals(resName)) {
            throw new RSRuntimeException("Unable to create script " + resName);
        }
        this.resName = resName;
    }

    @Override
    protected void reduce(int slot, Allocation[] ains, Allocation aout, LaunchOptions sc) {
        if (REDUCE_BRIGHTNESS.equals(resName)) {
            byte[] in = ains[0].bytes;
            double sum = 0;
            for (int i = 0; i < in.length; i += 4) {
                sum += brightness(in, i);
            }
            aout.floats[0] = (float) sum;
        } else {
            byte[] in1 = ains[0].bytes;
            byte[] in2 = ains[1].bytes;
            float mult1 = getVarFloat(0);
            float mult2 = getVarFloat(1);
            long sum = 0;
            for (int i = 0; i < in1.length; i += 4) {
                int b1 = (int) (brightness(in1, i) * mult1) / 256;
                int b2 = (int) (brightness(in2, i) * mult2) / 256;
                sum += Math.abs(b1 - b2);
            }
            aout.longs[0] = sum;
        }
    }

    private static int brightness(byte[] rgba, int i) {
        return (77 * (rgba[i] & 0xff) + 150 * (rgba[i + 1] & 0xff) + 29 * (rgba[i + 2] & 0xff)) >> 8;
    }
}
