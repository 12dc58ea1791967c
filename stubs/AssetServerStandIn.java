/*
 * STAND-IN: a small replacement for the remote asset server, which is a host program that can't be had
 * here. It speaks the client library's framing (an HTTP POST whose body is parts, each a 16-byte header:
 * version 1, flags, 8-byte length, 4-byte count of parts still to come, 2-byte type length; then the type's
 * UTF-8 bytes and the content) and serves the few services the project calls, from what it is sent and
 * what it has stored: system.logon, server.ping, asset.namespace.store.name, asset.create, asset.set,
 * asset.exists and asset.get. Asset content is kept in the storage folder as one file per asset id, with
 * index.tsv listing id, namespace, name and type.
 *
 * Run: java stubs/AssetServerStandIn.java --port 8099 --storage /tmp/assets --account system:manager:secret
 *      [--keystore server.p12 --storepass pw [--storetype PKCS12]] [--idle-timeout ms]
 * It listens on loopback only and prints "listening on <port>" once ready.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AssetServerStandIn
{
    static final String AUTH_FAILURE = "arc.mf.authentication.Authentication$ExFailure";
    static final String SESSION_INVALID = "arc.mf.server.Session$ExSessionInvalid";

    /** A failure reported to the client as an error reply of the given server class. */
    static class ExService extends Exception
    {
        final String sclass;

        ExService(String sclass, String message)
        {
            super(message);
            this.sclass = sclass;
        }
    }

    static class Part
    {
        final String type;
        final byte[] data;

        Part(String type, byte[] data)
        {
            this.type = type;
            this.data = data;
        }
    }

    static class Asset
    {
        long id;
        String namespace;
        String name;
        String type;
    }

    private final File storage;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<Long, Asset> assets = new TreeMap<>();
    private final Set<String> namespaces = new HashSet<>();
    private long nextId = 1;
    private int idleTimeout = 0;

    AssetServerStandIn(File storage)
    {
        this.storage = storage;
        namespaces.add("/");
    }

    public static void main(String[] args) throws Exception
    {
        int port = 0;
        File storage = null;
        String keystore = null;
        String storepass = "";
        String storetype = "PKCS12";
        List<String> accountSpecs = new ArrayList<>();
        int idle = 0;
        for (int i = 0; i < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
            case "--port": port = Integer.parseInt(value); break;
            case "--storage": storage = new File(value); break;
            case "--account": accountSpecs.add(value); break;
            case "--keystore": keystore = value; break;
            case "--storepass": storepass = value; break;
            case "--storetype": storetype = value; break;
            case "--idle-timeout": idle = Integer.parseInt(value); break;
            default: throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        if (storage == null) {
            throw new IllegalArgumentException("--storage <folder> is required");
        }
        storage.mkdirs();
        AssetServerStandIn server = new AssetServerStandIn(storage);
        server.idleTimeout = idle;
        for (String spec : accountSpecs) {
            // domain:user:password
            String[] fields = spec.split(":", 3);
            server.accounts.put(fields[0] + ":" + fields[1], fields[2]);
        }

        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket listener;
        if (keystore == null) {
            listener = new ServerSocket(port, 50, loopback);
        } else {
            KeyStore ks = KeyStore.getInstance(storetype);
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, storepass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storepass.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            listener = ssl.getServerSocketFactory().createServerSocket(port, 50, loopback);
        }
        System.out.println("listening on " + listener.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = listener.accept();
            Thread t = new Thread(() -> server.serve(socket));
            t.setDaemon(true);
            t.start();
        }
    }

    /** Serves requests on one connection until the client closes it or it stays idle too long. */
    void serve(Socket socket)
    {
        try (Socket s = socket) {
            s.setSoTimeout(idleTimeout);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                Map<String, String> headers = new HashMap<>();
                String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                if (!requestLine.startsWith("POST ")) {
                    throw new IOException("Expected a POST request, got: " + requestLine);
                }
                for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                byte[] body = new byte[Integer.parseInt(headers.get("content-length"))];
                in.readFully(body);
                byte[] reply = handle(readParts(body));
                String head = "HTTP/1.1 200 OK\r\nContent-Type: application/mflux\r\nContent-Length: " + reply.length
                        + "\r\nConnection: keep-alive\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(reply);
                out.flush();
            }
        } catch (SocketTimeoutException e) {
            // Idle too long: the connection is dropped, as a real server does.
        } catch (IOException e) {
            System.err.println("connection ended: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int n = sb.length();
                return (n > 0 && sb.charAt(n - 1) == '\r') ? sb.substring(0, n - 1) : sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    static List<Part> readParts(byte[] body) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        List<Part> parts = new ArrayList<>();
        int remaining = 1;
        while (remaining > 0) {
            if (in.readByte() != 1) {
                throw new IOException("Unsupported part version");
            }
            in.readByte();
            long length = in.readLong();
            remaining = in.readInt();
            byte[] type = new byte[in.readShort()];
            in.readFully(type);
            byte[] data = new byte[(int) length];
            in.readFully(data);
            parts.add(new Part(new String(type, StandardCharsets.UTF_8), data));
        }
        return parts;
    }

    static byte[] writeParts(List<Part> parts) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < parts.size(); i++) {
            Part p = parts.get(i);
            byte[] type = p.type.getBytes(StandardCharsets.UTF_8);
            out.writeByte(1);
            out.writeByte(0);
            out.writeLong(p.data.length);
            out.writeInt(parts.size() - 1 - i);
            out.writeShort(type.length);
            out.write(type);
            out.write(p.data);
        }
        return bytes.toByteArray();
    }

    /** Runs the request in the first part and frames the reply, or the error it raised. */
    byte[] handle(List<Part> parts) throws IOException
    {
        List<Part> outputs = new ArrayList<>();
        String reply;
        try {
            Element service = child(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(parts.get(0).data)).getDocumentElement(), "service");
            Element args = child(service, "args");
            String result = execute(service.getAttribute("name"), service.getAttribute("session"), args,
                    parts.subList(1, parts.size()), outputs);
            reply = "<reply type=\"result\"><result>" + result + "</result></reply>";
        } catch (Exception e) {
            outputs.clear();
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            String sclass = (e instanceof ExService) ? ((ExService) e).sclass : e.getClass().getName();
            reply = "<reply type=\"error\">" + element("error", e.getClass().getSimpleName()) + element("sclass", sclass)
                    + element("message", e.getMessage()) + element("stack", stack.toString()) + "</reply>";
        }
        outputs.add(0, new Part("text/xml", ("<response>" + reply + "</response>").getBytes(StandardCharsets.UTF_8)));
        return writeParts(outputs);
    }

    synchronized String execute(String service, String session, Element args, List<Part> inputs, List<Part> outputs)
            throws Exception
    {
        if (service.equals("system.logon")) {
            String password = accounts.get(text(args, "domain") + ":" + text(args, "user"));
            if (password == null || !password.equals(text(args, "password"))) {
                throw new ExService(AUTH_FAILURE, "Authentication failure for user " + text(args, "user"));
            }
            String key = UUID.randomUUID().toString().replace("-", "");
            long id = sessions.size() + 1;
            sessions.put(key, id);
            return "<session id=\"" + id + "\" timeout=\"600\">" + key + "</session>";
        }
        if (session == null || !sessions.containsKey(session)) {
            throw new ExService(SESSION_INVALID, "Session is not valid: " + session);
        }
        switch (service) {
        case "server.ping":
            return element("size", String.valueOf(inputs.isEmpty() ? 0 : inputs.get(0).data.length));
        case "asset.namespace.store.name":
            if (text(args, "id") != null) {
                find(text(args, "id"));
            }
            return element("store", storage.getName());
        case "asset.create":
            return element("id", String.valueOf(create(args, inputs)));
        case "asset.set": {
            Asset asset = find(text(args, "id"));
            if (asset == null) {
                throw new IllegalArgumentException("No such asset: " + text(args, "id"));
            }
            if (!inputs.isEmpty()) {
                store(asset, inputs.get(0));
            }
            return element("id", String.valueOf(asset.id));
        }
        case "asset.exists":
            return element("exists", String.valueOf(find(text(args, "id")) != null));
        case "asset.get": {
            Asset asset = find(text(args, "id"));
            if (asset == null) {
                throw new IllegalArgumentException("No such asset: " + text(args, "id"));
            }
            outputs.add(new Part(asset.type, Files.readAllBytes(new File(storage, String.valueOf(asset.id)).toPath())));
            return element("id", String.valueOf(asset.id));
        }
        default:
            throw new IllegalArgumentException("Unknown service: " + service);
        }
    }

    private long create(Element args, List<Part> inputs) throws IOException
    {
        Element nsElement = child(args, "namespace");
        String namespace = normalise(nsElement == null ? "/" : nsElement.getTextContent());
        if (!namespaces.contains(namespace)) {
            if (!"true".equals(nsElement.getAttribute("create"))) {
                throw new IllegalArgumentException("Namespace does not exist: " + namespace);
            }
            for (String ns = namespace; !ns.equals("/"); ns = parent(ns)) {
                namespaces.add(ns);
            }
        }
        String name = text(args, "name");
        if (name != null && findByPath(namespace, name) != null) {
            throw new IllegalArgumentException("Asset already exists: " + namespace + "/" + name);
        }
        Asset asset = new Asset();
        asset.id = nextId++;
        asset.namespace = namespace;
        asset.name = name;
        asset.type = "";
        assets.put(asset.id, asset);
        store(asset, inputs.isEmpty() ? new Part("", new byte[0]) : inputs.get(0));
        return asset.id;
    }

    private void store(Asset asset, Part content) throws IOException
    {
        asset.type = content.type;
        Files.write(new File(storage, String.valueOf(asset.id)).toPath(), content.data);
        StringBuilder index = new StringBuilder();
        for (Asset a : assets.values()) {
            index.append(a.id).append('\t').append(a.namespace).append('\t').append(a.name).append('\t')
                    .append(a.type).append('\n');
        }
        Files.write(new File(storage, "index.tsv").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An id is either the asset's number or "path=namespace/name". */
    private Asset find(String id)
    {
        if (id == null) {
            throw new IllegalArgumentException("Missing argument: id");
        }
        if (id.startsWith("path=")) {
            String path = normalise(id.substring(5));
            return findByPath(parent(path), path.substring(path.lastIndexOf('/') + 1));
        }
        return assets.get(Long.parseLong(id));
    }

    private Asset findByPath(String namespace, String name)
    {
        for (Asset a : assets.values()) {
            if (a.namespace.equals(namespace) && name.equals(a.name)) {
                return a;
            }
        }
        return null;
    }

    /** Namespaces are kept as "/a/b", the root as "/". */
    private static String normalise(String path)
    {
        String p = ("/" + path.trim()).replaceAll("/+", "/");
        return (p.length() > 1 && p.endsWith("/")) ? p.substring(0, p.length() - 1) : p;
    }

    private static String parent(String path)
    {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static Element child(Element parent, String name)
    {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name)
    {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static String element(String name, String value)
    {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + v + "</" + name + ">";
    }
}
