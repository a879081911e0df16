/*
 * Holds one operator message. The event kind, message type and option list are fixed by the
 * constructor. Text, title, default option and an attached throwable are filled in afterwards
 * through the setters. The only constructor builds a MENSAGEM event, so getEvento returns null for
 * every instance it makes.
 */
package dalbetor.structure;

/**
 * Mensagem ao operador: uma janela de mensagem com opcoes (MENSAGEM) ou um processo executado com progresso (PROCESSO).
 */
public class VBIMensagem {

    public enum EVENTO { MENSAGEM, PROCESSO }

    private final EVENTO io_tipo_evento;
    private final int in_tipo_mensagem;
    private final Object[] io_opcoes;
    private final Runnable io_evento;
    private String is_mensagem;
    private String is_titulo;
    private Object io_opcao_padrao;
    private Throwable io_throwable;
    private Integer in_timer_botao_ok;

    /**
     * The message type is stored as given, with no range check. ao_opcoes is kept by reference, so
     * later changes to the caller's array show through getOpcoes.
     */
    public VBIMensagem(int an_tipo_mensagem, Object[] ao_opcoes) {
        io_tipo_evento = EVENTO.MENSAGEM;
        in_tipo_mensagem = an_tipo_mensagem;
        io_opcoes = ao_opcoes;
        io_evento = null;
    }

    public EVENTO getTipoEvento() {
        return io_tipo_evento;
    }

    public int getTipoMensagem() {
        return in_tipo_mensagem;
    }

    public Object[] getOpcoes() {
        return io_opcoes;
    }

    public Runnable getEvento() {
        return io_evento;
    }

    public String getMensagem() {
        return is_mensagem;
    }

    public void setMensagem(String as_mensagem) {
        is_mensagem = as_mensagem;
    }

    public String getTitulo() {
        return is_titulo;
    }

    public void setTitulo(String as_titulo) {
        is_titulo = as_titulo;
    }

    public Object getOpcaoPadrao() {
        return io_opcao_padrao;
    }

    public void setOpcaoPadrao(Object ao_opcao_padrao) {
        io_opcao_padrao = ao_opcao_padrao;
    }

    public Throwable getThrowable() {
        return io_throwable;
    }

    public void setThrowable(Throwable ao_throwable) {
        io_throwable = ao_throwable;
    }

    /** Segundos ate o botao Ok fechar a janela sozinho; null = sem temporizador. */
    public Integer getTimerBotaoOk() {
        return in_timer_botao_ok;
    }
}
