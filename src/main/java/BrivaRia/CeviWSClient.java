/*
 * Sends one SOAP request per Post over a new socket. It writes the HTTP/1.0 request line, the
 * added header lines, Content-Type, Content-Length and SOAPAction by hand. Each Post reads the
 * encoding for the XML declaration, the charset header, the body bytes and the decoding of the
 * answer, so SetEncoding must come before the Post it should affect.
 */
package BrivaRia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain SOAP 1.1 client: posts the payload in a SOAP envelope over a socket and returns the
 * whole raw answer, headers included.
 */
public class CeviWSClient {

    private final String host;
    private final int port;
    private String encoding = "UTF-8";
    /**
     * Headers go out in the order they were added. Adding a name again only replaces its value.
     */
    private final Map<String, String> header = new LinkedHashMap<String, String>();

    public CeviWSClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void SetEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void AddToHeader(String naam, String waarde) {
        header.put(naam, waarde);
    }

    public String Post(String payload, String path, String soapAction) {
        try (Socket socket = new Socket(host, port)) {
            // The body is encoded first because Content-Length counts bytes, not characters: in
            // UTF-8 a payload "é" adds 2 to the length.
            byte[] body = ("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + payload + "</soap:Body></soap:Envelope>").getBytes(encoding);
            StringBuilder vraag = new StringBuilder("POST " + path + " HTTP/1.0\r\n");
            for (Map.Entry<String, String> e : header.entrySet()) {
                vraag.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            vraag.append("Content-Type: text/xml; charset=").append(encoding).append("\r\n");
            vraag.append("Content-Length: ").append(body.length).append("\r\n");
            vraag.append("SOAPAction: \"").append(soapAction).append("\"\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(vraag.toString().getBytes(encoding));
            out.write(body);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream antwoord = new ByteArrayOutputStream();
            // An HTTP/1.0 server closes the connection after answering, so this reads to the end
            // of the stream.
            in.transferTo(antwoord);
            return antwoord.toString(encoding);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure gives an empty answer, including an encoding name the JDK does not know.
            return "";
        }
    }
}
