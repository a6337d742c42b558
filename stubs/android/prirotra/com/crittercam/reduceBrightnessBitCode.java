package prirotra.com.crittercam;
class reduceBrightnessBitCode {
    static byte[] getBitCode32() { return new byte[0]; }
    static byte[] getBitCode64() { return new byte[0]; }
}
