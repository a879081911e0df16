/*
 * Holds a device's serial number, model, software version and firmware version as four final
 * strings set once in the constructor. Two instances are equal exactly when all four values match.
 * Instances are Serializable and can be used as keys in hash-based collections.
 */
package dalbetor.client.device;

import java.io.Serializable;
import java.util.Objects;

public class BaixaTecnica implements Serializable {

    private final String numeroSerie;
    private final String modelo;
    private final String versaoSoftware;
    private final String versaoFirmware;

    public BaixaTecnica(
            final String pts_NumeroSerie,
            final String pts_Modelo,
            final String pts_VersaoSoftware,
            final String pts_VersaoFirmware
            ) {

        this.numeroSerie = pts_NumeroSerie;
        this.modelo = pts_Modelo;
        this.versaoSoftware = pts_VersaoSoftware;
        this.versaoFirmware = pts_VersaoFirmware;
    }

    @Override
    public boolean equals(final Object o) {

        // A null argument or an object of another type fails instanceof, so equals(null) returns
        // false without a separate null check; an instance of a subclass passes this test.
        if (!(o instanceof BaixaTecnica)) {

            return false;
        }

        final BaixaTecnica baixaTecnica = (BaixaTecnica) o;

        // Objects.equals treats two null fields as equal, so instances built with null values can
        // still match each other.
        if (!Objects.equals(baixaTecnica.modelo, this.modelo)) {

            return false;
        }
        if (!Objects.equals(baixaTecnica.numeroSerie, this.numeroSerie)) {

            return false;
        }
        if (!Objects.equals(baixaTecnica.versaoSoftware, this.versaoSoftware)) {

            return false;
        }
        if (!Objects.equals(baixaTecnica.versaoFirmware, this.versaoFirmware)) {

            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {

        // Hashes the same four fields that equals compares, so equal instances always produce
        // equal hash codes.
        return Objects.hash(this.numeroSerie, this.modelo, this.versaoSoftware, this.versaoFirmware);
    }
}
