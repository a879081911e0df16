// Replacement of the maker's framework class, written for this project from its callers.
package lib;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.file.VBIFile;
import lib.file.VBIFileJar;
import lib.type.VeSException;
import lib.version.VBIVersion;

/** Facts about the JVM, the host and the running application. */
public class VBIMain {

    public static final String JAVA_VERSION = System.getProperty("java.version");
    public static final String JAVA_VERSION_DETAIL = System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + " (" + System.getProperty("java.vendor") + ")";
    public static final String JAVA_VM_ARCHITECTURE = System.getProperty("sun.arch.data.model", System.getProperty("os.arch"));
    /** Maximum heap (Xmx) in MB. */
    public static final long JAVA_MEMORY_MAXIMUM = Runtime.getRuntime().maxMemory() / (1024 * 1024);
    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_ARCHITECTURE = System.getProperty("os.arch");
    public static final String OPTIONAL_PACKAGE_DIRECTORY = System.getProperty("java.ext.dirs", "");
    public static final String HOST_NAME = HostNameRead();
    /** MAC addresses of the network interfaces ("00:1A:2B:3C:4D:5E"). */
    public static final String[] HOST_HARDWARE_ADDRESS = HostAddressesRead(true);
    /** IPv4 addresses of the network interfaces, loopback excluded. */
    public static final String[] HOST_SOFTWARE_ADDRESS = HostAddressesRead(false);

    private static VBIApplication io_application;
    private static boolean ib_graphic = true;

    private static String HostNameRead() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException ex) {
            return System.getenv(OS_NAME.startsWith("Windows") ? "COMPUTERNAME" : "HOSTNAME");
        }
    }

    private static String[] HostAddressesRead(boolean ab_hardware) {
        List<String> ll_addresses = new ArrayList<>();
        try {
            for (NetworkInterface lo_interface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ab_hardware) {
                    byte[] lh_mac = lo_interface.getHardwareAddress();
                    if (lh_mac != null && lh_mac.length > 0) {
                        StringBuilder lo_mac = new StringBuilder();
                        for (byte lh_byte : lh_mac) {
                            lo_mac.append(lo_mac.length() > 0 ? ":" : "").append(String.format("%02X", lh_byte));
                        }
                        ll_addresses.add(lo_mac.toString());
                    }
                } else {
                    for (InetAddress lo_address : Collections.list(lo_interface.getInetAddresses())) {
                        if (lo_address instanceof Inet4Address && !lo_address.isLoopbackAddress()) {
                            ll_addresses.add(lo_address.getHostAddress());
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // no interface can be listed: no address
        }
        return ll_addresses.toArray(new String[0]);
    }

    /** The running application and whether it runs with windows (the arguments are the command line's). */
    protected static void ApplicationSet(VBIApplication ao_application, String[] as_arguments, boolean ab_graphic) {
        io_application = ao_application;
        ib_graphic = ab_graphic;
    }

    public static VBIApplication ApplicationGet() {
        return io_application;
    }

    /** Application name; before an application exists, the name of the jar (or main class) that started. */
    public static String ApplicationNameGet() {
        if (io_application != null && io_application.io_name != null) {
            return io_application.io_name;
        }
        String ls_command = System.getProperty("sun.java.command", "");
        String ls_name = new File(ls_command.split(" ")[0]).getName();
        return ls_name.endsWith(".jar") ? ls_name.substring(0, ls_name.length() - 4) : ls_name.substring(ls_name.lastIndexOf('.') + 1);
    }

    /** Version of the application; before one exists, the jar manifest's Implementation-Version ("0" without one). */
    public static VBIVersion ApplicationVersionGet() {
        if (io_application != null && io_application.io_version != null) {
            return io_application.io_version;
        }
        String ls_version = VBIMain.class.getPackage() == null ? null : VBIMain.class.getPackage().getImplementationVersion();
        return new VBIVersion(ls_version == null ? "0" : ls_version);
    }

    public static String ApplicationTitleGet() {
        return ApplicationNameGet() + " " + ApplicationVersionGet();
    }

    /** Folder of the jar (or class folder) the application runs from. */
    public static String ApplicationPathGet() {
        File lo_code = ApplicationCodeGet();
        return lo_code == null ? System.getProperty("user.dir") : (lo_code.isFile() ? lo_code.getParentFile() : lo_code).getAbsolutePath();
    }

    public static String ApplicationPathClassGet() {
        return System.getProperty("java.class.path");
    }

    private static File ApplicationCodeGet() {
        try {
            return new File(VBIMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception ex) {
            return null;
        }
    }

    /** The jar the application runs from; null when it runs from class folders. */
    public static VBIFileJar ApplicationJarfileGet() throws VBIFile.VBIFileFileNotFoundException, VBIFile.VBIFileInputOutputException {
        File lo_code = ApplicationCodeGet();
        if (lo_code == null || !lo_code.isFile() || !lo_code.getName().endsWith(".jar")) {
            return null;
        }
        try {
            return new VBIFileJar(lo_code.getPath());
        } catch (IOException ex) {
            throw new VBIFile.VBIFileInputOutputException("Erro ao abrir " + lo_code, ex);
        }
    }

    /** True when the application runs with windows and a display is available. */
    public static boolean Graphic() {
        return ib_graphic && !GraphicsEnvironment.isHeadless();
    }

    public static String HostHardwareAddressGet(String as_default) {
        return HOST_HARDWARE_ADDRESS.length > 0 ? HOST_HARDWARE_ADDRESS[0] : as_default;
    }

    public static String HostSoftwareAddressGet(String as_default) {
        return HOST_SOFTWARE_ADDRESS.length > 0 ? HOST_SOFTWARE_ADDRESS[0] : as_default;
    }

    public static void Exit(int an_code) {
        System.exit(an_code);
    }

    /** Fatal error of the application: reported on the error output, the process ends with code 1. */
    public static void ApplicationExecutionError(String as_application, Throwable ao_throwable) {
        System.err.println(as_application + ": " + VeSException.MessageGet(ao_throwable));
        ao_throwable.printStackTrace();
        Exit(1);
    }
}
