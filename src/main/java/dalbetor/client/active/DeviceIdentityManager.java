package dalbetor.client.active;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import lib.VBIMain;

import dalbetor.common.DalbeTorUtil;

/**
 * Identidade desta maquina: SHA-256 (hexadecimal) do nome do host, do sistema operacional, da
 * arquitetura e dos MACs fisicos. Calculada uma vez por processo.
 */
public class DeviceIdentityManager {

    private static CompletableFuture<String> io_hash;

    /** Inicia o calculo em segundo plano. */
    public static synchronized void initializeAsync() {
        if (io_hash == null) {
            io_hash = CompletableFuture.supplyAsync(DeviceIdentityManager::HashCalcular);
        }
    }

    /** Hash da maquina; espera o calculo iniciado ou calcula agora. */
    public static String getDeviceHashSync() {
        initializeAsync();
        return io_hash.join();
    }

    private static String HashCalcular() {
        final String ls_identidade = String.join("|", VBIMain.HOST_NAME, System.getProperty("os.name"), System.getProperty("os.arch"),
                String.join(",", DalbeTorUtil.getPhysicalMacAddresses()));
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(ls_identidade.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
