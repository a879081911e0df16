/*
 * Stand-in for the activation (licence) service, written for this project. It ALWAYS refuses:
 * every subscription look-up and terminal registration answers with a refusal (message and
 * tagMessage, the JSON read by dalbetor.client.active.ActiveResponse). It makes no key or token.
 */
package stub.activation;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ActivationServiceStub {

    /** Port of ActivationEnvironment.LOCALHOST (http://127.0.0.1:8080). */
    public static final int PORTA_PADRAO = 8080;

    public static HttpServer Start(int an_porta) throws IOException {
        final HttpServer lo_server = HttpServer.create(new InetSocketAddress("127.0.0.1", an_porta), 0);
        lo_server.createContext("/", ActivationServiceStub::Recusar);
        lo_server.start();
        return lo_server;
    }

    private static void Recusar(HttpExchange ao_exchange) throws IOException {
        ao_exchange.getRequestBody().readAllBytes();
        final JsonObject lo_json = new JsonObject();
        if (ao_exchange.getRequestURI().getPath().endsWith("/terminal")) {
            lo_json.addProperty("message", "Nenhuma licença disponível para esta assinatura");
            lo_json.addProperty("tagMessage", "no_license_available");
        } else {
            lo_json.addProperty("message", "Assinatura não encontrada");
            lo_json.addProperty("tagMessage", "subscription_not_found");
        }
        final byte[] lh_body = lo_json.toString().getBytes(StandardCharsets.UTF_8);
        ao_exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ao_exchange.sendResponseHeaders(403, lh_body.length);
        try (OutputStream lo_out = ao_exchange.getResponseBody()) {
            lo_out.write(lh_body);
        }
        System.out.println(ao_exchange.getRequestMethod() + " " + ao_exchange.getRequestURI() + " -> recusado");
    }

    public static void main(String[] as_args) throws IOException {
        final int ln_porta = as_args.length > 0 ? Integer.parseInt(as_args[0]) : PORTA_PADRAO;
        Start(ln_porta);
        System.out.println("servico de ativacao (stand-in, sempre recusa) em 127.0.0.1:" + ln_porta);
    }
}
