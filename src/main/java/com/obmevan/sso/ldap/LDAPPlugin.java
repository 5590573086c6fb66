/*
 * Connects to an LDAP directory, runs stored role queries against it and keeps a merged cache of
 * the users they return, so the host can authenticate against those users. Queries live both in an
 * in-memory set and in the plugin's data store, and adding, updating or deleting one updates both
 * and adjusts the per-query user map. When the plugin is enabled and a host is set,
 * updateConnection starts a daemon timer. On each run the timer binds with the admin credentials
 * if needed, then calls refresh, which reruns every query and swaps in a new per-query map.
 * getUsers and authenticate read a DN-keyed merge of that map, which is invalidated after each
 * change, while connection state sits in _status and is announced through the facade.
 */
package com.obmevan.sso.ldap;

import com.obmevan.agents.configuration_module.model.interfaces.AuthenticationPlugin;
import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.plugins.ui.events.UIExtensionEvent;
import com.obmevan.plugins.ui.helpers.ExtensionHelper;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.utils.data_structures.Cached;
import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.json.mapping.Transformer;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.SearchCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.message.AliasDerefMode;
import org.apache.directory.api.ldap.model.message.IntermediateResponse;
import org.apache.directory.api.ldap.model.message.Response;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchResultDone;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.password.PasswordUtil;
import org.apache.directory.api.util.Strings;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.directory.ldap.client.api.exception.InvalidConnectionException;
import org.apache.mina.util.ConcurrentHashSet;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * One admin-bound connection is shared by polling, query runs and searches; both the timer thread
 * and service calls read and replace _connection, _usersByQuery and _status.
 */
@PluginImplementation
public final class LDAPPlugin implements Plugin, AuthenticationPlugin {

    public static final String NAME = LDAPPlugin.class.getName();
    private static final Logger LOGGER = Logger.getLogger(LDAPPlugin.NAME);
    /**
     * Store key for a saved query: id 3 becomes queries[3], and the literal * gives queries[*],
     * which onLoad and clearQueries pass to the store to select or remove the saved queries.
     */
    private static final String QUERY_KEY = "queries[%s]";

    /**
     * Ready-made LDAP filter strings; ANY matches every entry, since each LDAP entry has an
     * objectClass.
     */
    public static final class Filter {

        public static final String ANY = "(objectClass=*)";
        public static final String ANY_USER = "(objectClass=user)";
        public static final String ANY_ORG_UNIT = "(objectClass=organizationalUnit)";
    }

    /**
     * Keys under which settings are read and written; getConfig also uses them as its map keys,
     * and that key set limits what setConfig accepts.
     */
    private static final class SettingNames {

        public static final String ENABLED = "enabled";
        public static final String HOST = "host";
        public static final String PORT = "port";
        public static final String USE_SSL = "use-ssl";
        public static final String USE_TLS = "use-tls";
        public static final String ADMIN_DN = "admin-dn";
        public static final String ADMIN_PASSWORD = "admin-password";
        public static final String DEFAULT_USERNAME_FIELD = "default-username-field";
        public static final String DEFAULT_PASSWORD_FIELD = "default-password-field";
        public static final String POLL_PERIOD_SEC = "poll-period-sec";
    }

    /**
     * Fallbacks for absent settings; a PORT of -1 makes getPort pick a standard port, and
     * POLL_PERIOD_SEC works out to 5 × 60 = 300 seconds.
     */
    private static final class SettingDefaults {

        public static final boolean ENABLED = false;
        public static final int PORT = -1;
        public static final boolean USE_SSL = false;
        public static final boolean USE_TLS = false;
        public static final String DEFAULT_USERNAME_FIELD = "cn";
        public static final String DEFAULT_PASSWORD_FIELD = "userPassword";
        public static final long POLL_PERIOD_SEC = Duration.of(5, ChronoUnit.MINUTES).getSeconds();
    }

    /**
     * Turns stored maps or service arguments into Query values, giving an Either that holds no
     * value when the input does not fit.
     */
    private final Transformer<Query> _toTransformer = new Transformer<>(Query.class);
    /**
     * Turns a Query back into a Map so addQueryInner can write it to the data store.
     */
    private final Transformer<Map> _fromTransformer = new Transformer<>(Map.class);
    /**
     * A concurrent set lets the poll thread iterate it in refresh while service calls add or
     * remove queries.
     */
    private ConcurrentHashSet<Query> _queries = new ConcurrentHashSet<>();
    /**
     * Users found per query id, as last filled by refresh or addQuery; refresh replaces the whole
     * map rather than editing it.
     */
    private Multimap<Integer, LDAPUser> _usersByQuery = HashMultimap.create();
    /**
     * Merges all per-query users into one user per DN, joining role lists in the order the
     * multimap yields them. For example, DN X found by query 1 with role A and by query 2 with
     * role B gives one user with roles A and B. A user seen once is kept as is. A later match
     * works on a copy, so the per-query instances keep their own roles. Each change to
     * _usersByQuery is followed by invalidate.
     */
    private Cached<Set<LDAPUser>> _collapsedUsers = Cached.Default.make(() -> {
        final Map<String, LDAPUser> collapsedUsers = Maps.newLinkedHashMap();

        _usersByQuery.values().forEach(user -> {
            LDAPUser returnUser = collapsedUsers.get(user.getDn());
            
            if(returnUser == null) {
                returnUser = user;
            } else {
                returnUser = new LDAPUser(returnUser);
                returnUser.setRoles(ImmutableList.<User.Role>builder().addAll(returnUser.getRoles()).addAll(user.getRoles()).build());
            }
            
            collapsedUsers.put(user.getDn(), returnUser);
        });

        // An immutable set, so callers of getUsers cannot alter the cached result.
        return ImmutableSet.copyOf(collapsedUsers.values());
    });

    /**
     * Null when not polling; startPollThread replaces it, and stopPollingThread cancels and clears
     * it.
     */
    private Timer _timer;
    /**
     * onLoad takes the data store and settings from this, and the UI hook reads its resources from
     * it.
     */
    @Inject.Info
    private PluginInfo.Configuration _info;
    /**
     * An empty default that onLoad replaces with the settings from _info.
     */
    @Inject.Settings
    private Settings _settings = new Settings.Default();
    /**
     * A map-backed placeholder until onLoad swaps in the store from _info; saved queries are kept
     * here.
     */
    @Inject.DataStore
    private DataStorageProxy.Store _store = new DataStorageProxy.Store.WithMap(Maps.newLinkedHashMap());
    /**
     * Carries the EMIT_EVENT and HANDLE_EXCEPTION notifications.
     */
    @Inject.Facade
    private Facade _facade;
    /**
     * Each connect call creates a new one, and every search uses it; it is null until the first
     * connect.
     */
    private LdapNetworkConnection _connection;
    /**
     * Changed by connect, disconnect and search, and announced by emitStatusEvent.
     */
    private ConnectionStatus _status = ConnectionStatus.NOT_CONNECTED;

    /**
     * Switches to the injected store and settings first, because the query lookup and
     * updateConnection both read them. Stored entries that do not convert to a Query are skipped.
     * updateConnection then starts polling if the plugin is enabled and a host is set.
     */
    @On.Load
    public void onLoad() throws LdapException {
        _store = _info.getDataStore();
        _settings = _info.getSettings();

        // Grab the DB-stored queries
        _store.select(String.format(QUERY_KEY, "*")).stream()
                .map(_toTransformer)
                .filter(Either::hasValue)
                .map(Either::getVal)
                .forEach(_queries::add);

        updateConnection();
    }

    /**
     * Adds this plugin's UI files, read from its ui-extension resource, to the extension under the
     * name ldap-sso.
     */
    @Observer.Observes(event = UIExtensionEvent.class)
    public void onUIExtensionEvent(UIExtensionEvent event) throws IOException {
        final ExtensionHelper helper = new ExtensionHelper(event);

        helper.addFromDirectory("ldap-sso", _info.getResource("ui-extension"));
    }

    /**
     * Reruns every query into a fresh multimap and swaps it in only at the end, so if a query
     * throws midway the old map and cache stay in use. The logged total is the multimap size, so a
     * user returned by two queries counts twice, while getUsers returns the merged set.
     */
    @Processor.Factory.Service(description = "Refresh all the users using the role queries. Returns the updated users.")
    public Set<LDAPUser> refresh() throws LdapException, CursorException {
        final Multimap<Integer, LDAPUser> users = HashMultimap.create();

        LOGGER.log(Level.INFO, "Refreshing LDAP users cache");

        for (final Query query : _queries) {
            users.putAll(query.getId(), runQuery(query));
        }

        _usersByQuery = users;
        _collapsedUsers.invalidate();
        LOGGER.log(Level.INFO, "{0} total LDAP users found", _usersByQuery.size());

        return getUsers();
    }

    /**
     * Runs one query on the current connection and builds users from its entries without touching
     * the cache. The username and password attribute names are the first element
     * Validate.filterValid returns, given the query's own field, the configured default and cn or
     * userPassword. Entries lacking the username attribute are skipped. Entries lacking the
     * password attribute get a null password, so checkPassword binds to LDAP instead. Entries
     * sharing a username become one user whose role list gets the query's roles appended.
     */
    @Processor.Factory.Service(description = "Run a single query and return results. Does not update the users cache.")
    @SuppressWarnings("empty-statement")
    public Set<LDAPUser> runQuery(@Processor.Factory.Service.Parameter(name = "query") final Object queryObject) throws LdapException, CursorException {
        // Ensure validity of input
        final Query query = _toTransformer.apply(queryObject).asOptional()
                .orElseThrow(() -> new IllegalArgumentException("Need a valid LDAPPlugin query"));

        LOGGER.log(Level.INFO, "Running LDAP query {0}", query);

        // Each user keeps this config, so a later password check can open its own connection to
        // the same host.
        final LdapConnectionConfig ldapConfig = createConfig();
        final Set<LDAPUser> users = Sets.newHashSet();
        final Set<User.Role> queryRoles = User.Role.get(query.getRole()).asSet();
        final String userField = Validate.filterValid(
                query.getUserField(),
                _settings.getString(SettingNames.DEFAULT_USERNAME_FIELD).or(""),
                SettingDefaults.DEFAULT_USERNAME_FIELD
        ).get(0);
        final String passwordField = Validate.filterValid(
                query.getPasswordField(),
                _settings.getString(SettingNames.DEFAULT_PASSWORD_FIELD).or(""),
                SettingDefaults.DEFAULT_PASSWORD_FIELD
        ).get(0);
        final SearchCursor cursor = search(query.getDn(), query.getFilter());
        // Counts every response from the cursor, including intermediate and done messages, so it
        // can exceed the number of users.
        int totalResults = 0;

        while (cursor.next()) {
            totalResults++;

            final Response response = cursor.get();

            if (response instanceof SearchResultEntry searchResultEntry) {
                final Entry entry = searchResultEntry.getEntry();
                final Attribute usernameAttribute = entry.get(userField);
                final Attribute passwordAttribute = entry.get(passwordField);

                LOGGER.log(Level.FINE, "Entry {0} contains attributes: {1}", new Object[]{
                    entry.getDn().toString(), entry.getAttributes().stream().map(Attribute::getId).collect(Collectors.toList())});

                if (usernameAttribute == null) {
                    LOGGER.log(Level.FINE, "Ignoring entry {0} as it does not have the required field for username ({1}). Cannot map to user.", new Object[]{
                        entry.getDn().toString(), userField});
                    continue;
                }

                if (passwordAttribute == null) {
                    LOGGER.log(Level.FINE, "Entry {0} does not have the requested field for password ({1}). Will need"
                            + " to authenticate through LDAP.", new Object[]{entry.getDn().toString(), passwordField});
                }

                final String username = usernameAttribute.getString();
                LDAPUser foundUser = null;

                // Looks for an earlier user with the same username among this query's results; DNs
                // are not compared here, unlike in the DN-keyed merge of _collapsedUsers.
                for (LDAPUser user : users) {
                    if (username.equals(user.getUsername())) {
                        foundUser = user;
                        break;
                    }
                }

                if (foundUser == null) {
                    // The password bytes are kept as the directory returned them, or null when the
                    // entry lacks the field.
                    final LDAPUser user = new LDAPUser(username, entry.getDn().toString(),
                            passwordAttribute != null ? passwordAttribute.getBytes() : null, ldapConfig);

                    // A mutable list, so a later entry with the same username can append roles to
                    // it below.
                    user.setRoles(Lists.newArrayList(queryRoles));
                    users.add(user);
                } else {
                    final List<User.Role> roles = foundUser.getRoles();

                    roles.addAll(queryRoles);
                    foundUser.setRoles(roles);
                }
            } else if (response instanceof IntermediateResponse intermediateResponse) {
                LOGGER.log(Level.FINE, "Received IntermediateResponse {0}", intermediateResponse.getResponseName());
            } else if (response instanceof SearchResultDone) {
                LOGGER.log(Level.FINE, "Received SearchResultDone {0}", response);
            }

        }

        LOGGER.log(Level.INFO, "LDAP query {0} returned {1} users (from {2} total results)", new Object[]{query, users.size(), totalResults});
        return users;
    }

    /**
     * Creates a new connection from the current settings and binds with the admin DN and password.
     * On success the status becomes connected and authenticated; a credential failure gives
     * connected but not authenticated; any other LDAP error gives fromException's not-connected
     * status. In both failure cases the exception is rethrown, and the finally block announces the
     * status in every case.
     */
    @Processor.Factory.Service(description = "")
    public void connect() throws LdapException {
        this._connection = new LdapNetworkConnection(createConfig());

        final String adminDN = this._settings.getString(SettingNames.ADMIN_DN).get();
        final String adminPassword = this._settings.getString(SettingNames.ADMIN_PASSWORD).get();

        try {
            this._connection.bind(adminDN, adminPassword);
            _status = ConnectionStatus.CONNECTED_AND_AUTHENTICATED;
        } catch (LdapAuthenticationException exception) {
            _status = ConnectionStatus.CONNECTED_NOT_AUTHENTICATED;
            throw exception;
        } catch (LdapException exception) {
            _status = ConnectionStatus.fromException(exception);
            throw exception;
        } finally {
            emitStatusEvent();
        }
    }

    /**
     * Does nothing when not connected. Unbind and close failures go to the facade as
     * HANDLE_EXCEPTION instead of being thrown, so the remaining steps still run: the user map and
     * merged cache are emptied, and the status returns to NOT_CONNECTED and is announced.
     */
    @Processor.Factory.Service(description = "")
    public void disconnect() {
        if(!isConnected()) return;
        
        try {
            this._connection.unBind();
        } catch (LdapException exception) {
            _facade.sendNotification("HANDLE_EXCEPTION", exception);
        }
        
        try {
            this._connection.close();
        } catch (IOException exception) {
            _facade.sendNotification("HANDLE_EXCEPTION", exception);
        }
        
        this._usersByQuery.clear();
        this._collapsedUsers.invalidate();
        _status = ConnectionStatus.NOT_CONNECTED;
        emitStatusEvent();
    }

    /**
     * Replaces any running timer with a new daemon timer, which does not keep the JVM alive. Its
     * task runs at once and then every periodMs milliseconds; for example, updateConnection passes
     * 300000 for the 300 second default. Each run connects if needed and then refreshes. Errors go
     * to the facade instead of escaping, since an exception thrown out of a TimerTask ends the
     * Timer thread and all later runs. The result is true in every case.
     */
    @Processor.Factory.Service(description = "Begin periodically polling LDAP server for users.")
    public boolean startPollThread(@Processor.Factory.Service.Parameter(name = "periodMs") final long periodMs) {
        if (this._timer != null) {
            this._timer.cancel();
        }

        this._timer = new Timer("LDAPRefreshTimer", true);
        this._timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (!LDAPPlugin.this.isConnected()) {
                        LDAPPlugin.this.connect();
                    }

                    LDAPPlugin.this.refresh();
                } catch (LdapException | CursorException | RuntimeException exception) {
                    _facade.sendNotification("HANDLE_EXCEPTION", exception);
                }
            }
        }, 0, periodMs);

        return true;
    }

    /**
     * Cancels polling and then disconnects, which also empties the user cache.
     */
    @Processor.Factory.Service(description = "Stop the LDAP polling thread.")
    public void stopPollingThread() {
        if (this._timer != null) {
            this._timer.cancel();
            this._timer = null;
        }

        this.disconnect();
    }

    /**
     * Takes a snapshot of every setting in SettingNames order and fills absent values with
     * defaults. Strings default to empty, and the poll period defaults to -1, which getPollPeriod
     * treats as 300 seconds. The returned map is unmodifiable.
     */
    @Processor.Factory.Service(name = "settings.get", description = "Retrieves the config of this plugin.")
    public Map<String, ?> getConfig() throws Exception {
        final Map<String, Object> config = Maps.newLinkedHashMap();

        config.put(SettingNames.ENABLED, _settings.getBoolean(SettingNames.ENABLED).or(SettingDefaults.ENABLED));
        config.put(SettingNames.HOST, _settings.getString(SettingNames.HOST).or(""));
        config.put(SettingNames.PORT, _settings.getInteger(SettingNames.PORT).or(SettingDefaults.PORT));
        config.put(SettingNames.USE_SSL, _settings.getBoolean(SettingNames.USE_SSL).or(SettingDefaults.USE_SSL));
        config.put(SettingNames.USE_TLS, _settings.getBoolean(SettingNames.USE_TLS).or(SettingDefaults.USE_TLS));
        config.put(SettingNames.ADMIN_DN, _settings.getString(SettingNames.ADMIN_DN).or(""));
        config.put(SettingNames.ADMIN_PASSWORD, _settings.getString(SettingNames.ADMIN_PASSWORD).or(""));
        config.put(SettingNames.DEFAULT_USERNAME_FIELD, _settings.getString(SettingNames.DEFAULT_USERNAME_FIELD).or(""));
        config.put(SettingNames.DEFAULT_PASSWORD_FIELD, _settings.getString(SettingNames.DEFAULT_PASSWORD_FIELD).or(""));
        config.put(SettingNames.POLL_PERIOD_SEC, _settings.getLong(SettingNames.POLL_PERIOD_SEC).or(-1L));

        return Collections.unmodifiableMap(config);
    }

    /**
     * Merges the given values over the current snapshot and keeps only keys the snapshot already
     * has, so unknown keys are dropped. If any value differs, polling stops and the connection
     * closes before the new values are written, so updateConnection reconnects with them. For
     * example, changing port from 389 to 636 disconnects, and if the plugin is enabled with a
     * host, polling restarts on the new port. The result is the config as read back.
     */
    @Processor.Factory.Service(name = "settings.set", description = "Sets config on this plugin.")
    public Map<String, ?> setConfig(@Processor.Factory.Service.Parameter(name = "settings") final Map<String, ?> config) throws Exception {
        // Disconnect if connection parameters were modified
        final Map<String, ?> oldSettings = getConfig();
        final Map<String, Object> newSettings = Maps.newLinkedHashMap(oldSettings);

        config.entrySet().stream()
                .filter(entry -> oldSettings.containsKey(entry.getKey()))
                .forEach(entry -> newSettings.put(entry.getKey(), entry.getValue()));

        if (!oldSettings.equals(newSettings)) {
            LOGGER.log(Level.INFO, "Settings changed - stopping current connection");
            this.stopPollingThread();
        }

        newSettings.forEach((key, value) -> _settings.set(key, value));
        this.updateConnection();

        return this.getConfig();
    }

    /**
     * Returns the DN-merged set from _collapsedUsers, not the per-query users.
     */
    @Processor.Factory.Service(description = "Return a list of users with their appropriate roles.")
    public Set<LDAPUser> getUsers() {
        return _collapsedUsers.get();
    }

    /**
     * validateQuery throws IllegalArgumentException when the DN or filter does not parse. An id
     * below 1 gets the next free id. Returns false without running anything when an equal query,
     * compared on all fields, is already in the set. When a connection object exists, the query
     * runs at once and its users replace whatever was stored under its id.
     */
    @Processor.Factory.Service(description = "Add a new query to the role argument. There can be multiple queries for each role.")
    public boolean addQuery(@Processor.Factory.Service.Parameter(name = "query") final Object queryObject) throws LdapException, CursorException {
        final Query query = _toTransformer.apply(queryObject).getOrRethrow();

        validateQuery(query);

        if (!addQueryInner(query)) {
            return false;
        }

        if (_connection != null) {
            // The key is query.getId(), which already holds any id assigned by addQueryInner;
            // runQuery needs only the DN, filter, role and field names, not the id.
            _usersByQuery.replaceValues(query.getId(), runQuery(queryObject));
        }
        _collapsedUsers.invalidate();

        return true;
    }

    /**
     * Adds each element that converts to a Query; elements that do not convert are skipped, and
     * validateQuery is not called. Boolean::logicalAnd takes both operands, so every query is
     * added even after one returns false, and the result is true only if all converted queries
     * were new. A full refresh follows, which reruns every query, not just the added ones.
     */
    @Processor.Factory.Service
    public boolean addQueries(@Processor.Factory.Service.Parameter(name = "queries") final Collection<?> queries) throws LdapException, CursorException {
        final boolean retval = queries.stream()
                .map(_toTransformer)
                .filter(Either::hasValue)
                .map(Either::getVal)
                .map(this::addQueryInner)
                .reduce(true, Boolean::logicalAnd);

        this.refresh();

        return retval;
    }

    /**
     * Validates before deleting, so a bad DN or filter leaves the old query in place. The query
     * with this id is removed and the new one is added through addQuery, which keeps any id of 1
     * or more. Returns false when no query has that id.
     */
    @Processor.Factory.Service(description = "Edit a query for the provided role")
    public boolean updateQuery(@Processor.Factory.Service.Parameter(name = "query") final Object queryObject) throws LdapException, CursorException {
        final Query query = _toTransformer.apply(queryObject).getOrRethrow();

        validateQuery(query);

        if (!deleteQueryInner(query.getId())) {
            return false;
        }

        return this.addQuery(query);
    }

    /**
     * Removes the query and its stored entry, then drops that id's users and invalidates the
     * merge; returns false when no query has the id.
     */
    @Processor.Factory.Service(description = "")
    public boolean deleteQuery(@Processor.Factory.Service.Parameter(name = "queryId") final int queryId) {
        if (!deleteQueryInner(queryId)) {
            return false;
        }

        _usersByQuery.removeAll(queryId);
        _collapsedUsers.invalidate();

        return true;
    }

    /**
     * Deletes each id in turn. Since logicalAnd evaluates both sides, every id is attempted, and
     * the result is true only if all were found.
     */
    @Processor.Factory.Service
    public boolean deleteQueries(@Processor.Factory.Service.Parameter(name = "queryIds") final Collection<Integer> queryIds) throws LdapException, CursorException {
        return queryIds.stream().map(this::deleteQuery).reduce(true, Boolean::logicalAnd);
    }

    @Processor.Factory.Service(description = "")
    public Set<Query> getQueries() {
        return _queries;
    }

    /**
     * Empties the queries in memory and in the store. updateConnection only starts or stops
     * polling, so the user map stays as it is until the next refresh or disconnect.
     */
    @Processor.Factory.Service(description = "Clear all role queries.")
    public void clearQueries() {
        _queries.clear();
        _store.removeSelected(String.format(QUERY_KEY, "*"));
        this.updateConnection();
    }

    /**
     * True only when a connection object exists and the library reports it connected; before the
     * first connect the field is null, which counts as not connected.
     */
    @Processor.Factory.Service
    public boolean isConnected() {
        return this._connection != null && this._connection.isConnected();
    }

    @Processor.Factory.Service
    public ConnectionStatus getConnectionStatus() {
        return this._status;
    }

    /**
     * Checks only the cached merged users and returns the first whose username matches and whose
     * checkPassword accepts the password, so users not yet found by a refresh cannot log in.
     * checkPassword may open an LDAP bind for users with no stored password.
     */
    @Override
    public Optional<User> authenticate(String username, String password) {
        return getUsers().stream()
                .filter(user -> user.getUsername().equals(username) && user.checkPassword(password))
                .findFirst()
                .map(User.class::cast);
    }

    /**
     * Built fresh from the current settings on each call, so a settings change takes effect on the
     * next connect or runQuery. With SSL on, the SSL protocol is set to TLS; the TLS setting is a
     * separate flag.
     */
    private LdapConnectionConfig createConfig() {
        final LdapConnectionConfig config = new LdapConnectionConfig();

        config.setLdapHost(_settings.getString(SettingNames.HOST).get());
        config.setLdapPort(getPort());
        config.setUseSsl(_settings.getBoolean(SettingNames.USE_SSL).or(SettingDefaults.USE_SSL));
        config.setUseTls(_settings.getBoolean(SettingNames.USE_TLS).or(SettingDefaults.USE_TLS));

        if (config.isUseSsl()) {
            config.setSslProtocol("TLS");
        }

        return config;
    }

    /**
     * Publishes the current status to listeners through the facade's EMIT_EVENT notification.
     */
    private void emitStatusEvent() {
        this._facade.sendNotification("EMIT_EVENT", new LDAPConnectionStatusEvent(this._status));
    }

    /**
     * Assigns an id when the query has none, adds the query to the set and writes it to the store
     * under its key. A new id is the highest current id plus one: ids 1, 2 and 5 give 6, and an
     * empty set gives 1. The store is written even when the set already held an equal query, in
     * which case the result is false.
     */
    private boolean addQueryInner(final Query query) {
        if (query.getId() < 1) {
            // Next free id, so ids stay unique after deletions
            query.setId(_queries.stream().mapToInt(Query::getId).max().orElse(0) + 1);
        }

        final boolean wasAdded = this._queries.add(query);

        this._store.set(String.format(QUERY_KEY, query.getId()), _fromTransformer.apply(query).getOrRethrow());

        return wasAdded;
    }

    /**
     * Finds the query by id alone, because set removal needs the exact equal object, then removes
     * it and deletes its stored key; returns false when no query has that id.
     */
    private boolean deleteQueryInner(final int queryId) {
        final Query query = _queries.stream()
                .filter(candidate -> candidate.getId() == queryId)
                .findFirst()
                .orElse(null);

        if (query == null) {
            return false;
        }

        final boolean wasRemoved = _queries.remove(query);

        _store.removeSelected(String.format(QUERY_KEY, queryId));

        return wasRemoved;
    }

    /**
     * Parses the DN and sets the filter on a throwaway search request only to test whether both
     * parse; any LdapException becomes an IllegalArgumentException with its message.
     */
    private void validateQuery(final Query query) throws IllegalArgumentException {
        try {
            new Dn(query.getDn());
            final SearchRequest searchReq = new SearchRequestImpl();

            searchReq.setFilter(query.getFilter());
        } catch (LdapException exception) {
            throw new IllegalArgumentException(exception.getLocalizedMessage());
        }
    }

    /**
     * Starts polling when the plugin is enabled, a host key exists and no connection is up. Stops
     * polling when the plugin is disabled or has no host while a connection is up. An enabled
     * plugin that is already connected keeps its current timer and period.
     */
    private void updateConnection() {
        if (_settings.getBoolean(SettingNames.ENABLED).or(SettingDefaults.ENABLED) && _settings.keys().contains(SettingNames.HOST)) {
            if (!isConnected()) {
                final Duration pollPeriod = getPollPeriod();

                LOGGER.log(Level.INFO, "Connecting to LDAP host {0} (port {1}) and polling every {2} seconds",
                        new Object[]{_settings.get(SettingNames.HOST).get(), getPort(), pollPeriod.getSeconds()});

                this.startPollThread(pollPeriod.toMillis());
            }
        } else if (isConnected()) {
            LOGGER.log(Level.INFO, "Disconnecting from LDAP host");
            this.stopPollingThread();
        }
    }

    /**
     * A configured port above 0 wins; otherwise the standard LDAPS port 636 is used when SSL is
     * on, else 389. For example, port -1 with use-ssl true gives 636.
     */
    private int getPort() {
        final int port = _settings.getInteger(SettingNames.PORT).or(SettingDefaults.PORT);

        if (port > 0) {
            return port;
        }

        return _settings.getBoolean(SettingNames.USE_SSL).or(SettingDefaults.USE_SSL) ? 636 : 389;
    }

    /**
     * Uses the configured seconds when above 0, else the 300 second default; for example, 60 gives
     * 60 seconds and 0 gives 300.
     */
    private Duration getPollPeriod() {
        final long pollPeriodSec = _settings.getLong(SettingNames.POLL_PERIOD_SEC).or(-1L);

        if (pollPeriodSec > 0) {
            return Duration.of(pollPeriodSec, ChronoUnit.SECONDS);
        }

        return Duration.of(SettingDefaults.POLL_PERIOD_SEC, ChronoUnit.SECONDS);
    }

    /**
     * Searches the whole subtree under the base DN and always dereferences aliases. If the library
     * reports the connection invalid, it reconnects once through connect and retries; a second
     * failure propagates. A successful search marks the status connected and authenticated if it
     * was not already, and announces it.
     */
    private SearchCursor search(final String dn, final String filter)
            throws LdapInvalidDnException, LdapException {
        final Dn baseDn = new Dn(dn);
        final SearchRequest searchReq = new SearchRequestImpl();
        SearchCursor searchCursor;

        // Create the search request
        searchReq.setBase(baseDn);
        searchReq.setFilter(filter);
        searchReq.setScope(SearchScope.SUBTREE);
        searchReq.setDerefAliases(AliasDerefMode.DEREF_ALWAYS);

        // Process the request
        try {
            searchCursor = _connection.search(searchReq);
        } catch (InvalidConnectionException exception) {
            LOGGER.log(Level.WARNING, "LDAP connection became invalid! Will reconnect and retry search.", exception);
            this.connect();
            searchCursor = _connection.search(searchReq);
        }

        if (!_status.isConnected() || !_status.isAuthenticated()) {
            _status = ConnectionStatus.CONNECTED_AND_AUTHENTICATED;
            this.emitStatusEvent();
        }

        return searchCursor;
    }
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static final class Query {

        /**
         * A value of 0 or less means unassigned; addQueryInner replaces it with the next free id.
         */
        private int _id; 
        private String _role;
        private String _dn;
        private String _filter;
        private String _userField;
        private String _passwordField;
    }

    /**
     * A directory user carrying the roles of the queries that matched it. The generated
     * constructor takes the four final fields, and roles are set afterwards. No getters are
     * generated for the password bytes or the connection settings.
     */
    @Data
    @RequiredArgsConstructor
    public static class LDAPUser implements User {

        private final String _username;
        private final String _dn;
        @Getter(AccessLevel.NONE)
        private final byte[] _password;
        @Getter(AccessLevel.NONE)
        private final LdapConnectionConfig _connectionConfig;
        private List<Role> _roles;

        /**
         * With stored password bytes, compares the UTF-8 bytes of the given password against them
         * using PasswordUtil.compareCredentials. Without them, binds to LDAP as this user's DN,
         * after refusing an empty password, since LDAP treats a simple bind with an empty password
         * as an unauthenticated bind.
         */
        public final boolean checkPassword(final String password) {
            if (_password == null) {
                return !Strings.isEmpty(password) && authenticateWithLdap(password);
            }

            return PasswordUtil.compareCredentials(Strings.getBytesUtf8(password), _password);
        }

        /**
         * Opens a separate connection with the captured settings and leaves the shared admin
         * connection untouched. Any LDAP or I/O failure, including wrong credentials, yields
         * false, and try-with-resources closes the connection.
         */
        private boolean authenticateWithLdap(final String password) {
            try (final LdapNetworkConnection connection = new LdapNetworkConnection(_connectionConfig)) {
                connection.bind(_dn, password);
                connection.unBind();

                return true;
            } catch (LdapException | IOException exception) {
                return false;
            }
        }

        /**
         * Copy made by the DN merge: it shares the password bytes and connection settings with the
         * source and takes an immutable copy of its roles, which the merge then replaces.
         */
        public LDAPUser(final LDAPUser source) {
            this._username = source._username;
            this._dn = source._dn;
            this._password = source._password;
            this._connectionConfig = source._connectionConfig;
            this._roles = ImmutableList.copyOf(source._roles);
        }

    }

    /**
     * Sent with status events: whether the connection is up and authenticated, each with a display
     * message. Three constants cover the fixed states, and fromException builds a not-connected
     * status that carries the error's message.
     */
    @Data
    public static class ConnectionStatus {

        public static final ConnectionStatus NOT_CONNECTED = new ConnectionStatus(
                false, "Not connected", false, "Not authenticated"
        );
        public static final ConnectionStatus CONNECTED_NOT_AUTHENTICATED = new ConnectionStatus(
                true, "Connected successfully", false, "Authentication failed"
        );
        public static final ConnectionStatus CONNECTED_AND_AUTHENTICATED = new ConnectionStatus(
                true, "Connected successfully", true, "Authenticated successfully"
        );

        public static final ConnectionStatus fromException(final Exception exception) {
            return new ConnectionStatus(
                    false, exception.getLocalizedMessage(), false,
                    NOT_CONNECTED.getAuthenticationMessage()
            );
        }
        
        private final boolean _connected;
        private final String _connectionMessage;
        private final boolean _authenticated;
        private final String _authenticationMessage;
    }
}
