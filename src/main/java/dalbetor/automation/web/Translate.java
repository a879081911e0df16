package dalbetor.automation.web;

import java.util.Arrays;
import java.util.stream.Collectors;

import lib.type.VeSString;

/**
 * Traducao padrao entre os valores do client, em palavras iniciadas por maiuscula ("Debito",
 * "Consulta Parcelas"), e os do JSON, sem acento, minusculos e unidos por "_" ("debito",
 * "consulta_parcelas").
 */
class Translate {

    static String toJson(String as_valor) {
        return as_valor == null ? null : VeSString.AcentoTirar(as_valor).trim().toLowerCase().replaceAll("[\\s-]+", "_");
    }

    static String toVSPague(String as_valor) {
        if (as_valor == null) {
            return null;
        }
        return Arrays.stream(as_valor.trim().split("_+"))
                .filter(ls_palavra -> !ls_palavra.isEmpty())
                .map(ls_palavra -> Character.toUpperCase(ls_palavra.charAt(0)) + ls_palavra.substring(1))
                .collect(Collectors.joining(" "));
    }
}
