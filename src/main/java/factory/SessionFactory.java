package factory;

import injection.DebugInfo;
import config.Config;
import supply.ListSupplier;
import provider.Provider;

/**
 * Builds a new Session on every get() call with nothing cached, so each call reads fresh values
 * from both suppliers and no instance is shared.
 */
public final class SessionFactory
        implements Provider<Session> {

    private final ListSupplier<Config> configProvider;

    private final ListSupplier<DebugInfo> clientProvider;

    public SessionFactory(ListSupplier<Config> configProvider, ListSupplier<DebugInfo> clientProvider) {
        this.configProvider = configProvider;
        this.clientProvider = clientProvider;
    }

    public static SessionFactory create(ListSupplier<Config> configProvider, ListSupplier<DebugInfo> clientProvider) {
        return new SessionFactory(configProvider, clientProvider);
    }

    public static Session newInstance(Config config, DebugInfo clientInfo) {
        return new Session(config, clientInfo);
    }

    @Override
    public Session get() {
        // Both suppliers are read on each call, config first, then client info.
        return SessionFactory.newInstance(this.configProvider.get(), this.clientProvider.get());
    }
}
