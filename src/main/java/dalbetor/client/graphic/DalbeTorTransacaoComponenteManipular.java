package dalbetor.client.graphic;

import java.awt.Component;

import dalbetor.client.graphic.transacao.DalbeTorWindowProcessar;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.exception.DalbeTorProcessamentoException;

/**
 * Componente de coleta da janela de processamento. A janela chama, em ordem: ComponenteIniciar,
 * PreConsistenciaFazer, isCollect, a coleta (operador na tela, ou ColetaFazer sem tela), DadoConsistir e DadoGravar.
 */
public interface DalbeTorTransacaoComponenteManipular {

    /** Componentes com que o operador interage (o primeiro recebe a fonte e o foco). */
    Component[] ComponenteUsuarioInteracaoGet();

    /** Liga o componente ao gerenciador e a janela, e limpa a coleta anterior. */
    void ComponenteIniciar(DalbeTorClientTransactionManager ao_transaction_manager, DalbeTorWindowProcessar ao_window);

    void PreConsistenciaFazer() throws DalbeTorProcessamentoException;

    boolean isCollect();

    /** Coleta sem tela: valor fixo da transacao, ou pergunta a aplicacao comercial. */
    void ColetaFazer() throws Exception;

    /** A coleta ja terminou (valor fixo, escolha feita ou coleta encerrada). */
    boolean ColetaEncerradaGet();

    void DadoConsistir() throws Exception;

    void DadoGravar() throws DalbeTorProcessamentoException;
}
