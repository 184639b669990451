package factory;

import injection.DebugInfo;
import config.Config;
import supply.ListSupplier;
import provider.Provider;

/**
 * Builds a new Reporter on every get() call with nothing cached, so each call reads fresh values
 * from both suppliers and no instance is shared.
 */
public final class ReporterFactory
        implements Provider<Reporter> {

    private final ListSupplier<Config> configProvider;

    private final ListSupplier<DebugInfo> clientProvider;

    public ReporterFactory(ListSupplier<Config> configProvider, ListSupplier<DebugInfo> clientProvider) {
        this.configProvider = configProvider;
        this.clientProvider = clientProvider;
    }

    public static ReporterFactory create(ListSupplier<Config> configProvider, ListSupplier<DebugInfo> clientProvider) {
        return new ReporterFactory(configProvider, clientProvider);
    }

    public static Reporter newInstance(Config config, DebugInfo clientInfo) {
        return new Reporter(config, clientInfo);
    }

    @Override
    public Reporter get() {
        // Both suppliers are read on each call, config first, then client info.
        return newInstance(this.configProvider.get(), this.clientProvider.get());
    }
}
