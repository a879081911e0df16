package dalbetor.common;

import lib.VBIApplication;
import lib.version.VBIVersion;

/**
 * Aplicacao com a versao completa do artefato (ex.: "2.4.1-SNAPSHOT"), alem da versao numerica.
 */
public class DalbeTorVersao
        extends VBIApplication {

    private final String is_version;

    public DalbeTorVersao(String as_name, String as_version) {
        super(as_name, new VBIVersion(as_version));
        is_version = as_version;
    }

    public String getVersion() {
        return is_version;
    }
}
