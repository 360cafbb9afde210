/*
 * Stand-in for the operator's customer server, which can't be had here: a small HTTP server on localhost
 * that answers the requests RequestHolder builds (credit, options, option, user, links under /getsmart/), with their
 * parameters (phone number, password, order) in the posted form body as RequestLoader sends them,
 * and serves the FAQ page (/faq), from the data in stubs/customers.xml. Option orders change its state in memory.
 * Run: java stubs/CustomerServer.java [port] [data file]   (defaults: 8089, stubs/customers.xml)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CustomerServer {

    private final Document data;

    private CustomerServer(String dataFile) throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
    }

    public static HttpServer start(int port, String dataFile) throws Exception {
        CustomerServer cs = new CustomerServer(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/getsmart/", cs::request);
        server.createContext("/faq", cs::faq);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, args.length > 1 ? args[1] : "stubs/customers.xml");
        System.out.println("CustomerServer listening on http://localhost:" + port + "/");
    }

    private synchronized void request(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String request = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Element customer = null;
        for (Element c : elements(data.getDocumentElement(), "customer")) {
            if (c.getAttribute("nr").equals(q.get("nr")))
                customer = c;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
        if (customer == null || !customer.getAttribute("pw").equals(q.get("pw"))) {
            xml.append("<login>").append(status("error", "101", "Rufnummer oder Passwort falsch")).append("</login>");
        } else {
            xml.append("<login>").append(status("ok", "0", null));
            xml.append(tag("guthaben", customer.getAttribute("guthaben"))).append("</login>");
            switch (request) {
                case "credit":
                    break;
                case "options":
                    xml.append("<optionen>");
                    for (Element o : elements(customer, "option")) {
                        xml.append("<option>").append(tag("name", o.getAttribute("name"))).append(tag("code", o.getAttribute("code")));
                        xml.append(tag("status", o.getAttribute("status"))).append(tag("beschreibung", o.getAttribute("beschreibung")));
                        xml.append("</option>");
                    }
                    xml.append("</optionen>");
                    break;
                case "option":
                    xml.append("<action>").append(order(customer, q.get("code"), q.get("action"))).append("</action>");
                    break;
                case "user":
                    xml.append("<stammdaten>");
                    for (String key : new String[]{"anrede", "vorname", "name", "strasse", "hnr", "plz", "stadt", "fon", "email", "geburtsdatum"})
                        xml.append(tag(key, customer.getAttribute(key)));
                    xml.append("</stammdaten>");
                    break;
                case "links":
                    xml.append("<links>");
                    for (Element l : elements(data.getDocumentElement(), "link")) {
                        xml.append("<link>").append(tag("name", l.getAttribute("name"))).append(tag("android", l.getAttribute("android")));
                        xml.append(tag("description", l.getAttribute("description"))).append("</link>");
                    }
                    xml.append("</links>");
                    break;
                default:
                    send(ex, 404, "text/plain", "unknown request " + request);
                    return;
            }
        }
        send(ex, 200, "text/xml; charset=utf-8", xml.append("</response>\n").toString());
    }

    /** action=set turns an inactive option on, action=del an active one off */
    private String order(Element customer, String code, String action) {
        for (Element o : elements(customer, "option")) {
            if (o.getAttribute("code").equals(code)) {
                boolean active = o.getAttribute("status").equals("Aktiv");
                if ("set".equals(action) && !active || "del".equals(action) && active) {
                    o.setAttribute("status", active ? "Inaktiv" : "Aktiv");
                    return status("ok", "0", null);
                }
                return status("error", "202", active ? "Option ist bereits aktiv" : "Option ist nicht aktiv");
            }
        }
        return status("error", "201", "Unbekannte Option");
    }

    private synchronized void faq(HttpExchange ex) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>FAQ</title></head><body><h1>FAQ</h1><dl>");
        for (Element f : elements(data.getDocumentElement(), "faq"))
            html.append(tag("dt", f.getAttribute("question"))).append(tag("dd", f.getAttribute("answer")));
        send(ex, 200, "text/html; charset=utf-8", html.append("</dl></body></html>\n").toString());
    }

    private static String status(String status, String code, String errortext) {
        return tag("status", status) + tag("code", code) + (errortext == null ? "" : tag("errortext", errortext));
    }

    private static String tag(String name, String text) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    private static Element[] elements(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        Element[] result = new Element[nodes.getLength()];
        for (int i = 0; i < result.length; i++)
            result[i] = (Element) nodes.item(i);
        return result;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
