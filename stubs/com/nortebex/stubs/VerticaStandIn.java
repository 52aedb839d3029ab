// Stand-in for a Vertica server: speaks PostgreSQL frontend/backend protocol 3 with Vertica's
// additions (load balancing, client labels, OAuth and GSS authentication, Vertica error codes) and
// hands the SQL it does not own to an in-memory H2 database. For tests. Not the real server.
package com.nortebex.stubs;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.sql.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.*;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import org.ietf.jgss.*;

public class VerticaStandIn {
    private static final int SSL_REQUEST = 80877103, LB_REQUEST = 80936960, CANCEL_REQUEST = 80877102;
    private static final Pattern AUTOCOMMIT = p("set\\s+session\\s+autocommit\\s+to\\s+(on|off)");
    private static final Pattern ISOLATION = p("set\\s+session\\s+characteristics\\s+as\\s+transaction\\s+isolation\\s+level\\s+"
            + "(read\\s+uncommitted|read\\s+committed|repeatable\\s+read|serializable)");
    private static final Pattern ACCESS = p("set\\s+session\\s+characteristics\\s+as\\s+transaction\\s+read\\s+(only|write)");
    private static final Pattern LOCALE_OR_MARS = p("set\\s+(?:locale|mars)\\s+to\\s+.*");
    private static final Pattern TIMEZONE = p("set\\s+time\\s*zone\\s+to\\s+'((?:[^']|'')*)'");
    private static final Pattern SET_PATH = p("set\\s+search_path\\s+to\\s+(.*)");
    private static final Pattern SHOW_PATH = p("show\\s+search_path");
    private static final Pattern SET_LABEL = p("select\\s+set_client_label\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)");
    private static final Pattern GET_LABEL = p("select\\s+get_client_label\\s*\\(\\s*\\)");
    private static final Pattern COMMIT = p("commit");
    private static final Pattern ROLLBACK = p("rollback");
    private static final Pattern ROLLBACK_TO = p("rollback\\s+to\\s+(?:savepoint\\s+)?(\\S.*)");
    private static final Pattern SAVEPOINT = p("savepoint\\s+(\\S.*)");
    private static final Pattern RELEASE = p("release\\s+(?:savepoint\\s+)?(\\S.*)");
    private static final List<String> QUERY_WORDS = List.of("select", "with", "values", "show", "explain", "call");

    private int m_port = 5433;
    private int m_maxProtocol = (3 << 16) | 14;
    /**
     * For password and md5 logins, one user name and one password serve every session; a real
     * server checks each login against its own user accounts.
     */
    private String m_user = "dbadmin", m_password = "", m_auth = "password", m_timezone = "UTC";
    private String m_keystore, m_keystorePassword = "", m_redirect, m_introspect, m_gssEntry;
    /**
     * Lock waits give up after half a second, much sooner than a real server does by default.
     */
    private final String m_dbUrl = "jdbc:h2:mem:vertica_" + UUID.randomUUID().toString().replace("-", "")
            + ";DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=500";
    private final Set<Session> m_sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom m_random = new SecureRandom();
    private final AtomicInteger m_nextPid = new AtomicInteger(1000 + m_random.nextInt(1 << 20));
    private SSLContext m_ssl;
    private volatile ServerSocket m_server;
    private volatile boolean m_stopped;

    public VerticaStandIn(String... args) {
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("Missing value for " + args[i]);
            }
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": m_port = Integer.parseInt(v); break;
                case "--user": m_user = v; break;
                case "--password": m_password = v; break;
                case "--auth":
                    if (!List.of("password", "md5", "oauth", "gss").contains(v)) {
                        throw new IllegalArgumentException("Unknown --auth " + v);
                    }
                    m_auth = v;
                    break;
                case "--protocol":
                    String[] mm = v.split("\\.");
                    m_maxProtocol = (Integer.parseInt(mm[0]) << 16) | Integer.parseInt(mm[1]);
                    break;
                case "--keystore": m_keystore = v; break;
                case "--keystore-password": m_keystorePassword = v; break;
                case "--redirect": m_redirect = v; break;
                case "--introspect": m_introspect = v; break;
                case "--gss-entry": m_gssEntry = v; break;
                case "--timezone": m_timezone = v; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        VerticaStandIn server = new VerticaStandIn(args);
        System.out.println("Vertica stand-in listening on localhost:" + server.start());
        Thread.currentThread().join();
    }

    public int start() throws IOException {
        if (m_keystore != null) {
            try {
                char[] pw = m_keystorePassword.toCharArray();
                KeyStore ks = KeyStore.getInstance(new File(m_keystore), pw);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                m_ssl = SSLContext.getInstance("TLS");
                m_ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            } catch (GeneralSecurityException e) {
                throw new IOException("Cannot use keystore " + m_keystore, e);
            }
        }
        // Listens on the loopback address only, so remote clients cannot connect, unlike a real
        // server.
        m_server = new ServerSocket(m_port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "vertica-stand-in-accept");
        t.setDaemon(true);
        t.start();
        return m_server.getLocalPort();
    }

    public int getPort() {
        return m_server == null ? m_port : m_server.getLocalPort();
    }

    public void stop() {
        m_stopped = true;
        quietly(m_server);
        for (Session s : m_sessions) {
            s.shutdown();
        }
        try (Connection c = DriverManager.getConnection(m_dbUrl); Statement st = c.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) {
            // already gone
        }
    }

    private void acceptLoop() {
        while (!m_stopped) {
            try {
                Session s = new Session(m_server.accept());
                m_sessions.add(s);
                Thread t = new Thread(s, "vertica-stand-in-session-" + s.m_pid);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void quietly(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignored) {
            // nothing to do
        }
    }

    private static Pattern p(String re) {
        return Pattern.compile(re, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static String md5Hex(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] b : parts) {
                md.update(b);
            }
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // A double-quoted identifier loses its quotes; a plain one is folded to lower case.
    private static String identifier(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1).replace("\"\"", "\"");
        }
        return s.toLowerCase(Locale.ROOT);
    }

    // Splits on ';' outside single and double quotes, dropping empty pieces.
    private static List<String> split(String sql) {
        List<String> out = new ArrayList<>();
        char quote = 0;
        for (int i = 0, start = 0; i <= sql.length(); i++) {
            char c = i < sql.length() ? sql.charAt(i) : 0;
            if (quote == 0 && (c == '\'' || c == '"')) {
                quote = c;
            } else if (quote != 0 && c == quote) {
                quote = 0;
            } else if ((quote == 0 && c == ';') || i == sql.length()) {
                String piece = sql.substring(start, i).trim();
                if (!piece.isEmpty()) {
                    out.add(piece);
                }
                start = i + 1;
            }
        }
        return out;
    }

    private static String tag(String sql, int count) {
        String[] w = sql.trim().split("\\s+");
        String first = w[0].toUpperCase(Locale.ROOT).replaceAll("[^A-Z_]", "");
        switch (first) {
            case "INSERT": return "INSERT 0 " + count;
            case "UPDATE": case "DELETE": case "MERGE": return first + " " + count;
            case "CREATE": case "DROP": case "ALTER": case "TRUNCATE":
                return w.length > 1 ? first + " " + w[1].replaceAll("[^A-Za-z_]", "").toUpperCase(Locale.ROOT) : first;
            default: return first;
        }
    }

    private static class Buf extends ByteArrayOutputStream {
        Buf i16(int v) {
            write(v >>> 8);
            write(v);
            return this;
        }

        Buf i32(int v) {
            return i16(v >>> 16).i16(v & 0xffff);
        }

        Buf str(String s) {
            writeBytes(utf8(s));
            write(0);
            return this;
        }

        Buf field(char code, String s) {
            write(code);
            return str(s == null ? "" : s);
        }

        Buf value(byte[] b) {
            i32(b == null ? -1 : b.length);
            if (b != null) {
                writeBytes(b);
            }
            return this;
        }
    }

    private class Session implements Runnable {
        private final int m_pid = m_nextPid.getAndAdd(1 + m_random.nextInt(64));
        private final int m_key = m_random.nextInt();
        private volatile Socket m_socket;
        private DataInputStream m_in;
        private OutputStream m_out;
        private Connection m_conn;
        private volatile Statement m_current;
        private boolean m_autocommit, m_inTx, m_readOnly;
        private String m_sessionTz = m_timezone, m_label = "", m_userName;
        private String m_searchPath = "\"$user\", public";
        private final Map<String, Savepoint> m_savepoints = new LinkedHashMap<>();

        Session(Socket socket) throws IOException {
            streams(socket);
        }

        private void streams(Socket socket) throws IOException {
            m_socket = socket;
            m_in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            m_out = new BufferedOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                if (!m_stopped && startup()) {
                    loop();
                }
            } catch (IOException | RuntimeException e) {
                // the client went away or spoke nonsense: end the session
            } finally {
                m_sessions.remove(this);
                try {
                    if (m_conn != null && !m_conn.getAutoCommit()) {
                        m_conn.rollback();
                    }
                } catch (SQLException ignored) {
                    // closing anyway
                }
                quietly(m_conn);
                quietly(m_socket);
            }
        }

        void shutdown() {
            try {
                error("FATAL", "57P01", "Shutdown in progress", 2990);
            } catch (IOException ignored) {
                // closing anyway
            }
            cancel();
            quietly(m_socket);
        }

        void cancel() {
            Statement st = m_current;
            try {
                if (st != null) {
                    st.cancel();
                }
            } catch (SQLException ignored) {
                // it finished meanwhile
            }
        }

        synchronized void send(int type, Buf body) throws IOException {
            m_out.write(type);
            m_out.write(new Buf().i32(body.size() + 4).toByteArray());
            body.writeTo(m_out);
        }

        synchronized void sendByte(int b) throws IOException {
            m_out.write(b);
            m_out.flush();
        }

        synchronized void flush() throws IOException {
            m_out.flush();
        }

        void error(String severity, String state, String message, int code) throws IOException {
            notice('E', severity, state, message, code);
            flush();
        }

        void notice(int type, String severity, String state, String message, int code) throws IOException {
            Buf b = new Buf().field('S', severity).field('C', state == null ? "XX000" : state).field('M', message)
                    .field('V', Integer.toString(code));
            b.write(0);
            send(type, b);
        }

        void auth(int code, byte[] extra) throws IOException {
            Buf b = new Buf().i32(code);
            b.writeBytes(extra);
            send('R', b);
            flush();
        }

        void param(String name, String value) throws IOException {
            send('S', new Buf().str(name).str(value));
        }

        void complete(String tag) throws IOException {
            send('C', new Buf().str(tag));
        }

        void ready() throws IOException {
            Buf b = new Buf();
            b.write(m_autocommit || !m_inTx ? 'I' : 'T');
            send('Z', b);
            flush();
        }

        byte[] readPassword() throws IOException {
            int type = m_in.read();
            if (type < 0) {
                throw new EOFException();
            }
            byte[] body = readBody();
            if (type != 'p') {
                throw new IOException("Expected a password message, got " + (char) type);
            }
            return body;
        }

        byte[] readBody() throws IOException {
            byte[] body = new byte[m_in.readInt() - 4];
            m_in.readFully(body);
            return body;
        }

        String cstring(byte[] b, int from) {
            int end = from;
            while (end < b.length && b[end] != 0) {
                end++;
            }
            return new String(b, from, end - from, StandardCharsets.UTF_8);
        }

        private boolean startup() throws IOException {
            Map<String, String> params = new HashMap<>();
            int version;
            while (true) {
                int len = m_in.readInt();
                int code = m_in.readInt();
                if (code == CANCEL_REQUEST) {
                    int pid = m_in.readInt();
                    int key = m_in.readInt();
                    for (Session s : m_sessions) {
                        if (s != this && s.m_pid == pid && s.m_key == key) {
                            s.cancel();
                        }
                    }
                    return false;
                }
                byte[] body = new byte[len - 8];
                m_in.readFully(body);
                if (code == SSL_REQUEST) {
                    if (m_ssl == null) {
                        sendByte('N');
                        continue;
                    }
                    sendByte('S');
                    SSLSocket ssl = (SSLSocket) m_ssl.getSocketFactory().createSocket(m_socket, null, true);
                    ssl.setUseClientMode(false);
                    ssl.setWantClientAuth(true);
                    ssl.startHandshake();
                    streams(ssl);
                } else if (code == LB_REQUEST) {
                    if (m_redirect == null) {
                        sendByte('N');
                        continue;
                    }
                    // Every load-balance request goes to the one --redirect address, whereas a
                    // real server chooses a node by its load-balancing policy.
                    int colon = m_redirect.lastIndexOf(':');
                    send('Y', new Buf().i32(Integer.parseInt(m_redirect.substring(colon + 1))).str(m_redirect.substring(0, colon)));
                    flush();
                } else if ((code >>> 16) == 3) {
                    for (int pos = 0; pos < body.length && body[pos] != 0; ) {
                        String name = cstring(body, pos);
                        pos += utf8(name).length + 1;
                        String value = cstring(body, pos);
                        pos += utf8(value).length + 1;
                        params.put(name, value);
                    }
                    version = code;
                    break;
                } else {
                    error("FATAL", "08P01", "Unsupported frontend protocol " + (code >>> 16) + "." + (code & 0xffff), 3702);
                    return false;
                }
            }
            String user = m_userName = params.getOrDefault("user", "");
            m_label = params.getOrDefault("client_label", "");
            if (params.containsKey("protocol_version")) {
                version = Integer.parseInt(params.get("protocol_version").trim());
            }
            if (!authenticate(user)) {
                return false;
            }
            try {
                if (m_stopped) {
                    throw new SQLException("Shutdown in progress");
                }
                m_conn = DriverManager.getConnection(m_dbUrl);
                m_conn.setAutoCommit(false);
                timeZone(m_sessionTz);
                searchPath(m_searchPath);
            } catch (SQLException e) {
                error("FATAL", "08006", "Cannot open session: " + e.getMessage(), 2990);
                return false;
            }
            auth(0, new byte[0]);
            // The reported server version is fixed whatever engine answers, whereas a real server
            // reports its own version.
            param("server_version", "v24.1.0-0");
            param("standard_conforming_strings", "on");
            param("protocol_version", Integer.toString(Math.min(version, m_maxProtocol)));
            param("timezone", m_sessionTz);
            param("long_string_types", "on");
            send('K', new Buf().i32(m_pid).i32(m_key));
            ready();
            return true;
        }

        private boolean authenticate(String user) throws IOException {
            boolean ok;
            switch (m_auth) {
                case "md5":
                    byte[] salt = new byte[4];
                    m_random.nextBytes(salt);
                    auth(5, salt);
                    String expected = "md5" + md5Hex(utf8(md5Hex(utf8(m_password), utf8(user))), salt);
                    ok = cstring(readPassword(), 0).equals(expected) && user.equalsIgnoreCase(m_user);
                    break;
                case "oauth":
                    auth(12, new byte[0]);
                    if (introspect(cstring(readPassword(), 0))) {
                        return true;
                    }
                    error("FATAL", "28000", "OAuth authentication failed: token is not active", 5015);
                    return false;
                case "gss":
                    return gss(user);
                default:
                    auth(3, new byte[0]);
                    ok = cstring(readPassword(), 0).equals(m_password) && user.equalsIgnoreCase(m_user);
            }
            if (!ok) {
                error("FATAL", "28000", "Invalid username or password", 3781);
            }
            return ok;
        }

        private boolean introspect(String token) {
            try {
                HttpURLConnection c = (HttpURLConnection) URI.create(m_introspect).toURL().openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(utf8("token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)));
                }
                if (c.getResponseCode() != 200) {
                    return false;
                }
                try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    return o.has("active") && o.get("active").getAsBoolean();
                }
            } catch (Exception e) {
                return false;
            }
        }

        private boolean gss(String user) throws IOException {
            try {
                LoginContext lc = new LoginContext(m_gssEntry);
                lc.login();
                Subject subject = lc.getSubject();
                GSSContext ctx = Subject.doAs(subject, (PrivilegedExceptionAction<GSSContext>) () ->
                        GSSManager.getInstance().createContext((GSSCredential) null));
                auth(7, new byte[0]);
                while (!ctx.isEstablished()) {
                    byte[] in = readPassword();
                    byte[] out = Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () ->
                            ctx.acceptSecContext(in, 0, in.length));
                    if (out != null && out.length > 0) {
                        auth(8, out);
                    }
                }
                String name = ctx.getSrcName().toString();
                if (name.replaceFirst("@.*", "").equalsIgnoreCase(user)) {
                    return true;
                }
                error("FATAL", "28000", "Authentication failed for username", 2248);
            } catch (PrivilegedActionException e) {
                error("FATAL", "28000", e.getException().getMessage(), 2248);
            } catch (GSSException | LoginException e) {
                error("FATAL", "28000", e.getMessage(), 2248);
            }
            return false;
        }

        private void loop() throws IOException {
            while (true) {
                int type = m_in.read();
                if (type < 0) {
                    return;
                }
                byte[] body = readBody();
                switch (type) {
                    case 'Q': query(cstring(body, 0)); break;
                    case 'S': ready(); break;
                    case 'X': return;
                    case 'f':
                        // The client sends CopyFail only when it takes a copy to be running: that copy ends
                        error("ERROR", "57014", "COPY failed: " + cstring(body, 0), 0);
                        ready();
                        break;
                    // Extended-query messages such as Parse, Bind, Describe and Execute, and copy
                    // data too, all end here with an error. Server-side prepared statements and
                    // COPY from the client, which a real server runs, therefore fail.
                    default: error("ERROR", "08P01", "Unsupported frontend message type " + (char) type, 3702);
                }
            }
        }

        private void query(String sql) throws IOException {
            List<String> parts = split(sql);
            if (parts.isEmpty()) {
                send('I', new Buf());
            }
            for (String part : parts) {
                try {
                    if (!own(part)) {
                        h2(part);
                    }
                } catch (SQLException e) {
                    sqlError(e);
                    break;
                }
            }
            ready();
        }

        private void sqlError(SQLException e) throws IOException {
            int code = e.getErrorCode();
            if (code == 50200 || code == 40001) {
                try {
                    m_conn.rollback();
                } catch (SQLException ignored) {
                    // H2 may have rolled back already
                }
                endTransaction();
                notice('E', "ROLLBACK", e.getSQLState(), e.getMessage(), code);
            } else if (code == 57014) {
                notice('E', "ERROR", "57014", "Execution canceled by operator", 4517);
            } else {
                // H2's own SQL state and error code go out as the C and V fields, not the codes a
                // real server would send for the same failure.
                notice('E', "ERROR", e.getSQLState(), e.getMessage(), code);
            }
        }

        private void endTransaction() {
            m_inTx = false;
            m_savepoints.clear();
        }

        // Looks a savepoint up and forgets those made after it (and itself when released).
        private Savepoint savepoint(String name, boolean release) throws SQLException {
            Savepoint sp = m_savepoints.get(name);
            if (sp == null) {
                throw new SQLException("Savepoint \"" + name + "\" does not exist", "3B001", 2476);
            }
            List<String> names = new ArrayList<>(m_savepoints.keySet());
            int from = names.indexOf(name) + (release ? 0 : 1);
            names.subList(from, names.size()).forEach(m_savepoints::remove);
            return sp;
        }

        private boolean own(String sql) throws SQLException, IOException {
            Matcher m;
            if ((m = AUTOCOMMIT.matcher(sql)).matches()) {
                m_autocommit = m.group(1).equalsIgnoreCase("on");
                m_conn.setAutoCommit(m_autocommit);
                endTransaction();
                complete("SET");
            } else if ((m = ISOLATION.matcher(sql)).matches()) {
                String level = m.group(1).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
                // All four levels go to H2 as asked. A real server keeps only READ COMMITTED and
                // SERIALIZABLE, running READ UNCOMMITTED and REPEATABLE READ as those.
                m_conn.setTransactionIsolation(level.equals("read uncommitted") ? Connection.TRANSACTION_READ_UNCOMMITTED
                        : level.equals("read committed") ? Connection.TRANSACTION_READ_COMMITTED
                        : level.equals("repeatable read") ? Connection.TRANSACTION_REPEATABLE_READ
                        : Connection.TRANSACTION_SERIALIZABLE);
                complete("SET");
            } else if ((m = ACCESS.matcher(sql)).matches()) {
                m_readOnly = m.group(1).equalsIgnoreCase("only");
                complete("SET");
            } else if (LOCALE_OR_MARS.matcher(sql).matches()) {
                // Locale and MARS settings are acknowledged but have no effect, whereas a real
                // server applies them.
                complete("SET");
            } else if ((m = TIMEZONE.matcher(sql)).matches()) {
                timeZone(m.group(1).replace("''", "'"));
                param("timezone", m_sessionTz);
                complete("SET");
            } else if ((m = SET_PATH.matcher(sql)).matches()) {
                searchPath(m.group(1));
                m_searchPath = m.group(1);
                complete("SET");
            } else if (SHOW_PATH.matcher(sql).matches()) {
                oneRow(new String[] {"name", "setting"}, "search_path", m_searchPath);
                complete("SHOW");
            } else if ((m = SET_LABEL.matcher(sql)).matches()) {
                m_label = m.group(1).replace("''", "'");
                oneRow(new String[] {"set_client_label"}, "CLIENT_LABEL_SET");
                complete("SELECT 1");
            } else if (GET_LABEL.matcher(sql).matches()) {
                oneRow(new String[] {"get_client_label"}, m_label);
                complete("SELECT 1");
            } else if (COMMIT.matcher(sql).matches()) {
                m_conn.commit();
                endTransaction();
                complete("COMMIT");
            } else if (ROLLBACK.matcher(sql).matches()) {
                m_conn.rollback();
                endTransaction();
                complete("ROLLBACK");
            } else if ((m = ROLLBACK_TO.matcher(sql)).matches()) {
                m_conn.rollback(savepoint(identifier(m.group(1)), false));
                complete("ROLLBACK");
            } else if ((m = SAVEPOINT.matcher(sql)).matches()) {
                String name = identifier(m.group(1));
                Savepoint sp = m_conn.setSavepoint(name);
                m_savepoints.remove(name);
                m_savepoints.put(name, sp);
                m_inTx = true;
                complete("SAVEPOINT");
            } else if ((m = RELEASE.matcher(sql)).matches()) {
                m_conn.releaseSavepoint(savepoint(identifier(m.group(1)), true));
                complete("RELEASE");
            } else {
                return false;
            }
            return true;
        }

        private void timeZone(String zone) throws SQLException {
            try (Statement st = m_conn.createStatement()) {
                st.execute("set time zone '" + zone.replace("'", "''") + "'");
            }
            m_sessionTz = zone;
        }

        // H2 looks names up in the path's schemas that exist, in order; $user is the session's user
        private void searchPath(String path) throws SQLException {
            List<String> schemas = new ArrayList<>();
            try (PreparedStatement ps = m_conn.prepareStatement(
                    "select schema_name from information_schema.schemata where upper(schema_name) = upper(?)")) {
                for (String piece : path.split(",")) {
                    ps.setString(1, identifier(piece).replace("$user", m_userName));
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            schemas.add("\"" + rs.getString(1).replace("\"", "\"\"") + "\"");
                        }
                    }
                }
            }
            if (!schemas.isEmpty()) {
                try (Statement st = m_conn.createStatement()) {
                    st.execute("set schema " + schemas.get(0));
                    st.execute("set schema_search_path " + String.join(", ", schemas));
                }
            }
        }

        private void oneRow(String[] names, String... values) throws IOException {
            Buf t = new Buf().i16(names.length);
            for (String n : names) {
                t.str(n).i32(0).i16(0).i32(9).i16(-1).i32(-1).i16(0);
            }
            send('T', t);
            Buf d = new Buf().i16(values.length);
            for (String v : values) {
                d.value(utf8(v));
            }
            send('D', d);
        }

        private void h2(String sql) throws SQLException, IOException {
            String word = sql.replaceFirst("^[\\s(]+", "").split("[\\s(]", 2)[0].toLowerCase(Locale.ROOT);
            if (m_readOnly && !QUERY_WORDS.contains(word)) {
                throw new SQLException("Cannot issue this command in a read-only transaction", "25006", 2983);
            }
            Statement st = m_conn.createStatement();
            m_current = st;
            m_inTx = true;
            try {
                if (st.execute(sql)) {
                    try (ResultSet rs = st.getResultSet()) {
                        rows(rs);
                    }
                } else {
                    complete(tag(sql, st.getUpdateCount()));
                }
            } finally {
                m_current = null;
                st.close();
            }
        }

        private void rows(ResultSet rs) throws SQLException, IOException {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            int[] oids = new int[n];
            Buf t = new Buf().i16(n);
            for (int i = 0; i < n; i++) {
                int[] type = type(md, i + 1);
                oids[i] = type[0];
                t.str(md.getColumnLabel(i + 1)).i32(0).i16(0).i32(type[0]).i16(-1).i32(type[1]).i16(0);
            }
            send('T', t);
            int count = 0;
            ZoneId zone = ZoneId.of(m_sessionTz);
            for (; rs.next(); count++) {
                Buf d = new Buf().i16(n);
                for (int i = 0; i < n; i++) {
                    d.value(value(rs, i + 1, oids[i], zone));
                }
                send('D', d);
            }
            complete("SELECT " + count);
        }
    }

    // Type OID and type modifier of a result column.
    private static int[] type(ResultSetMetaData md, int i) throws SQLException {
        String name = md.getColumnTypeName(i).toUpperCase(Locale.ROOT);
        switch (name) {
            case "INTERVAL YEAR": return new int[] {114, 4 << 16};
            case "INTERVAL MONTH": return new int[] {114, 2 << 16};
            case "INTERVAL YEAR TO MONTH": return new int[] {114, 6 << 16};
            case "UUID": return new int[] {20, -1};
            case "DECFLOAT": return new int[] {7, -1};
            default:
        }
        if (name.startsWith("INTERVAL")) {
            return new int[] {14, -1};
        } else if (name.startsWith("ROW")) {
            return new int[] {300, -1};
        }
        switch (md.getColumnType(i)) {
            case Types.BOOLEAN: case Types.BIT: return new int[] {5, -1};
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: return new int[] {6, -1};
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return new int[] {7, -1};
            case Types.CHAR: return new int[] {8, -1};
            case Types.CLOB: return new int[] {115, -1};
            case Types.DATE: return new int[] {10, -1};
            case Types.TIME: return new int[] {11, -1};
            case Types.TIME_WITH_TIMEZONE: return new int[] {15, -1};
            case Types.TIMESTAMP: return new int[] {12, -1};
            case Types.TIMESTAMP_WITH_TIMEZONE: return new int[] {13, -1};
            case Types.NUMERIC: case Types.DECIMAL: return new int[] {16, ((md.getPrecision(i) << 16) | md.getScale(i)) + 4};
            case Types.VARBINARY: return new int[] {17, -1};
            case Types.BINARY: return new int[] {117, -1};
            case Types.BLOB: return new int[] {116, -1};
            default: return new int[] {9, -1};
        }
    }

    // Text form (raw bytes for binary types) of a column value, a timestamptz in the session's zone; null for NULL.
    private static byte[] value(ResultSet rs, int i, int oid, ZoneId zone) throws SQLException {
        Object o = rs.getObject(i);
        if (o == null) {
            return null;
        }
        switch (oid) {
            case 5: return utf8(rs.getBoolean(i) ? "t" : "f");
            case 10: return utf8(date(rs.getObject(i, LocalDate.class), ""));
            case 11: return utf8(time(rs.getObject(i, LocalTime.class)));
            case 15: {
                OffsetTime t = rs.getObject(i, OffsetTime.class);
                return utf8(time(t.toLocalTime()) + offset(t.getOffset()));
            }
            case 12: {
                LocalDateTime t = rs.getObject(i, LocalDateTime.class);
                return utf8(date(t.toLocalDate(), " " + time(t.toLocalTime())));
            }
            case 13: {
                OffsetDateTime t = rs.getObject(i, OffsetDateTime.class).atZoneSameInstant(zone).toOffsetDateTime();
                return utf8(date(t.toLocalDate(), " " + time(t.toLocalTime()) + offset(t.getOffset())));
            }
            case 16: return utf8(rs.getBigDecimal(i).toPlainString());
            case 17: case 116: case 117: return rs.getBytes(i);
            case 14: case 114: {
                String s = rs.getString(i);
                int a = s.indexOf('\'');
                int b = s.lastIndexOf('\'');
                return utf8(a >= 0 && b > a ? s.substring(a + 1, b) : s);
            }
            case 300: return utf8(row(o).toString());
            default: return utf8(rs.getString(i));
        }
    }

    // H2 gives a ROW value as a one-row ResultSet whose columns are the row's fields.
    private static JsonObject row(Object o) throws SQLException {
        JsonObject json = new JsonObject();
        if (!(o instanceof ResultSet) || !((ResultSet) o).next()) {
            return json;
        }
        ResultSet r = (ResultSet) o;
        ResultSetMetaData md = r.getMetaData();
        for (int j = 1; j <= md.getColumnCount(); j++) {
            Object v = r.getObject(j);
            String name = md.getColumnLabel(j);
            if (v == null) {
                json.add(name, JsonNull.INSTANCE);
            } else if (v instanceof Number) {
                json.add(name, new JsonPrimitive((Number) v));
            } else if (v instanceof Boolean) {
                json.add(name, new JsonPrimitive((Boolean) v));
            } else if (v instanceof ResultSet) {
                json.add(name, row(v));
            } else {
                json.add(name, new JsonPrimitive(r.getString(j)));
            }
        }
        return json;
    }

    // The date, then the rest (time and offset), then " BC" for a year before 1
    private static String date(LocalDate d, String rest) {
        int y = d.getYear();
        return String.format("%04d-%02d-%02d%s%s", y > 0 ? y : 1 - y, d.getMonthValue(), d.getDayOfMonth(), rest, y > 0 ? "" : " BC");
    }

    private static String time(LocalTime t) {
        String s = String.format("%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond());
        String f = String.format("%09d", t.getNano()).substring(0, 6).replaceAll("0+$", "");
        return f.isEmpty() ? s : s + "." + f;
    }

    private static String offset(ZoneOffset z) {
        int secs = z.getTotalSeconds();
        int abs = Math.abs(secs);
        String s = String.format("%s%02d:%02d", secs < 0 ? "-" : "+", abs / 3600, abs / 60 % 60);
        return abs % 60 == 0 ? s : s + String.format(":%02d", abs % 60);
    }
}
