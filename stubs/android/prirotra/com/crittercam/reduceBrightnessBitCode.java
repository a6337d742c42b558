package prirotra.com.crittercam;

/**
 * Stand-in for the RenderScript compiler's output for the reducebrightness kernel: that bitcode
 * cannot be produced here (no RenderScript toolchain), so both arrays are empty; the RenderScript
 * stand-in (androidx.renderscript.ScriptC) computes the kernel in Java by its resource name.
 */
class reduceBrightnessBitCode {
    static byte[] getBitCode32() { return new byte[0]; }
    static byte[] getBitCode64() { return new byte[0]; }
}
