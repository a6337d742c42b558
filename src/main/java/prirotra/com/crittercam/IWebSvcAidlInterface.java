package prirotra.com.crittercam;

/** skeleton */
public interface IWebSvcAidlInterface extends android.os.IInterface {
    boolean startWebServer() throws android.os.RemoteException;
    boolean isRunning() throws android.os.RemoteException;
    boolean stopServer() throws android.os.RemoteException;
    String getServerAddress() throws android.os.RemoteException;
    boolean startAutoSharing() throws android.os.RemoteException;
    boolean stopAutoSharing() throws android.os.RemoteException;
    abstract class Stub extends android.os.Binder implements IWebSvcAidlInterface {
        public static IWebSvcAidlInterface asInterface(android.os.IBinder b) { return (IWebSvcAidlInterface) b; }
        public android.os.IBinder asBinder() { return this; }
    }
}
