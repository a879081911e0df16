// Replacement of the maker's framework, written for this project.
package lib.device.pinpad;

/**
 * Link settings of the pinpad serial protocol: whether a frame answered with NAK (or not answered)
 * is sent again, and how many seconds to wait for the ACK.
 */
public class PinpadConfiguracaoComunicacao {

    public static final int RETRANSMISSAO_MAXIMO = 3;

    boolean ib_trata_retransmissao = true;
    int in_timeout_ack = 2;

    public static PinpadConfiguracaoComunicacao createDefault() {
        return new PinpadConfiguracaoComunicacao();
    }

    public PinpadConfiguracaoComunicacao trataRetransmissao(boolean ab_trata) {
        ib_trata_retransmissao = ab_trata;
        return this;
    }

    public PinpadConfiguracaoComunicacao timeoutAck(int an_segundos) {
        in_timeout_ack = an_segundos;
        return this;
    }

    /** Number of times a frame is sent before the link is given up. */
    public int TentativasGet() {
        return ib_trata_retransmissao ? RETRANSMISSAO_MAXIMO : 1;
    }

    public long TimeoutAckGet() {
        return in_timeout_ack * 1000L;
    }
}
