// Stand-in for the IdentityIQ server: an SPML endpoint on localhost at /identityiq/spml that records
// and prints each notifyProvisioning request and refuses any other operation.
package branobex.integration.idm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.openspml.message.ExtendedRequest;
import org.openspml.message.SpmlRequest;
import org.openspml.message.SpmlResponse;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IdentityIQServer {

    /** system and identity of each notifyProvisioning received, for tests in the same JVM */
    public static final List<String[]> notifications = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/identityiq/spml", IdentityIQServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                .getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
            while (!(body instanceof Element))
                body = body.getNextSibling();
            SpmlRequest req = SpmlRequest.parseRequest((Element)body);
            SpmlResponse resp = req.createResponse();
            ExtendedRequest ext = req instanceof ExtendedRequest ? (ExtendedRequest)req : null;
            if (ext != null && ext.getOperationIdentifier() != null
                && WorkflowServices.OP_NOTIFY_PROVISIONING.equals(ext.getOperationIdentifier().getId())) {
                String[] n = {(String)ext.getAttributeValue(WorkflowServices.SPML_ARG_SYSTEM),
                              (String)ext.getAttributeValue(WorkflowServices.SPML_ARG_IDENTITY)};
                notifications.add(n);
                System.out.println("notifyProvisioning system=" + n[0] + " identity=" + n[1]);
                resp.setResult(SpmlResponse.RESULT_SUCCESS);
            } else {
                resp.setResult(SpmlResponse.RESULT_FAILURE);
                resp.setError(SpmlResponse.ERROR_UNSUPPORTED_OPERATION);
            }
            answer = "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'>"
                + "<SOAP-ENV:Body>" + resp.toXml() + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("IdentityIQ stand-in listening on http://localhost:" + port + "/identityiq/spml");
    }
}
