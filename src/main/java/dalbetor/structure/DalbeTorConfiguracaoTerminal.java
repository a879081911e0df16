package dalbetor.structure;

import java.io.Serializable;

import lib.type.VeSInteger;

/**
 * Configuracao do terminal (parte do arquivo .conf).
 */
public class DalbeTorConfiguracaoTerminal
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public String is_estabelecimento;
    public String is_loja;
    public String is_terminal;
    public String is_parametros_versao;
    /** Segundos de espera da resposta do servidor. */
    public VeSInteger in_timeout;
    public boolean ib_toolbar_habilitar;
    public Boolean ib_pinpad_impressora;
    /** XML da ligacao (VeSComm) com o pinpad do terminal; null = sem pinpad. */
    public String is_cfg_pinpad;
    /** Segundos ate a janela de erro fechar sozinha; null = sem temporizador. */
    public Integer timerException;
    /** XML de comunicacao com a automacao proprio do terminal. */
    public String is_cfg_comunicacao;

    public String XmlComunicacaoGet() {
        return is_cfg_comunicacao;
    }
}
