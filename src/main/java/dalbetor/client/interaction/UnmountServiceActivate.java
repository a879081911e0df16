/*
 * Merges the configuration received in an activation with the one currently in use and writes the
 * result to the .conf file. It also rewrites a file whose stored layout is old into the default
 * layout. unmount changes the activation's own configuration object in place and returns that same
 * object. If writing the file fails, it reports ERROR_PROCESSED_CONF to the listener and rethrows
 * the exception; a successful write only logs.
 */
package dalbetor.client.interaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lib.file.VBIFile;

import dalbetor.common.DalbeTorClientUtil;
import dalbetor.structure.DalbeTorActivate;
import dalbetor.structure.DalbeTorConfiguracaoData;

/**
 * Desmonta a resposta da ativacao: junta a configuracao recebida a atual e grava o arquivo .conf.
 */
public class UnmountServiceActivate {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnmountServiceActivate.class);

    /**
     * Configuracao gravada num layout antigo: passa ao layout padrao e regrava o arquivo.
     */
    public static void toReplaceLayout(DalbeTorConfiguracaoData ao_cfg_data, String as_arquivo) throws VBIFile.VBIFileFileNotFoundException, VBIFile.VBIFileInputOutputException {
        // The default layout is read first, so the log line shows both the old and the new layout
        // before the object is changed.
        final int ln_layout = DalbeTorClientUtil.LAYOUT_CONF.layoutDefault().layout();
        LOGGER.info("layout do arquivo {} alterado de {} para {}", as_arquivo, ao_cfg_data.getLayout(), ln_layout);
        ao_cfg_data.setLayout(ln_layout);
        // The whole object is written back to the same path, replacing the old content.
        VBIFile.ObjectToFile(as_arquivo, ao_cfg_data, false);
    }

    /**
     * Monta a configuracao a partir da recebida na ativacao: as partes que nao vieram (null) sao mantidas da
     * configuracao atual (quando ha). O layout do servidor vira o layout padrao. O resultado e gravado no arquivo.
     */
    public static DalbeTorConfiguracaoData unmount(DalbeTorConfiguracaoData ao_atual, DalbeTorActivate ao_activate, int an_layout, String as_arquivo, IUpdateConfiguration ao_update) throws VBIFile.VBIFileFileNotFoundException, VBIFile.VBIFileInputOutputException {
        // No copy is made: the fields below are set on the activation's own object, which is also
        // the return value.
        final DalbeTorConfiguracaoData lo_cfg = ao_activate.io_cfg_data;
        // With no current configuration, any part the server left null stays null in the saved
        // file.
        if (ao_atual != null) {
            // Each part works the same way: the received value wins and the current one fills the
            // gap. For example, a received terminal part of null with a current one present keeps
            // the current terminal part.
            lo_cfg.io_cfg_terminal = lo_cfg.io_cfg_terminal != null ? lo_cfg.io_cfg_terminal : ao_atual.io_cfg_terminal;
            lo_cfg.io_cfg_loja = lo_cfg.io_cfg_loja != null ? lo_cfg.io_cfg_loja : ao_atual.io_cfg_loja;
            lo_cfg.is_cfg_estabelecimento = lo_cfg.is_cfg_estabelecimento != null ? lo_cfg.is_cfg_estabelecimento : ao_atual.is_cfg_estabelecimento;
            lo_cfg.is_cfg_comunicacao = lo_cfg.is_cfg_comunicacao != null ? lo_cfg.is_cfg_comunicacao : ao_atual.is_cfg_comunicacao;
            lo_cfg.io_cfg_parametro = lo_cfg.io_cfg_parametro != null ? lo_cfg.io_cfg_parametro : ao_atual.io_cfg_parametro;
            lo_cfg.in_bits_index = lo_cfg.in_bits_index != null ? lo_cfg.in_bits_index : ao_atual.in_bits_index;
            lo_cfg.in_parametros_index = lo_cfg.in_parametros_index != null ? lo_cfg.in_parametros_index : ao_atual.in_parametros_index;
            lo_cfg.io_cfg_application_identifier = lo_cfg.io_cfg_application_identifier != null ? lo_cfg.io_cfg_application_identifier : ao_atual.io_cfg_application_identifier;
            lo_cfg.setChavesCriptograficas(lo_cfg.getChavesCriptograficas() != null ? lo_cfg.getChavesCriptograficas() : ao_atual.getChavesCriptograficas());
            lo_cfg.setAidsEspeciais(lo_cfg.getAidsEspeciais() != null ? lo_cfg.getAidsEspeciais() : ao_atual.getAidsEspeciais());
        }
        // Only the server marker layout is replaced. If an_layout equals CONFIGURACAO_SERVER's
        // layout, the default layout is stored; any other value is stored as given.
        lo_cfg.setLayout(an_layout == DalbeTorClientUtil.LAYOUT_CONF.CONFIGURACAO_SERVER.layout() ? DalbeTorClientUtil.LAYOUT_CONF.layoutDefault().layout() : an_layout);
        try {
            VBIFile.ObjectToFile(as_arquivo, lo_cfg, false);
        } catch (VBIFile.VBIFileFileNotFoundException | VBIFile.VBIFileInputOutputException ex) {
            // The listener learns of the failure before the exception leaves the method, so its
            // status is not left at an earlier stage.
            ao_update.statusUpdate(StatusUpdate.ERROR_PROCESSED_CONF);
            throw ex;
        }
        LOGGER.info("arquivo de configuracao {} gravado (layout {})", as_arquivo, lo_cfg.getLayout());
        return lo_cfg;
    }
}
