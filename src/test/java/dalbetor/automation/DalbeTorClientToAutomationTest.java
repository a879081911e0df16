/*
 * Round-trip tests for the automation message. Keyword text and JSON are each parsed into
 * DalbeTorClientToAutomation fields and written back, and the rewritten form must parse to the
 * same fields. Malformed text or JSON must raise an exception.
 */
package dalbetor.automation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import lib.type.VeSDecimal;
import lib.type.VeSInteger;

import dalbetor.automation.web.JsonParser;

class DalbeTorClientToAutomationTest {

    @Test
    void mensagemKeywordVaiAosCamposEVolta() {
        // Each line is keyword="value" ended by CRLF. The mensagem line holds two quoted values
        // separated by ';', and a doubled quote inside a value stands for one quote, so the second
        // element decodes to linha "2".
        String ls_texto = "servico=\"iniciar\"\r\nsequencial=\"7\"\r\ntransacao=\"Cartao Vender\"\r\n"
                + "transacao_valor=\"10.00\"\r\nmensagem=\"linha 1\";\"linha \"\"2\"\"\"\r\n";

        DalbeTorClientToAutomation lo_pedido = new DalbeTorClientToAutomation(ls_texto);
        // Parsing the text written from the first message checks that toString produces text the
        // constructor reads back to the same fields.
        DalbeTorClientToAutomation lo_volta = new DalbeTorClientToAutomation(lo_pedido.toString());

        for (DalbeTorClientToAutomation lo_msg : new DalbeTorClientToAutomation[] { lo_pedido, lo_volta }) {
            assertEquals("iniciar", lo_msg.servico);
            assertEquals(new VeSInteger(7L), lo_msg.sequencial);
            assertArrayEquals(new String[] { "Cartao Vender" }, lo_msg.transacao);
            assertEquals(new VeSDecimal("10.00"), lo_msg.transacao_valor);
            assertArrayEquals(new String[] { "linha 1", "linha \"2\"" }, lo_msg.mensagem);
            assertNull(lo_msg.retorno);
        }
        // Both writings must be equal, so the text form is stable after one round trip.
        assertEquals(lo_pedido.toString(), lo_volta.toString());
    }

    @Test
    void mensagemJsonTraduzidaAosCamposEVolta() {
        JsonParser lo_parser = new JsonParser();
        // The JSON names map onto the keyword fields. operacao "cartao_vender" becomes transacao
        // "Cartao Vender", and pagamento "avista" becomes "A vista", as the asserts below show.
        DalbeTorClientToAutomation lo_pedido = lo_parser.fromJson(
                "{\"operacao\":\"cartao_vender\",\"transacao\":{\"valor\":\"10.00\",\"pagamento\":\"avista\"}}");

        assertArrayEquals(new String[] { "Cartao Vender" }, lo_pedido.transacao);
        assertEquals(new VeSDecimal("10.00"), lo_pedido.transacao_valor);
        assertEquals("A vista", lo_pedido.transacao_pagamento);

        // Writing back must restore the JSON spellings: "Cartao Vender" returns to "cartao_vender"
        // and "A vista" returns to "avista".
        JsonObject lo_json = com.google.gson.JsonParser.parseString(lo_parser.toJson(lo_pedido)).getAsJsonObject();
        assertEquals("cartao_vender", lo_json.get("operacao").getAsString());
        assertEquals("10.00", lo_json.getAsJsonObject("transacao").get("valor").getAsString());
        assertEquals("avista", lo_json.getAsJsonObject("transacao").get("pagamento").getAsString());

        // instalment values and number lists come back from the JSON written for them
        lo_pedido.transacao_parcela_valor = new VeSDecimal[] { new VeSDecimal("5.00"), new VeSDecimal("5.50") };
        lo_pedido.transacao_concessionaria = new VeSInteger[] { new VeSInteger(7L) };
        DalbeTorClientToAutomation lo_volta = lo_parser.fromJson(lo_parser.toJson(lo_pedido));
        assertArrayEquals(lo_pedido.transacao_parcela_valor, lo_volta.transacao_parcela_valor);
        assertArrayEquals(lo_pedido.transacao_concessionaria, lo_volta.transacao_concessionaria);
    }

    @Test
    void mensagemMalFormadaRecusada() {
        // A value without quotes is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new DalbeTorClientToAutomation("servico=iniciar\r\n"));
        // A JSON object cut off after a comma must fail with Gson's syntax exception.
        assertThrows(JsonSyntaxException.class, () -> new JsonParser().fromJson("{\"operacao\":\"cartao_vender\","));
    }
}
