/*
 * Establishment settings parsed from an XML text: the constructor reads it with XmlEstrutura and
 * fills these public fields, and a parse failure reaches the caller as VBIXmlException.
 */
package dalbetor.structure;

import lib.xml.VBIXmlException;

/**
 * Configuracao do estabelecimento, lida do XML da configuracao (is_cfg_estabelecimento).
 */
public class DalbeTorConfiguracaoEstabelecimento {

    public Boolean ib_pinpad_aplicacao_exibir;
    public String is_pinpad_aplicacao_exibir;
    public Boolean ib_trayicon_exibir;

    public DalbeTorConfiguracaoEstabelecimento(String as_xml) throws VBIXmlException {
        XmlEstrutura.Preencher(this, XmlEstrutura.Ler(as_xml));
    }
}
