/*
 * The web server service's interface, in the form the aidl tool gives (its local side) for:
 *
 * interface IWebSvcAidlInterface {
 *     boolean startWebServer();
 *     boolean isRunning();
 *     boolean stopServer();
 *     String getServerAddress();
 *     boolean startAutoSharing();
 *     boolean stopAutoSharing();
 * }
 */
package prirotra.com.crittercam;

public interface IWebSvcAidlInterface extends android.os.IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements prirotra.com.crittercam.IWebSvcAidlInterface {
        private static final java.lang.String DESCRIPTOR = "prirotra.com.crittercam.IWebSvcAidlInterface";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IWebSvcAidlInterface.
         */
        public static prirotra.com.crittercam.IWebSvcAidlInterface asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // The service runs in the app's own process, so the binder is always the local stub.
            return (prirotra.com.crittercam.IWebSvcAidlInterface) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

    }

    boolean startWebServer() throws android.os.RemoteException;

    boolean isRunning() throws android.os.RemoteException;

    boolean stopServer() throws android.os.RemoteException;

    java.lang.String getServerAddress() throws android.os.RemoteException;

    boolean startAutoSharing() throws android.os.RemoteException;

    boolean stopAutoSharing() throws android.os.RemoteException;
}
