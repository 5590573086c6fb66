/*
 * Tests the LDAP plug-in against an in-memory UnboundID directory server that is started once for
 * the class, seeded from an LDIF file and reached on a free loopback port. Each test loads its
 * plug-in through PluginLoader with this test's settings and store maps, and a test mediator
 * records the EMIT_EVENT and HANDLE_EXCEPTION notifications the plug-in sends. Helpers build
 * connection settings and queries, and reduce users to "name[roles]" strings so that sets compare
 * directly. Open connections are counted from the server's access log, so a test can check that
 * authentication closes what it opens. Work the plug-in does in the background, such as connecting
 * on load or polling, is checked by retrying a condition with await.
 */
package com.obmevan.sso.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.agents.configuration_module.PluginLoader;
import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.plugins.ui.events.UIExtensionEvent;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

class LDAPPluginTest {

    static final String PEOPLE = "ou=people,dc=example,dc=com";
    static final String ADMIN_DN = "cn=admin,dc=example,dc=com";
    static final String PERSON = "(objectClass=inetOrgPerson)";
    /**
     * Net count of open client connections, kept by the access-log handler of every server built
     * from directoryConfig; it is static so that all of those servers add to the one counter.
     */
    static final AtomicInteger OPEN_CONNECTIONS = new AtomicInteger();
    static InMemoryDirectoryServer _server;
    /**
     * These maps and the list are instance fields, so JUnit's default of one instance per test
     * method gives each test empty ones; a later load in the same test reuses them and sees what
     * earlier loads left.
     */
    final Map<String, Object> _settings = Maps.newConcurrentMap();
    final Map<String, Object> _store = Maps.newConcurrentMap();
    /**
     * Copy-on-write so that the test thread can read it while notifications from the plug-in's
     * poll thread are being added.
     */
    final List<INotification> _notifications = Lists.newCopyOnWriteArrayList();
    LDAPPlugin _plugin;

    /**
     * Port 0 lets the operating system choose a free port, which callers read back with
     * getListenPort.
     */
    static InMemoryDirectoryServerConfig directoryConfig() throws Exception {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");

        config.addAdditionalBindCredentials(ADMIN_DN, "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.setAccessLogHandler(new StreamHandler() {
            @Override
            public void publish(final LogRecord record) {
                // A connect message adds one and a disconnect message subtracts one. " DISCONNECT
                // " does not contain " CONNECT ", because the character before CONNECT is 'S'
                // rather than a space, so a disconnect never counts as both.
                OPEN_CONNECTIONS.addAndGet(record.getMessage().contains(" CONNECT ") ? 1 : record.getMessage().contains(" DISCONNECT ") ? -1 : 0);
            }
        });
        return config;
    }

    static InMemoryDirectoryServer startDirectory(final InMemoryDirectoryServerConfig config) throws Exception {
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);

        // Passing true clears any existing entries before the import, which runs before
        // startListening so that no client can see an empty tree.
        server.importFromLDIF(true, "stubs/directory.ldif");
        server.startListening();
        return server;
    }

    @BeforeAll
    static void startServer() throws Exception {
        _server = startDirectory(directoryConfig());
    }

    @AfterAll
    static void stopServer() {
        _server.shutDown(true);
    }

    /**
     * The given settings are merged into the map rather than replacing it, so keys from an earlier
     * load stay; several tests rely on this to change one setting and load again. The recording
     * mediator is registered only after the loader's constructor has run the plug-in's load
     * method, so notifications sent during that call are not recorded.
     */
    LDAPPlugin load(final Map<String, Object> settings) throws Exception {
        _settings.putAll(settings);
        final PluginLoader loader = new PluginLoader(_settings, _store, System.out);

        loader.getFacade().registerMediator(new Mediator("test") {
            @Override
            public String[] listNotificationInterests() {
                return new String[]{"EMIT_EVENT", "HANDLE_EXCEPTION"};
            }

            @Override
            public void handleNotification(final INotification notification) {
                _notifications.add(notification);
            }
        });
        return _plugin = loader.getPlugin();
    }

    /**
     * Wrapped in a HashMap so that callers can add keys such as "enabled"; putting into the
     * ImmutableMap itself would throw.
     */
    static Map<String, Object> server(final int port, final String password) {
        return Maps.newHashMap(ImmutableMap.of("host", "localhost", "port", port, "admin-dn", ADMIN_DN, "admin-password", password));
    }

    LDAPPlugin connected() throws Exception {
        load(server(_server.getListenPort(), "secret")).connect();
        return _plugin;
    }

    /**
     * Id 0 stands for a new query. The store test below expects added queries to be numbered 1, 2,
     * 3 in order.
     */
    static LDAPPlugin.Query query(final String role, final String filter, final String userField, final String passwordField) {
        return new LDAPPlugin.Query(0, role, PEOPLE, filter, userField, passwordField);
    }

    /**
     * Example: user "alice" with the single role staff gives "alice[staff]".
     */
    static Set<String> names(final Set<LDAPPlugin.LDAPUser> users) {
        return users.stream().map(user -> user.getUsername() + user.getRoles()).collect(Collectors.toSet());
    }

    /**
     * Up to 200 tries 50 ms apart, which is about 10 seconds. The final check turns a timeout into
     * a failed assertion instead of ending silently.
     */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 200 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void loadRestoresStoredQueriesAndConnectsWhenEnabled() throws Exception {
        // A stored query is a map under the key "queries[<id>]". Fields missing from it, here the
        // user and password fields, come back as null in the restored Query.
        _store.put("queries[4]", ImmutableMap.of("id", 4, "role", "staff", "dn", PEOPLE, "filter", "(uid=alice)"));
        final Map<String, Object> settings = server(_server.getListenPort(), "secret");
        settings.put("enabled", true);
        load(settings);

        assertEquals(Set.of(new LDAPPlugin.Query(4, "staff", PEOPLE, "(uid=alice)", null, null)), _plugin.getQueries());
        // Connecting when enabled happens in the background, hence await. With no user field in
        // the query and no default, the expected name is the entry's full name rather than its
        // uid.
        await(() -> _plugin.isConnected() && names(_plugin.getUsers()).equals(Set.of("Alice Archer[staff]")));
    }

    @Test
    void settingsReportDefaultsAndTakeKnownKeysOnly() throws Exception {
        assertEquals(ImmutableMap.of("enabled", false, "host", "", "port", -1, "use-ssl", false, "use-tls", false,
                "admin-dn", "", "admin-password", "", "default-username-field", "", "default-password-field", "",
                "poll-period-sec", -1L), load(Map.of()).getConfig());

        // setConfig returns the resulting config, which keeps known keys and drops any others.
        final Map<String, ?> config = _plugin.setConfig(ImmutableMap.of("port", 1389, "unknown", "x"));
        assertEquals(1389, config.get("port"));
        assertFalse(config.containsKey("unknown"));
        assertFalse(_plugin.isConnected());
    }

    @Test
    void enablingSettingsConnectsAndPollsAndChangingThemStops() throws Exception {
        final Map<String, Object> settings = server(_server.getListenPort(), "secret");
        settings.put("enabled", true);
        load(Map.of()).setConfig(settings);
        // Enabling through setConfig also connects in the background.
        await(() -> _plugin.getConnectionStatus().isAuthenticated());

        _plugin.setConfig(ImmutableMap.of("enabled", false));
        // Disabling disconnects before setConfig returns, since this is checked without waiting.
        assertFalse(_plugin.isConnected());
    }

    @Test
    void connectBindsAsAdminAndEmitsEachStatusChange() throws Exception {
        connected().addQuery(query("staff", PERSON, "uid", null));
        assertEquals(LDAPPlugin.ConnectionStatus.CONNECTED_AND_AUTHENTICATED, _plugin.getConnectionStatus());
        assertTrue(_plugin.isConnected());
        // All three inetOrgPerson entries match the query.
        assertEquals(3, _plugin.getUsers().size());

        _plugin.disconnect();
        assertEquals(LDAPPlugin.ConnectionStatus.NOT_CONNECTED, _plugin.getConnectionStatus());
        assertTrue(_plugin.getUsers().isEmpty());
        // Only the two status changes are expected, in order; no other status event may appear
        // between connect and disconnect.
        assertEquals(List.of(LDAPPlugin.ConnectionStatus.CONNECTED_AND_AUTHENTICATED, LDAPPlugin.ConnectionStatus.NOT_CONNECTED),
                _notifications.stream().filter(notification -> notification.getName().equals("EMIT_EVENT"))
                        .map(notification -> assertInstanceOf(LDAPConnectionStatusEvent.class, notification.getBody()).getData().get("status"))
                        .collect(Collectors.toList()));
    }

    @Test
    void connectReportsAFailedBindOrConnection() throws Exception {
        // The connection itself succeeds and only the bind fails, so the status stays connected
        // but not authenticated.
        assertThrows(LdapAuthenticationException.class, load(server(_server.getListenPort(), "wrong"))::connect);
        assertEquals(LDAPPlugin.ConnectionStatus.CONNECTED_NOT_AUTHENTICATED, _plugin.getConnectionStatus());

        // The shared settings map is changed directly, and the next connect is expected to read
        // it. Nothing is expected to listen on port 1, so the connection itself fails and the
        // status is derived from that exception.
        _settings.put("port", 1);
        final LdapException exception = assertThrows(LdapException.class, _plugin::connect);
        assertEquals(LDAPPlugin.ConnectionStatus.fromException(exception), _plugin.getConnectionStatus());
        assertFalse(_plugin.getConnectionStatus().isConnected());
    }

    @Test
    void runQueryMapsEntriesToUsersWithTheQueryRole() throws Exception {
        assertEquals(Set.of("alice[staff]", "bob[staff]", "carol[staff]"),
                names(connected().runQuery(query("staff", PERSON, "uid", null))));
        // With no user field and no default, names are taken from another attribute; the set is
        // then expected to include a "Printer" entry.
        assertTrue(names(_plugin.runQuery(query("staff", PERSON, null, null))).contains("Printer[staff]"));

        _plugin.setConfig(ImmutableMap.of("default-username-field", "uid"));
        // Changing settings drops the connection, as the settings test above shows, so the test
        // connects again before querying.
        _plugin.connect();
        assertEquals(Set.of("bob[staff]"), names(_plugin.runQuery(query("staff", "(sn=Baker)", null, null))));
        // The string form of runQuery is expected to reject text that does not parse as a query.
        assertThrows(IllegalArgumentException.class, () -> _plugin.runQuery("not a query"));
    }

    @Test
    void queriesAreKeptInTheStoreWithUniqueIds() throws Exception {
        assertTrue(connected().addQuery(query("staff", "(uid=alice)", "uid", null)));
        assertTrue(_plugin.addQuery(query("staff", "(uid=bob)", "uid", null)));
        assertEquals(Set.of("queries[1]", "queries[2]"), _store.keySet());
        // Ids are not reused. After query 1 is deleted the next add gets 3, and deleteQueries([1,
        // 2]) returns false because 1 no longer exists, yet it still removes 2.
        assertTrue(_plugin.deleteQuery(1));
        assertTrue(_plugin.addQuery(query("staff", "(uid=carol)", "uid", null)));
        assertEquals(Set.of("queries[2]", "queries[3]"), _store.keySet());
        assertFalse(_plugin.deleteQueries(List.of(1, 2)));
        assertEquals(Set.of("queries[3]"), _store.keySet());

        assertTrue(_plugin.addQueries(List.of(query("x", "(|(uid=alice)(uid=bob))", "uid", null))));
        // Query 4 gets a new role and a narrower filter, so users now come from query 3 (carol as
        // staff) and query 4 (bob as y).
        assertTrue(_plugin.updateQuery(new LDAPPlugin.Query(4, "y", PEOPLE, "(uid=bob)", "uid", null)));
        assertEquals(Set.of("carol[staff]", "bob[y]"), names(_plugin.getUsers()));
        assertEquals("y", ((Map<?, ?>) _store.get("queries[4]")).get("role"));
        assertFalse(_plugin.updateQuery(new LDAPPlugin.Query(9, "y", PEOPLE, "(uid=bob)", "uid", null)));
        // The batch returns false because id 4 already exists, yet its second query is still
        // added, as the check below shows.
        assertFalse(_plugin.addQueries(List.of(new LDAPPlugin.Query(4, "y", PEOPLE, "(uid=bob)", "uid", null), query("z", "(uid=alice)", "uid", null))));
        assertTrue(names(_plugin.getUsers()).contains("alice[z]"));

        _plugin.clearQueries();
        assertTrue(_plugin.getQueries().isEmpty());
        assertTrue(_store.isEmpty());
        // After clearQueries empties the store, a plug-in loaded over it starts numbering at 1
        // again.
        assertTrue(load(Map.of()).addQuery(query("staff", "(uid=alice)", "uid", null)));
        assertEquals(Set.of("queries[1]"), _store.keySet());
    }

    @Test
    void invalidQueriesAreRefused() throws Exception {
        // "no dn" does not parse as a DN, and "(uid=" is an unbalanced filter; both are refused
        // and neither is kept.
        assertThrows(IllegalArgumentException.class, () -> connected().addQuery(new LDAPPlugin.Query(0, "x", "no dn", PERSON, null, null)));
        assertThrows(IllegalArgumentException.class, () -> _plugin.addQuery(query("x", "(uid=", null, null)));
        assertTrue(_plugin.getQueries().isEmpty());
    }

    @Test
    void refreshGivesAUserTheRolesOfAllItsQueries() throws Exception {
        // Alice matches all three queries but is still one user. The third query's null role gives
        // no role, because Role.get returns absent for null or empty, so she ends with exactly
        // staff and admin.
        connected().addQueries(List.of(query("staff", PERSON, "uid", null), query("admin", "(uid=alice)", "uid", null), query(null, "(uid=alice)", "uid", null)));
        final Set<LDAPPlugin.LDAPUser> users = _plugin.refresh();

        assertEquals(3, users.size());
        assertEquals(Set.of(User.Role.get("staff").get(), User.Role.get("admin").get()), users.stream()
                .filter(user -> user.getUsername().equals("alice")).findFirst().get().getRoles().stream().collect(Collectors.toSet()));
    }

    @Test
    void authenticateChecksTheStoredPasswordOrBindsToLdap() throws Exception {
        // These queries have no password field, so the check is expected to be a bind as the user;
        // bob's query below reads the password from his description attribute instead.
        connected().addQuery(query("staff", "(|(uid=alice)(uid=carol))", "uid", null));
        _plugin.addQuery(query("staff", "(uid=bob)", "uid", "description"));
        // Taken after the setup, so the await below proves that every connection opened to check a
        // password is closed again.
        final int open = OPEN_CONNECTIONS.get();

        assertEquals("alice", _plugin.authenticate("alice", "alice-pw").get().getUsername());
        assertTrue(_plugin.authenticate("carol", "carol-pw").isPresent());
        assertTrue(_plugin.authenticate("bob", "bob-pw").isPresent());
        assertFalse(_plugin.authenticate("alice", "bob-pw").isPresent());
        assertFalse(_plugin.authenticate("bob", "alice-pw").isPresent());
        await(() -> OPEN_CONNECTIONS.get() == open);

        final InMemoryDirectoryServerConfig config = directoryConfig();
        // As many directories do, take a DN with an empty password as an unauthenticated (anonymous) bind
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(final InMemoryInterceptedSimpleBindRequest request) {
                if (request.getRequest().getPassword().getValueLength() == 0) {
                    request.setRequest(new SimpleBindRequest());
                }
            }
        });
        final InMemoryDirectoryServer server = startDirectory(config);
        // A second server whose interceptor turns an empty-password bind into an anonymous bind
        // that succeeds.
        load(server(server.getListenPort(), "secret")).connect();
        _plugin.addQuery(query("staff", "(uid=bob)", "uid", "description"));
        // The empty password must still be refused, even though a bind with it would succeed here.
        assertFalse(_plugin.authenticate("bob", "").isPresent());
        server.shutDown(true);
    }

    @Test
    void pollTimerConnectsAndRefreshesUntilStoppedAndHandsOnErrors() throws Exception {
        // The wrong admin password makes each poll fail, and the failure is expected to reach the
        // host as HANDLE_EXCEPTION.
        load(server(_server.getListenPort(), "wrong")).startPollThread(100);
        await(() -> _notifications.stream().anyMatch(notification -> notification.getName().equals("HANDLE_EXCEPTION")
                && notification.getBody() instanceof LdapAuthenticationException));
        _plugin.stopPollingThread();

        // Removing admin-dn from the shared map while keeping host and password is expected to
        // produce IllegalStateException. More than one is awaited, which shows that polling
        // continues after a failure.
        _settings.remove("admin-dn");
        load(Map.of()).startPollThread(100);
        await(() -> _notifications.stream().filter(notification -> notification.getBody() instanceof IllegalStateException).count() > 1);
        _plugin.stopPollingThread();

        // connected() puts admin-dn back and reloads; the store still holds nothing from the
        // earlier loads.
        connected().addQuery(query("staff", PERSON, "uid", null));
        _plugin.disconnect();

        // Polling alone must reconnect and refresh the users, and stopping it is expected to leave
        // the plug-in disconnected.
        _plugin.startPollThread(100);
        await(() -> _plugin.getUsers().size() == 3);
        _plugin.stopPollingThread();
        assertFalse(_plugin.isConnected());
    }

    @Test
    void uiExtensionAddsTheViewUnderLdapSso() throws Exception {
        final UIExtensionEvent event = new UIExtensionEvent();

        load(Map.of()).onUIExtensionEvent(event);
        // The plug-in is expected to add the files of its UI folder under "ldap-sso", and that
        // folder is expected to hold only index.html.
        assertEquals(List.of("index.html"), event.getExtensions().get("ldap-sso").stream()
                .map(file -> file.getFileName().toString()).collect(Collectors.toList()));
    }

    @Test
    void connectsOverSslAndStartTls() throws Exception {
        // A temporary self-signed PKCS12 key store serves as the server's key. The system
        // properties below make the same file the JVM's default trust store, so the client trusts
        // that certificate; they stay set for the rest of the run.
        final ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test", "PKCS12");
        final SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "PKCS12", null), null);
        final InMemoryDirectoryServerConfig config = directoryConfig();
        System.setProperty("javax.net.ssl.trustStore", keyStore.getFirst().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(keyStore.getSecond()));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // One listener speaks SSL from the start. The other is plain LDAP that can switch to TLS
        // through StartTLS with the given socket factory.
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPSConfig("ssl", InetAddress.getLoopbackAddress(), 0, serverSsl.createSSLServerSocketFactory(), null),
                InMemoryListenerConfig.createLDAPConfig("tls", InetAddress.getLoopbackAddress(), 0, serverSsl.createSSLSocketFactory()));
        final InMemoryDirectoryServer server = startDirectory(config);

        for (final String listener : List.of("ssl", "tls")) {
            final Map<String, Object> settings = server(server.getListenPort(listener), "secret");
            // Exactly one of use-ssl and use-tls is set, matching the listener. Because load
            // merges settings, each pass overwrites the port and both flags.
            settings.put("use-ssl", listener.equals("ssl"));
            settings.put("use-tls", listener.equals("tls"));
            load(settings).connect();

            assertEquals(LDAPPlugin.ConnectionStatus.CONNECTED_AND_AUTHENTICATED, _plugin.getConnectionStatus());
            assertEquals(Set.of("bob[staff]"), names(_plugin.runQuery(query("staff", "(uid=bob)", "uid", null))));
        }
        server.shutDown(true);
    }
}
