/*
 * Holds the settings for talking to the commercial automation, read from XML and written back as
 * XML. The constructor finds the first DalbeTorAutomationConfiguracao element in the parsed text
 * and passes it to XmlEstrutura.Preencher to fill the nested object. XmlGet passes that same
 * object to XmlEstrutura.Escrever, inside the XMLRoot and class-name elements.
 */
package dalbetor.structure;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import lib.type.VeSInteger;
import lib.xml.VBIXmlException;

/**
 * Configuracao da comunicacao com a automacao comercial, lida do XML
 * &lt;XMLRoot&gt;&lt;DalbeTorParametroComunicacao&gt;&lt;DalbeTorAutomationConfiguracao&gt;...campos...&lt;/...&gt;.
 */
public class DalbeTorParametroComunicacao {

    /**
     * Created with the instance and final, so it is never null; when the XML has no such element,
     * its fields keep their defaults (null, or false for the primitive booleans).
     */
    public final AutomationConfiguracao DalbeTorAutomationConfiguracao = new AutomationConfiguracao();

    public DalbeTorParametroComunicacao(String as_xml) throws VBIXmlException {
        NodeList lo_nodes = XmlEstrutura.Ler(as_xml).getElementsByTagName("DalbeTorAutomationConfiguracao");
        // Only the first matching element is read; any later ones are ignored.
        if (lo_nodes.getLength() > 0) {
            XmlEstrutura.Preencher(DalbeTorAutomationConfiguracao, (Element) lo_nodes.item(0));
        }
    }

    public String XmlGet() {
        // The outer element name comes from the runtime class name, which for this class is
        // DalbeTorParametroComunicacao.
        StringBuilder lo_xml = new StringBuilder("<XMLRoot><").append(getClass().getSimpleName()).append('>');
        XmlEstrutura.Escrever(lo_xml, "DalbeTorAutomationConfiguracao", DalbeTorAutomationConfiguracao);
        return lo_xml.append("</").append(getClass().getSimpleName()).append("></XMLRoot>").toString();
    }

    /** in_interface: 1 standalone, 2 foreground, 3 background, 4 arquivo, 5 oculto, 6 driver. */
    public static class AutomationConfiguracao {

        public VeSInteger in_interface;
        public Boolean ib_always_on_top;
        public String is_comprovante_separador;
        public Boolean ib_comprovante_nulo;
        public String is_host;
        public VeSInteger in_port;
        public boolean ib_trace;
        public Boolean ib_websocket;
        public Boolean ib_secure_socket_layer;
        public String is_path_request;
        public String is_path_response;
        public String is_impressao_via;
        public boolean ib_tags_validar;
        public boolean ib_tag_proprietaria;
        public boolean ib_solicitar_confirmacao_desfazimento;
    }
}
