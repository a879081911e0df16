package dalbetor.structure;

import java.io.Serializable;

import lib.type.VBIDatetime;

/**
 * Troca de arquivos em partes com o servidor (atualizacao de versao e envio de log).
 */
public class DalbeTorUpdate
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public ResourceToUpdate[] io_resources;

    /** Uma parte de um arquivo: posicao ja transferida, tamanho total, dados e MD5 na ultima parte. */
    public class ResourceToUpdate
            implements Serializable {

        private static final long serialVersionUID = 1L;

        public String is_resource_path;
        public String is_resource_version;
        public VBIDatetime id_resource_modified;
        public long in_resource_total_size;
        public long in_resource_position;
        public byte[] ih_resource_data;
        public int in_resource_tipo;
        public boolean ib_only_verify;
        public byte[] ih_resource_md5;
        public String[] is_terminal_endereco;

        public ResourceToUpdate(String as_path, String as_version, VBIDatetime ad_modified, long an_total_size, long an_position,
                byte[] ah_data, int an_tipo, boolean ab_only_verify, byte[] ah_md5, String[] as_terminal_endereco) {
            is_resource_path = as_path;
            is_resource_version = as_version;
            id_resource_modified = ad_modified;
            in_resource_total_size = an_total_size;
            in_resource_position = an_position;
            ih_resource_data = ah_data;
            in_resource_tipo = an_tipo;
            ib_only_verify = ab_only_verify;
            ih_resource_md5 = ah_md5;
            is_terminal_endereco = as_terminal_endereco;
        }
    }
}
