/*
 * Runs terminal activation driven by files in the .active directory. awaitActive starts a worker
 * thread that waits for request.atv and reads the document, subscription code and processing mode
 * from it. The worker checks the subscription and registers the terminal through the
 * IActiveTerminalIntegration client. It then writes response.atv with status 00 on success or a
 * numbered error status. On failure the worker loops and waits for a new request file, while the
 * calling thread blocks on a latch until the worker ends and then reads the shared
 * activeDataIntegration field.
 */
package dalbetor.client.graphic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lib.VBIMain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.active.ActiveClientIntegration;
import dalbetor.client.active.ActiveDataIntegration;
import dalbetor.client.active.ActiveResponse;
import dalbetor.client.active.IActiveTerminalIntegration;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.common.DalbeTorUtil;

public class ClientBackgroundActivePdv {

    protected static final Logger LOGGER = LoggerFactory.getLogger(ClientBackgroundActivePdv.class);

    /**
     * Set only by the worker thread on success; it stays null if the worker ends through an
     * exception.
     */
    ActiveDataIntegration activeDataIntegration;
    IActiveTerminalIntegration activeClient;

    public ClientBackgroundActivePdv(ActiveClientIntegration pactiveClient) {
        activeClient = pactiveClient;
    }

    /**
     * Blocks the caller until activation succeeds or the worker ends on an exception, and returns
     * null in the latter case. There is no timeout, so with no request file it keeps waiting.
     */
    public ActiveDataIntegration awaitActive() throws InterruptedException {

        CountDownLatch latch = new CountDownLatch(1);

        Thread ativa = new Thread(() -> {

            try {

                // Stays true while attempts fail, so each failed request produces an error
                // response followed by another wait for request.atv.
                boolean readFile = true;
                do {

                    FileIntegration request = FileRequest.readFromFile();

                    String mensagem = "Falha no processo de ativação";
                    String tagMensagem = "error_generic";

                    String hostName = VBIMain.HOST_NAME;

                    List<String> listMac = DalbeTorUtil.getPhysicalMacAddresses();

                    // Uses the first physical MAC address. An empty list throws, which ends the
                    // worker and releases the latch with a null result.
                    String hostMac = listMac.get(0);

                    ActiveResponse activeResponse;

                    boolean sucessoAtivacao = false;

                    // The mode must be a key of MODO_PROCESSAMENTO before any remote call is made;
                    // otherwise status 02 is written.
                    if (DalbeTorClientUtil.MODO_PROCESSAMENTO.containsKey(request.getModoProcessamento())) {

                        activeResponse = FileRequest.verifyTerminal(request, activeClient);

                        // verifyTerminal returns null when any request field is missing, which
                        // leaves the generic message and status 04.
                        if (activeResponse != null) {

                            // A response without an identifier or processing types counts as a
                            // rejection, and the server's own message and tag are reported.
                            if (activeResponse.getIdentifier() == null || activeResponse.getProcessingTypes() == null) {

                                mensagem = activeResponse.getMessage();
                                tagMensagem = activeResponse.getTagMessage();
                            } else if (activeResponse.getProcessingTypes().contains(request.getModoProcessamento())) {

                                // Only a subscription whose processing types include the requested
                                // mode reaches registration; otherwise status 03 is written.
                                activeResponse = FileRequest.addTerminal(
                                        request.getDocumento(),
                                        request.getCodigoAssinatura(),
                                        request.getModoProcessamento(),
                                        hostName,
                                        hostMac,
                                        VBIMain.OS_NAME,
                                        VBIMain.ApplicationVersionGet().toString(),
                                        activeClient);

                                // Registration counts as successful only when merchant, store and
                                // terminal are all present.
                                if (activeResponse.getMerchant() == null
                                        || activeResponse.getStore() == null
                                        || activeResponse.getTerminal() == null) {

                                    mensagem = activeResponse.getMessage();
                                    tagMensagem = activeResponse.getTagMessage();
                                } else {

                                    sucessoAtivacao = true;
                                }
                            } else {

                                mensagem = "Modo de processamento não disponivel na configuração do terminal";
                                tagMensagem = "invalid_configuration_mode_processing";
                            }
                        }

                        // The response file is written before the result is built. An IOException
                        // there skips building it, so the worker ends and the caller gets null.
                        if (activeResponse != null && sucessoAtivacao) {

                            FileResponse.writeMessageSucess(
                                    hostName,
                                    hostMac,
                                    activeResponse.getMerchant(),
                                    activeResponse.getStore(),
                                    activeResponse.getTerminal(),
                                    activeResponse.getMessage(),
                                    activeResponse.getTerminalId());

                            // The mode comes from the request, not from the server response; the
                            // identifier, public key and token come from the server.
                            this.activeDataIntegration = new ActiveDataIntegration(
                                    activeResponse.getIdentifier(),
                                    activeResponse.getMerchant(),
                                    activeResponse.getStore(),
                                    activeResponse.getTerminal(),
                                    request.getModoProcessamento(),
                                    activeResponse.isRequireActivation(),
                                    activeResponse.getMessage(),
                                    sucessoAtivacao,
                                    activeResponse.getPublicKey(),
                                    activeResponse.getToken()
                            );

                            this.activeDataIntegration.hostMac(hostMac);

                            readFile = false;
                        }
                    } else {

                        mensagem = "Modo de processamento inválido";
                        tagMensagem = "invalid_mode_processing";
                    }

                    if (readFile) {

                        FileResponse.writeMessageError(mensagem, tagMensagem);
                    }
                } while (readFile);

            } catch (IOException | InterruptedException e) {

                LOGGER.error("Erro ao ler o arquivo: ", e);
            } finally {

                // Counted down in finally, so the waiting caller is released on success, on a
                // caught I/O or interrupt error, and on any unchecked exception alike.
                latch.countDown();
            }
        });

        ativa.start();

        // The worker writes activeDataIntegration before countDown, and await returns only after
        // it, so the caller sees the written value.
        latch.await();

        return this.activeDataIntegration;
    }

    public static class FileRequest {

        /**
         * Resolved against the process working directory; FileResponse uses the same directory.
         */
        private static final String PATH = ".active/";
        private static final String FILE_NAME = "request.atv";

        /**
         * Polls once per second until the request file appears, then loads it as a Java properties
         * file; missing keys give null fields.
         */
        public static FileIntegration readFromFile() throws IOException, InterruptedException {

            FileIntegration integration;

            File file = new File(PATH + FILE_NAME);

            File directory = new File(PATH);

            if (!directory.exists() && directory.mkdirs()) {

                LOGGER.info("diretorio {} criado", directory.getAbsolutePath());
            }

            while (!file.exists()) {

                // wait requires holding the monitor of the object waited on, hence the
                // synchronized block. Here it acts as a one-second sleep that an interrupt ends
                // with InterruptedException.
                synchronized (Thread.currentThread()) {
                    Thread.currentThread().wait(TimeUnit.SECONDS.toMillis(1L));
                }
            }

            LOGGER.info("iniciando leitura de arquivo de ativacao");
            Properties request = new Properties();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

                request.load(reader);

                String documento = request.getProperty("documento");
                String codigoAssinatura = request.getProperty("codigo_assinatura");
                String modoProcessamento = request.getProperty("modo_processamento");
                integration = new FileIntegration(documento, codigoAssinatura, modoProcessamento);
            } finally {

                // The request file is deleted even if reading fails, so each request is consumed
                // once and the next attempt waits for a fresh file.
                LOGGER.info("leitura finalizada {}", file.delete());
            }
            return integration;
        }

        public static ActiveResponse verifyTerminal(final FileIntegration request, final IActiveTerminalIntegration activeClient) {
            // All three fields must be present, although only the document and subscription code
            // are sent on.
            if (request.getDocumento() != null
                    && request.getCodigoAssinatura() != null
                    && request.getModoProcessamento() != null) {

                // Keeps only letters, digits and spaces; for example, "12.345.678/0001-90" becomes
                // "12345678000190". addTerminal receives the document as read, without this
                // filtering.
                String documento = request.getDocumento().replaceAll("[^0-9A-Za-z ]", "");
                return activeClient.getTerminalSubscription(documento, request.getCodigoAssinatura());
            }

            return null;
        }

        public static ActiveResponse addTerminal(
                String documento,
                String codigoAssinatura,
                String modoProcessamento,
                String hostName,
                String hostMac,
                String osName,
                String versaoAplicacao,
                IActiveTerminalIntegration activeClient) {

            // The argument order differs from this method's: the fixed terminal type "PDV" is sent
            // before the processing mode.
            return activeClient.postActiveTerminal(
                    documento,
                    codigoAssinatura,
                    hostName,
                    hostMac,
                    osName,
                    "PDV",
                    modoProcessamento,
                    versaoAplicacao);
        }

    }

    public static class FileResponse {

        private static final String PATH = ".active/";
        private static final String FILE_NAME = "response.atv";

        public static void writeMessageError(String message, String tag) throws IOException {

            Properties response = new Properties();

            response.put("mensagem", message);
            // Maps the tag to a two-digit status; for example, "company_not_found" gives "05" and
            // any unknown tag gives "01". Only writeMessageSucess writes "00".
            response.put("status", String.format("%02d", switch(tag) {

                    case "invalid_mode_processing" -> 2;
                    case "invalid_configuration_mode_processing" -> 3;
                    case "error_generic" -> 4;
                    case "company_not_found" -> 5;
                    case "terminal_activation" -> 6;
                    case "no_license_available" -> 7;
                    case "host_and_mac_already_used" -> 8;
                    case "subscription_not_found" -> 9;
                    default -> 1;
                }
            ));

            StringBuilder messageResponse = new StringBuilder();

            // Lines are built by hand as key=value without escaping. They come out in the table's
            // iteration order, which need not match the order the keys were put.
            response.forEach((key, value) -> messageResponse.append(key).append("=").append(value).append("\n"));

            writeToFile(messageResponse.toString());
        }

        /**
         * FileWriter truncates any existing response.atv, so each call replaces the previous
         * response rather than appending to it.
         */
        public static void writeToFile(String content) throws IOException {

            File directory = new File(PATH);

            if (!directory.exists() && directory.mkdirs()) {

                LOGGER.info("diretorio {} criado", directory.getAbsolutePath());
            }

            File file = new File(PATH + FILE_NAME);

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {

                writer.write(content);
            }
        }

        public static void writeMessageSucess(
                String hostName,
                String hostMac,
                String merchant,
                String store,
                String terminal,
                String message,
                String terminalId) throws IOException {

            Properties response = new Properties();

            // Properties rejects null values, so a null field from the server throws
            // NullPointerException before anything is written, which ends the worker with a null
            // result.
            response.put("hostname", hostName);
            response.put("mac_address", hostMac);
            response.put("estabelecimento", merchant);
            response.put("loja", store);
            response.put("terminal", terminal);
            response.put("terminal_id", terminalId);
            response.put("mensagem", message);
            response.put("status", "00");

            StringBuilder messageResponse = new StringBuilder();

            response.forEach((key, value) -> messageResponse.append(key).append("=").append(value).append("\n"));

            writeToFile(messageResponse.toString());
        }

    }

    /**
     * Immutable holder of the three request values as read from request.atv; any of them is null
     * when its key is missing.
     */
    public static class FileIntegration {

        private final String documento;
        private final String codigoAssinatura;
        private final String modoProcessamento;

        public FileIntegration(String documento, String codigoAssinatura, String modoProcessamento) {
            this.documento = documento;
            this.codigoAssinatura = codigoAssinatura;
            this.modoProcessamento = modoProcessamento;
        }

        public String getDocumento() {
            return documento;
        }

        public String getCodigoAssinatura() {
            return codigoAssinatura;
        }

        public String getModoProcessamento() {
            return modoProcessamento;
        }
    }
}
