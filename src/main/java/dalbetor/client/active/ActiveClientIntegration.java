/*
 * Calls the activation service over HTTP with JSON, against the base URL of the environment fixed
 * at construction. The subscription query builds a URL-encoded GET, and terminal registration
 * serializes its eight arguments into a JSON POST body. Both pass their unfinished request builder
 * to Executar, which adds the shared timeout and Accept header and sends it with one HttpClient.
 * Executar turns every result of sending (a parsed body, an empty body, a parse error, an
 * interruption or an I/O failure) into an ActiveResponse instead of null or an exception.
 */
package dalbetor.client.active;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Chamadas HTTP (JSON) ao servico de ativacao do ambiente escolhido:
 * GET {url}/api/v1/activation/subscription?document=&subscriptionCode= e
 * POST {url}/api/v1/activation/terminal.
 */
public class ActiveClientIntegration
        implements IActiveTerminalIntegration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveClientIntegration.class);
    private static final String SUBSCRIPTION = "/api/v1/activation/subscription";
    private static final String TERMINAL = "/api/v1/activation/terminal";
    /**
     * Per-request limit applied in Executar; it bounds the whole wait for the answer, apart from
     * the 10-second connect timeout of the client below.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final ActivationEnvironment io_environment;
    /**
     * One client for the life of this object; its connect timeout only covers opening the
     * connection.
     */
    private final HttpClient io_http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final Gson io_gson = new Gson();

    public ActiveClientIntegration(ActivationEnvironment ao_environment) {
        io_environment = ao_environment;
    }

    @Override
    public ActiveResponse getTerminalSubscription(String as_documento, String as_codigo_assinatura) {
        // Both values are URL-encoded as UTF-8, so characters such as '&', '=' or spaces in the
        // document or code cannot break the query string.
        final String ls_query = "?document=" + URLEncoder.encode(as_documento, StandardCharsets.UTF_8)
                + "&subscriptionCode=" + URLEncoder.encode(as_codigo_assinatura, StandardCharsets.UTF_8);
        return Executar(HttpRequest.newBuilder(URI.create(io_environment.url() + SUBSCRIPTION + ls_query)).GET());
    }

    @Override
    public ActiveResponse postActiveTerminal(String as_documento, String as_codigo_assinatura, String as_host_name, String as_host_mac,
            String as_os_name, String as_tipo_terminal, String as_modo_processamento, String as_versao_aplicacao) {
        // LinkedHashMap keeps insertion order, so Gson writes the JSON keys in the order they are
        // put below.
        final Map<String, String> lo_body = new LinkedHashMap<>();
        lo_body.put("document", as_documento);
        lo_body.put("subscriptionCode", as_codigo_assinatura);
        lo_body.put("hostName", as_host_name);
        lo_body.put("hostMac", as_host_mac);
        lo_body.put("osName", as_os_name);
        lo_body.put("terminalType", as_tipo_terminal);
        lo_body.put("processingMode", as_modo_processamento);
        lo_body.put("applicationVersion", as_versao_aplicacao);
        return Executar(HttpRequest.newBuilder(URI.create(io_environment.url() + TERMINAL))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(io_gson.toJson(lo_body), StandardCharsets.UTF_8)));
    }

    /** A resposta do servico vale tambem com status de erro, quando traz JSON. */
    private ActiveResponse Executar(HttpRequest.Builder ao_request) {
        try {
            // Timeout and Accept header are added here so both request kinds get them; the body is
            // decoded as UTF-8.
            final HttpResponse<String> lo_response = io_http.send(ao_request.timeout(TIMEOUT).header("Accept", "application/json").build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            LOGGER.info("servico de ativacao {} respondeu {}", lo_response.uri().getPath(), lo_response.statusCode());
            // A non-blank body is parsed whatever the HTTP status, so an error status that carries
            // a JSON message reaches the caller as the service wrote it; a null or blank body
            // gives null and falls through to the generic error.
            final ActiveResponse lo_active = lo_response.body() == null || lo_response.body().isBlank() ? null : io_gson.fromJson(lo_response.body(), ActiveResponse.class);
            if (lo_active != null) {
                return lo_active;
            }
            // Example: a 503 with an empty body becomes message "Falha no serviço de ativação
            // (HTTP 503)" with tag error_generic.
            return ActiveResponse.erro("Falha no serviço de ativação (HTTP " + lo_response.statusCode() + ")", "error_generic");
        } catch (JsonParseException ex) {
            LOGGER.error("resposta invalida do servico de ativacao", ex);
            return ActiveResponse.erro("Resposta inválida do serviço de ativação", "error_generic");
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that send cleared when it threw, so code further up the
            // stack can still see the interruption.
            Thread.currentThread().interrupt();
            return ActiveResponse.erro("Ativação interrompida", "error_generic");
        } catch (Exception ex) {
            // Any other failure, such as a connection refused or a timeout, gets the same tag with
            // an "unavailable" message.
            LOGGER.error("falha na comunicacao com o servico de ativacao", ex);
            return ActiveResponse.erro("Serviço de ativação indisponível", "error_generic");
        }
    }
}
