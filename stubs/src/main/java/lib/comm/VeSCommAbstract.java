// Replacement of the maker's framework, written for this project.
package lib.comm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Observable;

import lib.comm.structure.VeSCommServiceExecuted;
import lib.comm.structure.VeSCommServiceExecuting;

/**
 * Byte form of the service envelopes: a Java serialization stream of the envelope object. The
 * stream is self-delimiting, so a request needs no length on the wire (the socket reply adds its
 * own 8-character length header, the HTTP reply carries it in Base64).
 */
public abstract class VeSCommAbstract
        extends Observable {

    public static byte[] mountCommandExecuting(VeSCommServiceExecuting ao_executing) throws IOException {
        return Mount(ao_executing);
    }

    public static VeSCommServiceExecuting unmountCommandExecuting(InputStream ao_input) throws IOException, ClassNotFoundException {
        return (VeSCommServiceExecuting) new ObjectInputStream(ao_input).readObject();
    }

    public static byte[] mountCommandExecuted(VeSCommServiceExecuted ao_executed) throws IOException {
        return Mount(ao_executed);
    }

    public static VeSCommServiceExecuted unmountCommandExecuted(byte[] ah_bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream lo_input = new ObjectInputStream(new ByteArrayInputStream(ah_bytes))) {
            return (VeSCommServiceExecuted) lo_input.readObject();
        }
    }

    private static byte[] Mount(Object ao_object) throws IOException {
        ByteArrayOutputStream lo_bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream lo_output = new ObjectOutputStream(lo_bytes)) {
            lo_output.writeObject(ao_object);
        }
        return lo_bytes.toByteArray();
    }
}
