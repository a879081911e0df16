package dalbetor.common;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lib.device.pinpad.VeSPinpadCompartilhado;

/**
 * Rotinas comuns do client.
 */
public class DalbeTorUtil {

    private static final Pattern VIRTUAIS = Pattern.compile("(?i)docker|veth|virbr|vmnet|vbox|virtualbox|vmware|hyper-v|\\bbr-|\\btun|\\btap|\\bifb|\\blxc|wsl");

    /**
     * MACs ("00:1A:2B:3C:4D:5E") das interfaces fisicas, em ordem: exclui loopback, subinterfaces,
     * enderecos zerados e adaptadores virtuais conhecidos pelo nome. Lista nova a cada chamada.
     */
    public static List<String> getPhysicalMacAddresses() {
        final List<String> lo_macs = new ArrayList<>();
        try {
            for (NetworkInterface lo_interface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                final byte[] lh_mac = lo_interface.getHardwareAddress();
                if (lo_interface.isLoopback() || lo_interface.isVirtual() || lh_mac == null || lh_mac.length != 6
                        || VIRTUAIS.matcher(lo_interface.getName() + " " + lo_interface.getDisplayName()).find()) {
                    continue;
                }
                final StringBuilder lo_mac = new StringBuilder();
                boolean lb_zerado = true;
                for (byte lh_byte : lh_mac) {
                    lo_mac.append(lo_mac.length() > 0 ? ":" : "").append(String.format("%02X", lh_byte));
                    lb_zerado &= lh_byte == 0;
                }
                if (!lb_zerado && !lo_macs.contains(lo_mac.toString())) {
                    lo_macs.add(lo_mac.toString());
                }
            }
        } catch (SocketException ex) {
            // sem acesso as interfaces: lista vazia
        }
        Collections.sort(lo_macs);
        return lo_macs;
    }

    /**
     * Estado gravado no arquivo .log do terminal: pedido de nova carga de configuracao e
     * estatisticas do PIN-Pad.
     */
    public static class TransactionResolve
            implements Serializable {

        private static final long serialVersionUID = 1L;

        private boolean ib_baixar_conf;
        public Map<Integer, VeSPinpadCompartilhado.VeSPinpadEstatistica> io_estatistica = new HashMap<>();
        public Map<Integer, String> io_estatistica_data = new HashMap<>();

        public boolean getBaixarConf() {
            return ib_baixar_conf;
        }

        public void setBaixarConf(boolean ab_baixar_conf) {
            ib_baixar_conf = ab_baixar_conf;
        }

        /** Transacoes registradas pelo log do client: sequencial do client -> {codigo (NSU), resposta, perna}. */
        public Map<String, String[]> io_transacao_registro = new HashMap<>();
    }
}
