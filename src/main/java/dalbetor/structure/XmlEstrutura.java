package dalbetor.structure;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import lib.type.VeSInteger;
import lib.xml.VBIXmlException;

/**
 * Estruturas de configuracao em XML: um elemento por campo publico, com o nome do campo, dentro de um elemento com o nome da estrutura.
 */
final class XmlEstrutura {

    /** Le o texto XML (com ou sem declaracao e raiz unica); texto vazio da uma raiz vazia. */
    static Element Ler(String as_xml) throws VBIXmlException {
        String ls_xml = as_xml == null ? "" : as_xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(("<r>" + ls_xml + "</r>").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception ex) {
            throw new VBIXmlException("XML inv\u00e1lido: " + ex.getMessage());
        }
    }

    /** Preenche os campos publicos do alvo com o primeiro elemento de mesmo nome dentro do escopo. */
    static void Preencher(Object ao_alvo, Element ao_escopo) throws VBIXmlException {
        for (Field lo_field : ao_alvo.getClass().getFields()) {
            NodeList lo_nodes = ao_escopo.getElementsByTagName(lo_field.getName());
            if (Modifier.isStatic(lo_field.getModifiers()) || lo_nodes.getLength() == 0) {
                continue;
            }
            String ls_valor = lo_nodes.item(0).getTextContent();
            Class<?> lc_tipo = lo_field.getType();
            try {
                if (lc_tipo == String.class) {
                    lo_field.set(ao_alvo, ls_valor);
                } else if (lc_tipo == Boolean.class || lc_tipo == boolean.class) {
                    lo_field.set(ao_alvo, Boolean.valueOf(ls_valor.trim()));
                } else if (lc_tipo == VeSInteger.class) {
                    lo_field.set(ao_alvo, new VeSInteger(ls_valor.trim()));
                } else if (lc_tipo == Integer.class || lc_tipo == int.class) {
                    lo_field.set(ao_alvo, Integer.valueOf(ls_valor.trim()));
                } else if (lc_tipo == Long.class || lc_tipo == long.class) {
                    lo_field.set(ao_alvo, Long.valueOf(ls_valor.trim()));
                }
            } catch (IllegalAccessException | RuntimeException ex) {
                throw new VBIXmlException("Valor inv\u00e1lido para " + lo_field.getName() + ": " + ls_valor);
            }
        }
    }

    /** Escreve os campos publicos nao nulos do objeto dentro do elemento as_nome. */
    static StringBuilder Escrever(StringBuilder ao_xml, String as_nome, Object ao_origem) {
        ao_xml.append('<').append(as_nome).append('>');
        for (Field lo_field : ao_origem.getClass().getFields()) {
            try {
                Object lo_valor = Modifier.isStatic(lo_field.getModifiers()) ? null : lo_field.get(ao_origem);
                if (lo_valor != null) {
                    ao_xml.append('<').append(lo_field.getName()).append('>')
                            .append(lo_valor.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                            .append("</").append(lo_field.getName()).append('>');
                }
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return ao_xml.append("</").append(as_nome).append('>');
    }
}
