/*
 * Owns the socket to one server and frames every message the connection exchanges with it.
 * initSession must succeed first: it connects, may follow one load-balance redirect, may upgrade
 * to TLS, sends the startup packet, and answers authentication requests until ReadyForQuery. Along
 * the way it keeps the backend pid and key that cancelCurrentStatement reuses on a separate
 * socket. Afterwards sendMessage and sendQuery write and readMessage reads, while readRaw absorbs
 * ParameterStatus and notice messages and pushes the settings into the VConnection. After login,
 * I/O failures reach callers as ErrorException, with the IOException as cause.
 */
package com.nortebex.io;

import com.nortebex.core.AddressList;
import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.security.KeyStoreResolver;
import com.nortebex.security.TLSMode;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.InvalidAuthorizationException;
import com.nortebex.util.ProtocolUtils;
import com.nortebex.util.ServerErrorData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

// The connection's socket to the server: login, messages, cancel (PostgreSQL protocol 3 with Vertica's additions)
public class ProtocolStream {

    /**
     * 3 << 16, which puts major version 3 in the high 16 bits and minor 0 in the low ones; it and
     * the request codes below go out through writeRequest, where a typed message would carry its
     * type byte.
     */
    private static final int PROTOCOL_3_0 = 196608;
    private static final int SSL_REQUEST = 80877103;
    private static final int CANCEL_REQUEST = 80877102;
    private static final int LOAD_BALANCE_REQUEST = 80936960;
    /**
     * Codes read as the first int of an 'R' message; AUTH_OK needs no reply, and AUTH_GSS_CONTINUE
     * only arrives inside authenticateGSS.
     */
    private static final int AUTH_OK = 0;
    private static final int AUTH_CLEARTEXT = 3;
    private static final int AUTH_MD5 = 5;
    private static final int AUTH_GSS = 7;
    private static final int AUTH_GSS_CONTINUE = 8;
    private static final int AUTH_OAUTH = 12;
    private static final String KERBEROS_V5 = "1.2.840.113554.1.2.2";

    private final VConnection m_conn;
    private final DSILogger m_log;
    /**
     * Replaced by connectSocket after a load-balance redirect and by startTLS with its TLS
     * wrapper; openStreams follows each replacement so that m_in and m_out use the current socket.
     */
    private Socket m_socket;
    /**
     * The address actually connected, after any redirect: startTLS takes the host for the
     * handshake and name check from it, and cancelCurrentStatement connects to it.
     */
    private InetSocketAddress m_address;
    private DataInputStream m_in;
    private DataOutputStream m_out;
    /**
     * Set from the 'K' message during login; it stays 0 if none arrived, and a cancel then sends
     * zeros.
     */
    private int m_backendPid;
    private int m_backendKey;
    /**
     * Only a flag: enableOpenChecking sets it, and nothing here clears it.
     */
    private boolean m_openChecking;

    /**
     * Opens nothing; m_socket, m_in and m_out stay null until initSession, so every call except
     * close needs a successful initSession first.
     */
    public ProtocolStream(VConnection conn) {
        m_conn = conn;
        m_log = conn.getConnectionLog();
    }

    public void initSession(String password) throws IOException, BadAuthException, InvalidAuthorizationException, ErrorException {
        AddressList addressList = m_conn.getAddressList();
        try {
            // Only the address list's current entry is tried, and an I/O failure anywhere below
            // marks that entry failed.
            connectSocket(addressList.getAddress());
            if (m_conn.getConnectionLoadBalance()) {
                requestLoadBalance();
            }
            if (m_conn.getTLSMode() != TLSMode.DISABLE) {
                writeRequest(SSL_REQUEST, new byte[0]);
                // The answer to the TLS request is one bare byte rather than a framed message, so
                // it is read directly; -1 at end of stream counts as a refusal.
                int answer = m_in.read();
                if (answer == 'S') {
                    startTLS(m_conn.getTLSMode());
                } else if (m_conn.getTLSMode() != TLSMode.PREFER) {
                    throw new SSLException("The server does not support TLS (tlsmode " + m_conn.getTLSMode() + ")");
                }
            }
            // The startup body is NUL-terminated name and value strings in alternation, followed
            // by one extra zero byte that ends the list.
            ByteArrayOutputStream startup = new ByteArrayOutputStream();
            writeStrings(startup, "user", m_conn.getUser(), "database", m_conn.getDatabaseName(), "client_label", m_conn.getSessionLabel(),
                    "protocol_version", String.valueOf(m_conn.getFixedProtocolVersion()));
            startup.write(0);
            writeRequest(PROTOCOL_3_0, startup.toByteArray());
            authenticate(password);
            // The login timeout covered connect, TLS and authentication; from here on, reads use
            // the network timeout, passed on unchanged.
            m_socket.setSoTimeout(m_conn.getNetworkTimeout());
        } catch (IOException e) {
            addressList.setCurrentFailed();
            close();
            throw e;
        }
    }

    private void connectSocket(InetSocketAddress address) throws IOException {
        LogUtilities.logDebug("Connecting to " + address, m_log);
        String factoryName = m_conn.getSocketFactoryName();
        // An empty name uses the platform default; otherwise the named class is built through its
        // no-argument constructor and must be a SocketFactory, or the cast throws
        // ClassCastException.
        SocketFactory factory = factoryName.isEmpty() ? SocketFactory.getDefault() : (SocketFactory) instantiate(factoryName);
        int bufferSize = m_conn.getNetworkBufferSize();
        m_address = address;
        m_socket = factory.createSocket();
        // The same size serves the socket buffers here and the stream buffers in openStreams.
        m_socket.setReceiveBufferSize(bufferSize);
        m_socket.setSendBufferSize(bufferSize);
        m_socket.setTcpNoDelay(true);
        // The login timeout is multiplied by 1000, so it is in seconds: 10 gives 10000 ms for the
        // connect and for each read until initSession resets it, and 0 means no limit.
        m_socket.connect(address, m_conn.getLoginNetworkTimeout() * 1000);
        m_socket.setSoTimeout(m_conn.getLoginNetworkTimeout() * 1000);
        openStreams();
    }

    private void openStreams() throws IOException {
        // New buffered streams over whichever socket is current; this runs after every socket
        // replacement so that no reads or writes go to an abandoned socket.
        m_in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream(), m_conn.getNetworkBufferSize()));
        m_out = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream(), m_conn.getNetworkBufferSize()));
    }

    // The server answers 'Y' with the node to use instead, or 'N'
    private void requestLoadBalance() throws IOException {
        writeRequest(LOAD_BALANCE_REQUEST, new byte[0]);
        int answer = m_in.read();
        if (answer == 'Y') {
            // The length counts its own 4 bytes. The body holds the port as an int, then the host
            // as a NUL-terminated string: host db2 on port 5433 gives 4 + 4 = 8 body bytes and a
            // length of 12.
            byte[] body = new byte[m_in.readInt() - 4];
            m_in.readFully(body);
            ResponseMessage redirect = new ResponseMessage('Y', body);
            int port = redirect.readInt();
            String host = redirect.readString();
            LogUtilities.logInfo("Load balancing redirects the connection to " + host + ":" + port, m_log);
            // The first connection is closed before the new node is dialled, and connectSocket
            // overwrites m_address, so TLS and later cancels use the redirected node; the new node
            // is not asked to balance again.
            m_socket.close();
            connectSocket(new InetSocketAddress(host, port));
        } else if (answer != 'N') {
            // Any other byte, including -1 at end of stream, is a protocol error.
            throw new IOException("Unexpected answer to the load balance request: " + answer);
        }
    }

    private void startTLS(TLSMode mode) throws IOException {
        // getHostString gives the host as it was given, without a reverse lookup; it is used for
        // the TLS session and for the VERIFY_FULL name check.
        String host = m_address.getHostString();
        SSLSocketFactory factory;
        // A named SSLSocketFactory replaces all of the key and trust store setup below, so the
        // mode then only decides whether the host name is checked afterwards.
        if (!m_conn.getSSLSocketFactoryName().isEmpty()) {
            factory = (SSLSocketFactory) instantiate(m_conn.getSSLSocketFactoryName());
        } else {
            try {
                KeyManager[] keyManagers = null;
                KeyStoreResolver keyStore = m_conn.getKeyStoreResolver();
                KeyStore keys = keyStore.getKeyStore();
                // A client certificate is offered only when the resolver returns a key store;
                // otherwise null key managers are passed to SSLContext.init.
                if (keys != null) {
                    KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    keyFactory.init(keys, keyStore.getPasswordChars());
                    keyManagers = keyFactory.getKeyManagers();
                }
                TrustManager[] trustManagers;
                if (mode == TLSMode.VERIFY_CA || mode == TLSMode.VERIFY_FULL) {
                    TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // The trust store comes from its resolver, and a null store makes
                    // TrustManagerFactory fall back to the JVM's default trust store.
                    trustFactory.init(m_conn.getTrustStoreResolver().getKeyStore());
                    trustManagers = trustFactory.getTrustManagers();
                } else {
                    // require and prefer encrypt without checking the certificate
                    trustManagers = new TrustManager[]{new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }};
                }
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, trustManagers, null);
                factory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // Wrapping the error in SSLException keeps the failure an IOException, so
                // initSession marks the address failed.
                throw new SSLException("Cannot set up TLS: " + e.getMessage(), e);
            }
        }
        // Layers TLS over the socket that is already connected; autoClose true makes closing the
        // TLS socket close the plain one too.
        SSLSocket socket = (SSLSocket) factory.createSocket(m_socket, host, m_address.getPort(), true);
        // An explicit handshake makes certificate and protocol failures appear here rather than at
        // the first write.
        socket.startHandshake();
        if (mode == TLSMode.VERIFY_FULL
                && !((HostnameVerifier) instantiate(m_conn.getHostnameVerifier())).verify(host, socket.getSession())) {
            throw new SSLPeerUnverifiedException("The server's certificate does not match the host name " + host);
        }
        // The plain socket is replaced only after the handshake and any name check have succeeded.
        m_socket = socket;
        openStreams();
    }

    /**
     * The class needs an accessible no-argument constructor. Any reflective failure becomes an
     * IOException carrying the class name, while an instance of the wrong type fails only at the
     * caller's cast.
     */
    private static Object instantiate(String className) throws IOException {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create an instance of " + className + ": " + e, e);
        }
    }

    private void authenticate(String password) throws IOException, ErrorException {
        // Loops until ReadyForQuery: 'K' supplies the cancel key, and messages of any other type
        // are skipped.
        while (true) {
            ResponseMessage message = readLoginMessage();
            if (message.getType() == 'R') {
                int code = message.readInt();
                if (code == AUTH_CLEARTEXT) {
                    send('p', cString(password));
                } else if (code == AUTH_MD5) {
                    // The inner digest is the hex MD5 of the password followed by the user name.
                    String inner = md5Hex(cBytes(password + m_conn.getUser()));
                    // The outer digest is the hex MD5 of the inner hex text followed by the 4-byte
                    // salt from the request; it is sent as md5 plus 32 hex digits, 35 characters
                    // before the terminator.
                    send('p', cString("md5" + md5Hex(cBytes(inner), message.readBytes(4))));
                } else if (code == AUTH_OAUTH) {
                    // The OAuth access token travels in the same password message that carries a
                    // cleartext password.
                    send('p', cString(m_conn.getOAuthAccessToken()));
                } else if (code == AUTH_GSS) {
                    authenticateGSS(password);
                } else if (code != AUTH_OK) {
                    // Unknown codes end the login with native code 101.
                    throw new BadAuthException(DiagState.DIAG_INVALID_AUTH_SPEC, 101, "Unsupported authentication method " + code);
                }
                // send only buffers, so each answer is flushed before the next read waits for the
                // server.
                m_out.flush();
            } else if (message.getType() == 'K') {
                m_backendPid = message.readInt();
                m_backendKey = message.readInt();
            } else if (message.getType() == 'Z') {
                // The transaction state byte of the first ReadyForQuery is handed to the
                // connection before login returns.
                m_conn.setServerTxnState(((ReadyForQueryResponseMessage) message).getTxnState(), false, false);
                return;
            }
        }
    }

    // A login error ends the login: InvalidAuthorizationException while an OAuth token is in use, else BadAuthException
    private ResponseMessage readLoginMessage() throws IOException, ErrorException {
        ResponseMessage message = readRaw();
        if (message.getType() == 'E') {
            ServerErrorData error = new ServerErrorData(message);
            // The server error is recorded on the connection before the exception is thrown.
            m_conn.setCurrentServerErrorData(error);
            // Closing here means no caller has to clean up after a rejected login.
            close();
            String token = m_conn.getOAuthAccessToken();
            if (token != null && !token.isEmpty()) {
                throw new InvalidAuthorizationException(error.toString());
            }
            throw new BadAuthException(DiagState.DIAG_INVALID_AUTH_SPEC, error.getErrorCode(), error.toString());
        }
        return message;
    }

    // Kerberos through JAAS (entry jaasconfigname) and GSS-API, for the service kerberosservicename@kerberoshostname
    private void authenticateGSS(final String password) throws IOException, ErrorException {
        try {
            // The callback answers name prompts with the connection's user and password prompts
            // with the given password; other callbacks are left unanswered.
            LoginContext login = new LoginContext(m_conn.getJAASConfigName(), new CallbackHandler() {
                public void handle(Callback[] callbacks) {
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            ((NameCallback) callback).setName(m_conn.getUser());
                        } else if (callback instanceof PasswordCallback) {
                            ((PasswordCallback) callback).setPassword(password.toCharArray());
                        }
                    }
                }
            });
            login.login();
            // The GSS exchange runs as the logged-in subject, so GSS-API uses the Kerberos
            // credentials just obtained.
            Subject.doAs(login.getSubject(), new PrivilegedExceptionAction<Void>() {
                public Void run() throws Exception {
                    GSSManager manager = GSSManager.getInstance();
                    GSSName service = manager.createName(m_conn.getKerberosServiceName() + "@" + m_conn.getKerberosHostName(),
                            GSSName.NT_HOSTBASED_SERVICE);
                    GSSContext context = manager.createContext(service, new Oid(KERBEROS_V5), null, GSSContext.DEFAULT_LIFETIME);
                    // The first initSecContext call gets an empty token because the client speaks
                    // first.
                    byte[] token = new byte[0];
                    while (true) {
                        byte[] answer = context.initSecContext(token, 0, token.length);
                        // A null answer means there is nothing to send this round.
                        if (answer != null) {
                            send('p', answer);
                            m_out.flush();
                        }
                        // Once the context is established the exchange ends, and authenticate goes
                        // on to read the server's final verdict.
                        if (context.isEstablished()) {
                            return null;
                        }
                        ResponseMessage message = readLoginMessage();
                        // Every further server step must be an 'R' carrying AUTH_GSS_CONTINUE, and
                        // its remaining body is the next input token. A server error arrives
                        // through readLoginMessage as BadAuthException or
                        // InvalidAuthorizationException.
                        if (message.getType() != 'R' || message.readInt() != AUTH_GSS_CONTINUE) {
                            throw new IOException("Unexpected message during GSS authentication: " + message.getType());
                        }
                        token = message.readRemaining();
                    }
                }
            });
        } catch (LoginException e) {
            throw new BadAuthException(DiagState.DIAG_INVALID_AUTH_SPEC, 101, "Kerberos login failed: " + e.getMessage());
        } catch (PrivilegedActionException e) {
            // Exceptions thrown inside the action arrive wrapped. IOException and ErrorException
            // keep their type, so callers see them as thrown, while others such as GSSException
            // become BadAuthException.
            Exception cause = e.getException();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof ErrorException) {
                throw (ErrorException) cause;
            }
            throw new BadAuthException(DiagState.DIAG_INVALID_AUTH_SPEC, 101, "GSS authentication failed: " + cause.getMessage());
        }
    }

    private static String md5Hex(byte[]... parts) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (byte[] part : parts) {
                digest.update(part);
            }
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so 16 bytes give 32 characters;
            // the mask maps signed bytes to 0..255, e.g. -1 to 255, written as ff.
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Every string sent is encoded here with the connection's charset, the same one
     * ResponseMessage.readString decodes with.
     */
    private static byte[] cBytes(String value) throws IOException {
        return value.getBytes(VConnection.VERTICA_CHARSET);
    }

    /**
     * The terminator is appended before encoding, so it becomes a single zero byte.
     */
    private static byte[] cString(String value) throws IOException {
        return cBytes(value + '\0');
    }

    private static void writeStrings(ByteArrayOutputStream out, String... values) throws IOException {
        for (String value : values) {
            out.write(cString(value));
        }
    }

    // An untyped request: length, code, body
    private void writeRequest(int code, byte[] body) throws IOException {
        // The length counts itself and the code, hence 8 plus the body, and an empty body gives
        // just the two ints 8 and the code. The request is flushed at once because each caller
        // waits for the reply.
        m_out.writeInt(8 + body.length);
        m_out.writeInt(code);
        m_out.write(body);
        m_out.flush();
    }

    /**
     * The type byte stays outside the length, which counts its own 4 bytes plus the body: a Sync
     * with an empty body is 'S' then 4. Nothing is flushed here, so callers flush when a reply is
     * due.
     */
    private void send(char type, byte[] body) throws IOException {
        m_out.writeByte(type);
        m_out.writeInt(4 + body.length);
        m_out.write(body);
    }

    private ResponseMessage readRaw() throws IOException {
        while (true) {
            char type = (char) m_in.readUnsignedByte();
            // The length includes its own 4 bytes, so the body is 4 shorter.
            byte[] body = new byte[m_in.readInt() - 4];
            m_in.readFully(body);
            // ReadyForQuery gets its own subclass so callers can cast it and read the transaction
            // state.
            ResponseMessage message = type == 'Z' ? new ReadyForQueryResponseMessage(body) : new ResponseMessage(type, body);
            // ParameterStatus and NoticeResponse can arrive between any other messages; they are
            // absorbed here and never reach the caller.
            if (type == 'S') {
                setParameter(message.readString(), message.readString());
            } else if (type == 'N') {
                LogUtilities.logInfo("Server notice: " + new ServerErrorData(message), m_log);
            } else {
                return message;
            }
        }
    }

    /**
     * Only the listed parameters change the connection; any other parameter is just logged.
     */
    private void setParameter(String name, String value) {
        LogUtilities.logDebug("Server parameter " + name + " = " + value, m_log);
        if (name.equals("server_version")) {
            m_conn.setServerVersion(value);
        } else if (name.equals("standard_conforming_strings")) {
            m_conn.setUseStandardConformingStrings(value.equalsIgnoreCase("on"));
        } else if (name.equals("protocol_version")) {
            // A non-numeric value throws NumberFormatException, which is not an IOException and so
            // passes through readMessage unwrapped.
            m_conn.setEffectiveProtocolVersion(ProtocolUtils.protocolIntToStr(Integer.parseInt(value)));
        } else if (name.equals("timezone")) {
            m_conn.updateSessionTimezone(value);
        } else if (name.equals("long_string_types")) {
            m_conn.setLongStringsEnabled(value.equalsIgnoreCase("on"));
        }
    }

    /**
     * Native code 101, with the original IOException as the cause and its text in the message.
     */
    private ErrorException communicationError(IOException e) {
        return new ErrorException(DiagState.DIAG_GENERAL_ERROR, 101, "Communication with the server failed: " + e, e);
    }

    // The next message, ParameterStatus and NoticeResponse handled on the way
    public ResponseMessage readMessage() throws ErrorException {
        try {
            return readRaw();
        } catch (IOException e) {
            throw communicationError(e);
        }
    }

    /**
     * Only buffers the message, which goes out at the next flush or sendQuery, so several messages
     * can go out with one flush.
     */
    public void sendMessage(RequestMessage message) throws ErrorException {
        try {
            send(message.getType(), message.getBody());
        } catch (IOException e) {
            throw communicationError(e);
        }
    }

    /**
     * A simple query is flushed at once because its results are read next.
     */
    public void sendQuery(String sql) throws ErrorException {
        try {
            send('Q', cString(sql));
            m_out.flush();
        } catch (IOException e) {
            throw communicationError(e);
        }
    }

    public void flush() throws ErrorException {
        try {
            m_out.flush();
        } catch (IOException e) {
            throw communicationError(e);
        }
    }

    // Reads up to the next ReadyForQuery, after a Sync when sync is set, and returns it
    public ResponseMessage resetProtocolState(String reason, boolean sync) throws ErrorException {
        LogUtilities.logDebug(reason, m_log);
        try {
            if (sync) {
                // An outgoing 'S' is Sync, while an incoming 'S' is ParameterStatus, which readRaw
                // absorbs.
                send('S', new byte[0]);
            }
            m_out.flush();
            ResponseMessage message = readRaw();
            // Everything before ReadyForQuery is discarded and errors are only logged; the
            // returned message lets the caller read the transaction state.
            while (message.getType() != 'Z') {
                if (message.getType() == 'E') {
                    LogUtilities.logWarning("Server error while resynchronising: " + new ServerErrorData(message), m_log);
                }
                message = readRaw();
            }
            return message;
        } catch (IOException e) {
            throw communicationError(e);
        }
    }

    // The cancel request goes on a new socket with the backend key
    public void cancelCurrentStatement() throws ErrorException {
        LogUtilities.logInfo("Cancelling the current statement of backend " + m_backendPid, m_log);
        // A plain socket with no factory, TLS or timeout; try-with-resources closes it right after
        // the request, and no reply is read.
        try (Socket socket = new Socket()) {
            socket.connect(m_address);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // 16 bytes: the length itself, the request code, the backend pid and the key.
            out.writeInt(16);
            out.writeInt(CANCEL_REQUEST);
            out.writeInt(m_backendPid);
            out.writeInt(m_backendKey);
            out.flush();
        } catch (IOException e) {
            throw communicationError(e);
        }
    }

    public void enableOpenChecking() {
        m_openChecking = true;
    }

    public boolean isOpenChecking() {
        return m_openChecking;
    }

    /**
     * Socket timeouts are in milliseconds, and 0 means waiting without limit.
     */
    public void setNetworkTimeout(int timeout) throws IOException {
        m_socket.setSoTimeout(timeout);
    }

    public void close() {
        try {
            // The socket is null before the first connect; closing a socket also closes its
            // streams, and closing it a second time has no effect.
            if (m_socket != null) {
                m_socket.close();
            }
        } catch (IOException e) {
            // A failure to close is only logged and is not thrown.
            LogUtilities.logWarning("Closing the socket failed: " + e, m_log);
        }
    }
}
