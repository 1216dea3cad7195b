/*
 * Sends ONVIF requests as SOAP 1.2 over HTTP POST and returns the reply as a DOM that callers
 * search by local name. envelope wraps a caller's body, whose values the caller escapes, adds a
 * WS-Security header when a user is given, and declares the prefixes the bodies use. call posts
 * the envelope, parses the reply, and turns HTTP errors into IOException. The remaining helpers
 * find elements regardless of namespace, serialize children for resending, and escape text put
 * into requests.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * ONVIF over SOAP 1.2 and HTTP, for every ONVIF class of the tab: posts a request body in an
 * envelope, signed with a WS-Security UsernameToken (password digest) when a user is given, and
 * reads the reply as a namespace-aware DOM. An HTTP error or SOAP fault throws IOException.
 * Request bodies use the prefixes tds (device), trt (media), tr2 (media 2), tptz (PTZ) and tt
 * (schema), which the envelope declares.
 */
final class OnvifSoap {
    /**
     * Used separately for connecting and for reading, so one call can wait about 8 s before
     * failing.
     */
    private static final int TIMEOUT_MS = 4000;
    /**
     * Shared start of the four WS-Security URIs; each use appends its own suffix.
     */
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-";
    private static final SecureRandom RANDOM = new SecureRandom();

    private OnvifSoap() {
    }

    /**
     * The device service of a camera: the address its search reply gave, else the standard path
     * on port 80.
     */
    static String deviceUrl(String ip) {
        String url = DeviceRegistry.getInstance().serviceUrl(ip);
        return url != null ? url : "http://" + ip + "/onvif/device_service";
    }

    static Document call(String url, String user, String password, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            // The length is taken from the UTF-8 bytes, not the characters, because fixed-length
            // streaming must match exactly what is written.
            byte[] request = envelope(user, password, body).getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(request.length);
            OutputStream out = conn.getOutputStream();
            out.write(request);
            out.close();
            int status = conn.getResponseCode();
            // Statuses of 400 and up carry the SOAP fault in the error stream, which can be null.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            Document reply = null;
            if (in != null) {
                try {
                    reply = parse(in);
                } catch (IOException e) {
                    // A reply that is not XML is an error only on success; on an error status, the
                    // HTTP status is reported instead.
                    if (status < 400) {
                        throw e;
                    }
                }
            }
            if (status >= 400) {
                // The first Text element, in a SOAP 1.2 fault the Reason text, is added to the
                // message; without one the message is just "HTTP 500" or similar.
                String reason = reply == null ? null : text(reply, "Text");
                throw new IOException("HTTP " + status + (reason == null ? "" : ": " + reason));
            }
            return reply;
        } finally {
            // Runs on success and on every throw, so the connection is released.
            conn.disconnect();
        }
    }

    static String envelope(String user, String password, String body) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"")
                .append(" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\"")
                .append(" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"")
                .append(" xmlns:tr2=\"http://www.onvif.org/ver20/media/wsdl\"")
                .append(" xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\"")
                .append(" xmlns:tt=\"http://www.onvif.org/ver10/schema\">");
        // Without a user the header is left out, for cameras that do not ask for authentication.
        if (user != null && !user.isEmpty()) {
            // A fresh 16-byte nonce per request; the camera gets it Base64-encoded and hashes the
            // raw bytes.
            byte[] nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            // SimpleDateFormat is not thread-safe, so each call makes its own. The time is in UTC
            // at whole seconds.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The same created string goes into the header and into the digest; if they differed,
            // the camera's check would fail.
            String created = format.format(new Date());
            sb.append("<s:Header><wsse:Security xmlns:wsse=\"").append(WSSE).append("wssecurity-secext-1.0.xsd\"")
                    .append(" xmlns:wsu=\"").append(WSSE).append("wssecurity-utility-1.0.xsd\"><wsse:UsernameToken>")
                    .append("<wsse:Username>").append(escape(user)).append("</wsse:Username>")
                    .append("<wsse:Password Type=\"").append(WSSE).append("username-token-profile-1.0#PasswordDigest\">")
                    .append(digest(nonce, created, password == null ? "" : password)).append("</wsse:Password>")
                    .append("<wsse:Nonce EncodingType=\"").append(WSSE)
                    .append("soap-message-security-1.0#Base64Binary\">")
                    .append(Base64.encodeToString(nonce, Base64.NO_WRAP)).append("</wsse:Nonce>")
                    .append("<wsu:Created>").append(created).append("</wsu:Created>")
                    .append("</wsse:UsernameToken></wsse:Security></s:Header>");
        }
        // The body is inserted as is, so callers must escape any values they put into it.
        return sb.append("<s:Body>").append(body).append("</s:Body></s:Envelope>").toString();
    }

    /**
     * Base64(SHA-1(nonce + created + password)), the WS-Security password digest.
     */
    static String digest(byte[] nonce, String created, String password) {
        try {
            // SHA-1 and UTF-8 are always present on Java, so the wrapping exception is not
            // expected in practice.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes("UTF-8"));
            sha1.update(password.getBytes("UTF-8"));
            return Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Document parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, elements have no local name and getElementsByTagNameNS
            // finds nothing.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("not XML: " + e.getMessage());
        }
    }

    static Document parse(String xml) throws IOException {
        return parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * The elements under root with this local name, in any namespace, in document order.
     */
    static List<Element> elements(Node root, String localName) {
        // root must be a Document or an Element; only descendants are searched, never root itself.
        NodeList nodes = root instanceof Document
                ? ((Document) root).getElementsByTagNameNS("*", localName)
                : ((Element) root).getElementsByTagNameNS("*", localName);
        // Copied out of the NodeList, which is live, so callers get a fixed list.
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /**
     * The trimmed text of the first element under root with this local name, or null.
     */
    static String text(Node root, String localName) {
        List<Element> list = elements(root, localName);
        // getTextContent joins the text of all descendants, so this is meant for leaf elements
        // like Name or XAddr.
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }

    /**
     * The children of an element as XML text, each with the namespaces it uses, so a
     * configuration read from a device can be sent back in a set request.
     */
    static String childrenXml(Element element) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            // Only element children are serialized; whitespace text and comments between them are
            // dropped.
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    transformer.transform(new DOMSource(child), new StreamResult(writer));
                }
            }
            return writer.toString();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    static String escape(String text) {
        // The ampersand is replaced first so that the entities added after it are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
