/*
 * Checks that a DalbeTorTransacao survives serialization to the DalbeTorTransacaoKeyword text and
 * parsing back. The fields covered are strings, decimals, dates, arrays, the nested card record,
 * byte arrays and an exception's message. It also checks that malformed text is rejected when the
 * object is built.
 */
package dalbetor.structure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;

class DalbeTorTransacaoKeywordTest {

    @Test
    void transacaoVaiAoTextoEVolta() {
        DalbeTorTransacao lo_transacao = new DalbeTorTransacao("Cartao Vender", new VeSInteger(1234L));
        lo_transacao.is_estabelecimento = "0001";
        lo_transacao.in_valor = new VeSDecimal("10.50");
        lo_transacao.id_server_enviado_data_hora = new VBIDatetime("20240131235959");
        // The value holds quotes, CRLF and a trailing backslash, which the text must escape and
        // restore exactly.
        lo_transacao.is_comprovante_primeira_via = "LOJA \"CENTRO\"\r\nVALOR 10,50\\";
        lo_transacao.is_transacao_pendente_transacao_resposta = new String[] { "000", "051" };
        lo_transacao.setPaymentId("PG-1");
        DalbeTorTransacao.TransacaoCartao lo_cartao = new DalbeTorTransacao.TransacaoCartao();
        lo_cartao.is_aid = "A0000000041010";
        // A byte array must come back with the same bytes.
        lo_cartao.ih_cartao_trilha2 = new byte[] { 1, 2, 3 };
        lo_transacao.TransacaoCartaoSet(lo_cartao);
        // Only the message is checked after reading, not the exception's type.
        lo_transacao.io_problem = new IllegalStateException("sem resposta");

        String ls_texto = new DalbeTorTransacaoKeyword(lo_transacao).toString();
        DalbeTorTransacao lo_lida = new DalbeTorTransacaoKeyword(ls_texto).toTransaction();

        assertEquals("Cartao Vender", lo_lida.is_tipo);
        assertEquals(new VeSInteger(1234L), lo_lida.in_sequencial_client);
        assertEquals("0001", lo_lida.is_estabelecimento);
        assertEquals(new VeSDecimal("10.50"), lo_lida.in_valor);
        assertEquals("20240131235959", lo_lida.id_server_enviado_data_hora.toString());
        assertEquals(lo_transacao.is_comprovante_primeira_via, lo_lida.is_comprovante_primeira_via);
        assertArrayEquals(new String[] { "000", "051" }, lo_lida.is_transacao_pendente_transacao_resposta);
        assertEquals("PG-1", lo_lida.getPaymentId());
        assertEquals("A0000000041010", lo_lida.TransacaoCartaoGet().is_aid);
        assertArrayEquals(new byte[] { 1, 2, 3 }, lo_lida.TransacaoCartaoGet().ih_cartao_trilha2);
        assertEquals("sem resposta", lo_lida.io_problem.getMessage());
        // A field never set must read back as null.
        assertNull(lo_lida.in_nsu);
    }

    @Test
    void textoMalFormadoRecusado() {
        // The quoted value is never closed, so the constructor itself throws.
        assertThrows(IllegalArgumentException.class, () -> new DalbeTorTransacaoKeyword("is_tipo=\"Cartao Vender\r\n"));
    }
}
