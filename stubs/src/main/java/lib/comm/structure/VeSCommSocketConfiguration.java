// Replacement of the maker's framework, written for this project.
package lib.comm.structure;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lib.type.VeSInteger;
import lib.xml.VBIXmlException;

/**
 * Settings of a socket link. XML form: one element per set field, named after the field, inside
 * an element named after the class (a bare list of field elements is read too).
 * An empty host means listening on the port, otherwise the link connects to host:port;
 * in_mode overrides this (MODE_CLIENT, MODE_SERVER).
 */
public class VeSCommSocketConfiguration
        implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static final int MODE_CLIENT = 0;
    public static final int MODE_SERVER = 1;

    public String is_host;
    public VeSInteger in_port;
    public VeSInteger in_mode;
    /** seconds without data after which a connection is broken; null = never */
    public Integer in_break_idle_time;
    /** client side: delay (ms) before connecting again after a break; null = no reconnection */
    public Long in_reconnect_automatic_delay;
    /** client side: connect timeout (ms) */
    public Long in_reconnect_wait_time;
    public Boolean ib_secure_socket_layer;
    public boolean ib_certificate_self_signed;
    public boolean ib_trace;

    public VeSCommSocketConfiguration() throws VBIXmlException {
    }

    public VeSCommSocketConfiguration(String as_xml) throws VBIXmlException {
        try {
            Element lo_root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(("<r>" + as_xml + "</r>").getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
            Element lo_first = FirstElement(lo_root.getFirstChild());
            if (lo_first != null && FirstElement(lo_first.getNextSibling()) == null && lo_first.getNodeName().endsWith("Configuration")) {
                lo_root = lo_first;
            }
            for (Element lo_element = FirstElement(lo_root.getFirstChild()); lo_element != null; lo_element = FirstElement(lo_element.getNextSibling())) {
                Field lo_field = VeSCommSocketConfiguration.class.getField(lo_element.getNodeName());
                String ls_value = lo_element.getTextContent();
                Class<?> lc_type = lo_field.getType();
                lo_field.set(this, lc_type == String.class ? ls_value
                        : lc_type == VeSInteger.class ? new VeSInteger(ls_value.trim())
                        : lc_type == Integer.class ? Integer.valueOf(ls_value.trim())
                        : lc_type == Long.class ? Long.valueOf(ls_value.trim())
                        : Boolean.valueOf(ls_value.trim()));
            }
        } catch (Exception ex) {
            throw new VBIXmlException("Configura\u00e7\u00e3o de comunica\u00e7\u00e3o inv\u00e1lida: " + ex.getMessage());
        }
    }

    private static Element FirstElement(Node ao_node) {
        while (ao_node != null && ao_node.getNodeType() != Node.ELEMENT_NODE) {
            ao_node = ao_node.getNextSibling();
        }
        return (Element) ao_node;
    }

    public String XmlGet() throws VBIXmlException {
        String ls_name = getClass().getSimpleName();
        StringBuilder lo_xml = new StringBuilder("<").append(ls_name).append(">");
        try {
            for (Field lo_field : VeSCommSocketConfiguration.class.getDeclaredFields()) {
                Object lo_value;
                if (Modifier.isStatic(lo_field.getModifiers()) || (lo_value = lo_field.get(this)) == null) {
                    continue;
                }
                lo_xml.append("<").append(lo_field.getName()).append(">")
                        .append(lo_value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</").append(lo_field.getName()).append(">");
            }
        } catch (IllegalAccessException ex) {
            throw new VBIXmlException(ex.getMessage());
        }
        return lo_xml.append("</").append(ls_name).append(">").toString();
    }

    /** connection mode: in_mode when set, else listening for an empty host */
    public boolean isServer() {
        return in_mode != null ? in_mode.intValue() == MODE_SERVER : is_host == null || is_host.trim().isEmpty();
    }

    @Override
    public VeSCommSocketConfiguration clone() {
        try {
            return (VeSCommSocketConfiguration) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
