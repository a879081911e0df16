package dalbetor.structure;

import lib.xml.VBIXmlException;

/**
 * Configuracao da impressora de comprovantes, lida de XML (texto vazio = sem configuracao).
 */
public class VSPagueConfiguracaoImpressora {

    public String is_impressora_nome;

    public VSPagueConfiguracaoImpressora(String as_xml) throws VBIXmlException {
        XmlEstrutura.Preencher(this, XmlEstrutura.Ler(as_xml));
    }
}
