/*
 * Starts the listening process. It opens one server socket on a fixed port, plain or SSL depending
 * on a command-line flag, and builds a thread pool sized from an environment variable. Start then
 * launches several acceptor threads that all block on that same socket. Each accepted connection
 * is wrapped in a VSPagueClientMainInstance and run on the pool. The parsed arguments are kept in
 * a static field that those instances read later.
 */
package dalbetor.client;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import lib.VBI;
import lib.VBIMain;
import lib.VeSUtil;
import lib.console.VBIConsole;
import lib.file.VBIFile;
import lib.file.VBIFileJar;
import lib.type.VeSDecimal;
import lib.xml.VBIXmlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.exception.DalbeTorClientException;

public class VSPagueClientMain {

    private static final Logger LOGGER = LoggerFactory.getLogger(VSPagueClientMain.class);

    /**
     * Port that main passes to the constructor, and the one named in the message logged when an
     * acceptor thread stops.
     */
    public static final int LISTEN_PORT_APPLICATION_DVC = 60906;

    private static final String CERTIFICATE_PATH = "VSPague.jks";
    private static final String CERTIFICATE_PASS = "KEYSTORE_PASSWORD";

    /**
     * Written by the constructor and read by VSPagueClientMainInstance.run, which rebuilds a
     * command line from it. For that reason it must be set before any connection is accepted.
     */
    static String[] ARGUMENTS;

    /**
     * Number of acceptor threads Start creates. They all call accept on the single io_server.
     */
    private static final int NUMBER_THREADS = 5;
    private final VSPagueClientCommandLine io_command_line;

    private final ServerSocket io_server;

    private final String NAME_DRIVER_INSTANCE_POOL_THREADS = "DRIVER_INSTANCE_POOL_THREADS";
    /**
     * Holds a "min,max" pair with spaces removed. The first number becomes the pool's core size
     * and the second its maximum size.
     */
    private final String poolThreadsMinMaxValue;

    private final ThreadPoolExecutor threadPoolExecutor;

    /**
     * Number of seconds an acceptor thread sleeps after finding the server socket closed, before
     * it stops.
     */
    private static int timeListenClose;

    /**
     * Fails fast unless "-h" is given, even though the message also names "-p" and "-l". When the
     * Tls flag is absent, the keystore properties are set before the SSL factory is first used,
     * because the default JSSE factory reads them when it is created.
     */
    public VSPagueClientMain(VSPagueClientCommandLine ao_command_line,
            int an_port_listen)
            throws IOException, VBIXmlException,
            DalbeTorClientException,
            VBIFileJar.VBIFileJarEntryNotFoundException,
            VBIFile.VBIFileFileNotFoundException,
            VBIFile.VBIFileInputOutputException,
            VBIConsole.VBIConsoleException {
        super();
        if (!ao_command_line.ArgumentExists(ao_command_line.ServerHostArgumentGet())) {
            throw new DalbeTorClientException("Argumentos obrigatórios não recebidos: "
                    + ao_command_line.ServerHostArgumentGet()
                    + ", "
                    + ao_command_line.ServerDefaultPortArgumentGet()
                    + " e "
                    + ao_command_line.MerchantApplicationPortArgumentGet());

        }

        this.io_command_line = ao_command_line;
        ARGUMENTS = ao_command_line.ArgumentsGet();

        int ln_port = an_port_listen;
        int ln_backlog = 500;

        if (io_command_line.ArgumentExists(io_command_line.Tls())) {
            io_server = ServerSocketFactory.getDefault().createServerSocket(ln_port, ln_backlog);
        } else {

            // This must come before SSLServerSocketFactory.getDefault(). The default factory picks
            // up the javax.net.ssl keystore properties when it is created, so setting them
            // afterwards would have no effect.
            CertificadoExportarEConfigurar();

            io_server = SSLServerSocketFactory.getDefault().createServerSocket(ln_port, ln_backlog);
        }

        // The value must split into exactly two parts on ",". For example, " 3, 10" passes, is
        // stored as "3,10", and gives a core size of 3 and a maximum of 10. Without the variable
        // the pool uses 5 and 20.
        String poolThreadsMinMax = System.getenv(NAME_DRIVER_INSTANCE_POOL_THREADS);

        if (poolThreadsMinMax != null) {
            String[] values = poolThreadsMinMax.split(",");
            if (values.length != 2) {
                throw new DalbeTorClientException("Parametros invalidos para o pool de threads (" + NAME_DRIVER_INSTANCE_POOL_THREADS + "): " + poolThreadsMinMax);
            }

            poolThreadsMinMaxValue = poolThreadsMinMax.replaceAll(" ", "");
            LOGGER.info("Ajustados os parametros para o pool de threads ({}): {}", NAME_DRIVER_INSTANCE_POOL_THREADS, poolThreadsMinMaxValue);
        } else {
            poolThreadsMinMaxValue = "5,20";
        }

        String minMaxValue[] = poolThreadsMinMaxValue.split(",");

        // Threads above the core count end after 10 idle seconds. The queue is unbounded, so
        // submitted tasks are never rejected for lack of room.
        threadPoolExecutor = new ThreadPoolExecutor(Integer.valueOf(minMaxValue[0].trim()), Integer.valueOf(minMaxValue[1].trim()), 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());
    }

    /**
     * Extracts the keystore from the application jar into the working directory, but only when
     * running from a jar. It then points the JSSE keystore properties at that relative file name.
     */
    private final void CertificadoExportarEConfigurar()
            throws VBIFileJar.VBIFileJarEntryNotFoundException,
            VBIFile.VBIFileFileNotFoundException,
            VBIFile.VBIFileInputOutputException {

        VBIFileJar lo_jar_vspagueclient = VBIMain.ApplicationJarfileGet();

        if (lo_jar_vspagueclient != null) {
            lo_jar_vspagueclient.FileExtract("VBI/security/lib/zi/" + CERTIFICATE_PATH);
        }

        System.setProperty("javax.net.ssl.keyStore", CERTIFICATE_PATH);
        System.setProperty("javax.net.ssl.keyStorePassword", CERTIFICATE_PASS);
        System.setProperty("https.protocols", "TLSv1.2");
    }

    /**
     * Builds one acceptor thread, named from the class, the port and the index, for example
     * "VSPagueClientMain.Listen.60906.3". Each accepted socket goes to the pool as a new
     * VSPagueClientMainInstance. An OutOfMemoryError ends the process. Any other error closes that
     * socket and the loop continues.
     */
    private final Thread ThreadListen(final int an_count) {
        final String name = this.getClass().getSimpleName() + ".Listen." + this.io_server.getLocalPort() + "." + an_count;

        return new Thread(new Runnable() {

            @Override
            public void run() {
                LOGGER.warn(name + " aguardando conexões na porta " + io_server.getLocalPort() + ": " + io_server);
                while (!Thread.currentThread().isInterrupted()) {

                    // When the server socket is closed, the thread sets its own interrupt flag, so
                    // the while condition ends the loop after this pass.
                    if (io_server == null || io_server.isClosed()) {
                        try {
                            Thread.sleep(timeListenClose * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            Thread.currentThread().interrupt();
                        }
                    }

                    Socket lo_socket = null;

                    try {

                        lo_socket = io_server.accept();

                        VSPagueClientMainInstance instance = new VSPagueClientMainInstance(lo_socket);

                        threadPoolExecutor.execute(instance);

                    } catch (OutOfMemoryError ex) {
                        LOGGER.error("FECHANDO A APLICAÇÃO POR ESTOURO DE MEMÓRIA", ex);
                        System.exit(0);
                    } catch (Throwable ex) {
                        LOGGER.error("erro ao processar informacao {}", lo_socket, ex);
                        if (lo_socket != null && !lo_socket.isClosed()) {
                            try {
                                lo_socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                VBI.Trace("Thread MAIN finalizada: A porta " + LISTEN_PORT_APPLICATION_DVC + " não está recebendo conexões.");
                // The loop ends only when the thread is interrupted. The process then exits, even
                // if other acceptor threads are still running.
                System.exit(0);
            }
        });
    }

    /**
     * Returns at once. The started threads are not daemons, so they keep the JVM alive after main
     * returns.
     */
    public final void Start() {

        for (int ln = 0; ln < NUMBER_THREADS; ln++) {
            ThreadListen(ln + 1).start();
        }

    }

    /**
     * Formats the four values returned by VeSUtil.MemoryJavaVerify by position. The last one is
     * shown as a whole-number percentage.
     */
    @SuppressWarnings("unused")
    private final String MemoriaVerificar() {

        VeSDecimal[] ln_memoria_livre = VeSUtil.MemoryJavaVerify();

        return "Memória máxima (XMX): "
                + ln_memoria_livre[0]
                + " Mb"
                + "\r\n"
                + "Memória alocada: "
                + ln_memoria_livre[1]
                + " Mb"
                + "\r\n"
                + "Memória usada: "
                + ln_memoria_livre[2]
                + " Mb"
                + "\r\n"
                + "Memória livre: "
                + ln_memoria_livre[3].intValue()
                + "%";
    }

    /**
     * The listen port is fixed at LISTEN_PORT_APPLICATION_DVC; no argument overrides it.
     */
    public static void main(String[] as_arguments)
            throws Throwable {

        VSPagueClientCommandLine lo_command_line = new VSPagueClientCommandLine(as_arguments);

        final VSPagueClientMain lo_main = new VSPagueClientMain(lo_command_line, LISTEN_PORT_APPLICATION_DVC);

        lo_main.Start();
    }

}
