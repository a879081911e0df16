// Stand-in for the TEF server, which can't be had, written for this project: it serves the client's
// two links (socket for driver mode, HTTP for the others) the way the client's code speaks them.
package stub.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Deque;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lib.comm.VeSCommAbstract;
import lib.comm.structure.VeSCommServiceExecuted;
import lib.comm.structure.VeSCommServiceExecuting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.active.DeviceIdentityManager;

/**
 * Usage: TefServerStub [-h host] [-p socketPort] [-http httpPort] [-c settingsFile] [-hash deviceHash]
 * [-update updateFile] [-logs logDir] [-user name -pwd password]
 * (defaults 127.0.0.1, 60606, 8080, stubs/server.properties, the device hash of this machine, no update, ".", no user).
 * The update is sent in chunks with the MD5 of updateFile.md5 (hex) when present, else its own; received logs are
 * stored in logDir; the user and password are the ones employee authentication accepts (and a password change replaces).
 * A port 0 leaves that link off.
 */
public class TefServerStub {

    private static final Logger LOGGER = LoggerFactory.getLogger(TefServerStub.class);
    private static final int SESSOES_MAXIMO = 32;

    private final TefServerServicos io_servicos;
    private final String is_device_hash;
    private final Deque<SecretKeySpec> io_sessoes = new ConcurrentLinkedDeque<>();
    private final ExecutorService io_executor = Executors.newCachedThreadPool(r -> {
        Thread lo_thread = new Thread(r, "tef-stub");
        lo_thread.setDaemon(true);
        return lo_thread;
    });

    public TefServerStub(TefServerServicos ao_servicos, String as_device_hash) {
        io_servicos = ao_servicos;
        is_device_hash = as_device_hash;
    }

    public static void main(String[] as_args) throws Exception {
        String ls_host = "127.0.0.1", ls_settings = "stubs/server.properties", ls_hash = null;
        int ln_socket = 60606, ln_http = 8080;
        Properties lo_argumentos = new Properties();
        for (int ln_arg = 0; ln_arg + 1 < as_args.length; ln_arg += 2) {
            switch (as_args[ln_arg]) {
                case "-h" -> ls_host = as_args[ln_arg + 1];
                case "-p" -> ln_socket = Integer.parseInt(as_args[ln_arg + 1]);
                case "-http" -> ln_http = Integer.parseInt(as_args[ln_arg + 1]);
                case "-c" -> ls_settings = as_args[ln_arg + 1];
                case "-hash" -> ls_hash = as_args[ln_arg + 1];
                case "-update" -> lo_argumentos.setProperty("atualizacao.arquivo", as_args[ln_arg + 1]);
                case "-logs" -> lo_argumentos.setProperty("log.diretorio", as_args[ln_arg + 1]);
                case "-user" -> lo_argumentos.setProperty("usuario.nome", as_args[ln_arg + 1]);
                case "-pwd" -> lo_argumentos.setProperty("usuario.senha", as_args[ln_arg + 1]);
                default -> throw new IllegalArgumentException("Argumento desconhecido: " + as_args[ln_arg]);
            }
        }
        Properties lo_settings = new Properties();
        try (Reader lo_reader = new InputStreamReader(new FileInputStream(ls_settings), StandardCharsets.UTF_8)) {
            lo_settings.load(lo_reader);
        }
        lo_settings.putAll(lo_argumentos);
        TefServerStub lo_server = new TefServerStub(new TefServerServicos(lo_settings), ls_hash != null ? ls_hash : DeviceIdentityManager.getDeviceHashSync());
        InetAddress lo_address = InetAddress.getByName(ls_host);
        if (ln_socket > 0) {
            lo_server.SocketIniciar(new InetSocketAddress(lo_address, ln_socket));
        }
        if (ln_http > 0) {
            lo_server.HttpIniciar(new InetSocketAddress(lo_address, ln_http));
        }
    }

    /** One request per connection: the request bytes, answered with an 8-character length and the reply bytes. */
    public ServerSocket SocketIniciar(InetSocketAddress ao_address) throws IOException {
        ServerSocket lo_listen = new ServerSocket();
        lo_listen.bind(ao_address);
        LOGGER.info("socket em {}", ao_address);
        Thread lo_accept = new Thread(() -> {
            while (!lo_listen.isClosed()) {
                try {
                    Socket lo_socket = lo_listen.accept();
                    io_executor.execute(() -> SocketAtender(lo_socket));
                } catch (IOException ex) {
                    LOGGER.debug("accept encerrado: {}", ex.getMessage());
                }
            }
        }, "tef-stub-socket");
        lo_accept.start();
        return lo_listen;
    }

    private void SocketAtender(Socket ao_socket) {
        try (Socket lo_socket = ao_socket) {
            InputStream lo_input = new BufferedInputStream(lo_socket.getInputStream());
            byte[] lh_reply = Executar(VeSCommAbstract.unmountCommandExecuting(lo_input));
            OutputStream lo_output = lo_socket.getOutputStream();
            lo_output.write(String.format("%8d", lh_reply.length).getBytes(StandardCharsets.US_ASCII));
            lo_output.write(lh_reply);
            lo_output.flush();
            // read to the end: a send-only client closes its side at once, the others after the reply
            lo_socket.setSoTimeout(10000);
            while (lo_input.read() >= 0) {
                // nothing more is expected
            }
        } catch (SocketTimeoutException ex) {
            LOGGER.debug("cliente nao encerrou a conexao");
        } catch (Exception ex) {
            LOGGER.warn("falha no atendimento via socket: {}", ex.toString());
        }
    }

    /** Runs the service of the request and mounts its VeSCommServiceExecuted. */
    private byte[] Executar(VeSCommServiceExecuting ao_executing) throws IOException {
        VeSCommServiceExecuted lo_executed;
        try {
            lo_executed = new VeSCommServiceExecuted(io_servicos.Executar(ao_executing), null);
        } catch (Exception ex) {
            LOGGER.warn("servico {} terminou com erro: {}", ao_executing.io_service, ex.toString());
            lo_executed = new VeSCommServiceExecuted(null, ex);
        }
        return VeSCommAbstract.mountCommandExecuted(lo_executed);
    }

    public HttpServer HttpIniciar(InetSocketAddress ao_address) throws IOException {
        HttpServer lo_server = HttpServer.create(ao_address, 0);
        lo_server.setExecutor(io_executor);
        lo_server.createContext("/security/boot", this::Boot);
        lo_server.createContext("/api/v1/integrations/process", this::Process);
        lo_server.start();
        LOGGER.info("http em http://{}:{}", ao_address.getHostString(), ao_address.getPort());
        return lo_server;
    }

    /** X25519 key exchange; the request is signed with the device hash over publicKey + timestamp + nonce. */
    private void Boot(HttpExchange ao_exchange) throws IOException {
        try (HttpExchange lo_exchange = ao_exchange) {
            byte[] lh_body = lo_exchange.getRequestBody().readAllBytes();
            String ls_public_key = JsonParser.parseString(new String(lh_body, StandardCharsets.UTF_8)).getAsJsonObject().get("publicKey").getAsString();
            String ls_dados = ls_public_key + lo_exchange.getRequestHeaders().getFirst("X-Timestamp") + lo_exchange.getRequestHeaders().getFirst("X-Nonce");
            if (!AssinaturaConfere(new SecretKeySpec(is_device_hash.getBytes(StandardCharsets.UTF_8), "HmacSHA256"), ls_dados.getBytes(StandardCharsets.UTF_8),
                    lo_exchange.getRequestHeaders().getFirst("X-Signature"))) {
                LOGGER.warn("boot recusado: assinatura do dispositivo nao confere");
                lo_exchange.sendResponseHeaders(401, -1);
                return;
            }
            KeyPair lo_par = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            KeyAgreement lo_acordo = KeyAgreement.getInstance("X25519");
            lo_acordo.init(lo_par.getPrivate());
            lo_acordo.doPhase(KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(ls_public_key))), true);
            io_sessoes.addFirst(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(lo_acordo.generateSecret()), "HmacSHA256"));
            while (io_sessoes.size() > SESSOES_MAXIMO) {
                io_sessoes.removeLast();
            }
            JsonObject lo_resposta = new JsonObject();
            lo_resposta.addProperty("sessionKey", Base64.getEncoder().encodeToString(lo_par.getPublic().getEncoded()));
            lo_resposta.addProperty("serverTime", Instant.now().getEpochSecond());
            Responder(lo_exchange, 200, lo_resposta.toString().getBytes(StandardCharsets.UTF_8));
            LOGGER.info("sessao iniciada ({} ativas)", io_sessoes.size());
        } catch (Exception ex) {
            LOGGER.warn("falha no boot: {}", ex.toString());
        }
    }

    /** Signed with a session key over the raw body + timestamp + nonce; answered with JSON lines, KEEPALIVE until the result. */
    private void Process(HttpExchange ao_exchange) throws IOException {
        try (HttpExchange lo_exchange = ao_exchange) {
            byte[] lh_body = lo_exchange.getRequestBody().readAllBytes();
            byte[] lh_sufixo = (lo_exchange.getRequestHeaders().getFirst("X-Timestamp") + lo_exchange.getRequestHeaders().getFirst("X-Nonce")).getBytes(StandardCharsets.UTF_8);
            byte[] lh_dados = new byte[lh_body.length + lh_sufixo.length];
            System.arraycopy(lh_body, 0, lh_dados, 0, lh_body.length);
            System.arraycopy(lh_sufixo, 0, lh_dados, lh_body.length, lh_sufixo.length);
            String ls_assinatura = lo_exchange.getRequestHeaders().getFirst("X-Signature");
            boolean lb_autorizado = false;
            for (SecretKeySpec lo_sessao : io_sessoes) {
                if (lb_autorizado = AssinaturaConfere(lo_sessao, lh_dados, ls_assinatura)) {
                    break;
                }
            }
            if (!lb_autorizado) {
                LOGGER.warn("requisicao recusada: assinatura de sessao nao confere");
                lo_exchange.sendResponseHeaders(401, -1);
                return;
            }
            String ls_payload = JsonParser.parseString(new String(lh_body, StandardCharsets.UTF_8)).getAsJsonObject().get("payload").getAsString();
            VeSCommServiceExecuting lo_executing = VeSCommAbstract.unmountCommandExecuting(new ByteArrayInputStream(Base64.getDecoder().decode(ls_payload)));
            Future<byte[]> lo_execucao = io_executor.submit(() -> Executar(lo_executing));
            lo_exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
            lo_exchange.sendResponseHeaders(200, 0);
            OutputStream lo_output = lo_exchange.getResponseBody();
            byte[] lh_reply;
            while (true) {
                try {
                    lh_reply = lo_execucao.get(1, TimeUnit.SECONDS);
                    break;
                } catch (TimeoutException ex) {
                    Linha(lo_output, "KEEPALIVE", null);
                }
            }
            Linha(lo_output, VeSCommAbstract.unmountCommandExecuted(lh_reply).io_exception == null ? "SUCCESS" : "ERROR", Base64.getEncoder().encodeToString(lh_reply));
        } catch (Exception ex) {
            LOGGER.warn("falha no processamento http: {}", ex.toString());
        }
    }

    private static void Linha(OutputStream ao_output, String as_status, String as_payload) throws IOException {
        JsonObject lo_linha = new JsonObject();
        lo_linha.addProperty("status", as_status);
        if (as_payload != null) {
            lo_linha.addProperty("payload", as_payload);
        }
        ao_output.write((lo_linha + "\n").getBytes(StandardCharsets.UTF_8));
        ao_output.flush();
    }

    private static void Responder(HttpExchange ao_exchange, int an_status, byte[] ah_body) throws IOException {
        ao_exchange.getResponseHeaders().set("Content-Type", "application/json");
        ao_exchange.sendResponseHeaders(an_status, ah_body.length);
        ao_exchange.getResponseBody().write(ah_body);
    }

    private static boolean AssinaturaConfere(SecretKeySpec ao_chave, byte[] ah_dados, String as_assinatura) throws Exception {
        if (as_assinatura == null) {
            return false;
        }
        Mac lo_mac = Mac.getInstance("HmacSHA256");
        lo_mac.init(ao_chave);
        return MessageDigest.isEqual(lo_mac.doFinal(ah_dados), Base64.getDecoder().decode(as_assinatura));
    }
}
