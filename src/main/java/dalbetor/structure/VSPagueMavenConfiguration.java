package dalbetor.structure;

import java.io.InputStream;
import java.util.Properties;

import dalbetor.common.DalbeTorVersao;

/**
 * Versao da aplicacao tirada da configuracao do build: chave "version" do recurso "/&lt;artefato&gt;.properties"
 * (gerado pelo Maven com filtragem de recursos) ou, na falta dele, a Implementation-Version do manifesto do jar.
 */
public class VSPagueMavenConfiguration {

    private final String is_artifact;
    private final String is_nick;

    public VSPagueMavenConfiguration(String as_artifact, String as_nick) {
        is_artifact = as_artifact;
        is_nick = as_nick;
    }

    public DalbeTorVersao toDalbeTorVersao() throws Exception {
        Properties lo_propriedades = new Properties();
        try (InputStream lo_in = VSPagueMavenConfiguration.class.getResourceAsStream("/" + is_artifact + ".properties")) {
            if (lo_in != null) {
                lo_propriedades.load(lo_in);
            }
        }
        String ls_versao = lo_propriedades.getProperty("version", VSPagueMavenConfiguration.class.getPackage().getImplementationVersion());
        if (ls_versao == null || ls_versao.isBlank()) {
            throw new Exception("Vers\u00e3o de " + is_artifact + " (" + is_nick + ") n\u00e3o encontrada na configura\u00e7\u00e3o do build");
        }
        return new DalbeTorVersao(is_artifact, ls_versao.trim());
    }
}
