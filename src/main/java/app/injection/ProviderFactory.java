package app.injection;

import factory.SourceFactory;
import data.SettingsFactory;
import data.StorageFactory;
import network.NetworkFactory;
import ha.a_2;
import v9.c_2;

public final class ProviderFactory implements c_2<DebugInfo> {
  private final a_2<SourceFactory> sourceProvider;
  private final a_2<StorageFactory> storageProvider;
  private final a_2<NetworkFactory> networkProvider;
  private final a_2<SettingsFactory> settingsProvider;

  public ProviderFactory(a_2<SourceFactory> sourceProvider,
                         a_2<StorageFactory> storageProvider,
                         a_2<NetworkFactory> networkProvider,
                         a_2<SettingsFactory> settingsProvider) {
    this.sourceProvider = sourceProvider;
    this.storageProvider = storageProvider;
    this.networkProvider = networkProvider;
    this.settingsProvider = settingsProvider;
  }

  public static ProviderFactory create(a_2<SourceFactory> sourceProvider,
                                       a_2<StorageFactory> storageProvider,
                                       a_2<NetworkFactory> networkProvider,
                                       a_2<SettingsFactory> settingsProvider) {
    return new ProviderFactory(sourceProvider, storageProvider, networkProvider, settingsProvider);
  }

  public static DebugInfo newInstance(SourceFactory source,
                                      StorageFactory storage,
                                      NetworkFactory network,
                                      SettingsFactory settings) {
    return new DebugInfo(source, storage, network, settings);
  }

  @Override
  public DebugInfo get() {
    DebugInfo instance =
        newInstance(sourceProvider.get(), storageProvider.get(), networkProvider.get(), settingsProvider.get());

    return instance;
  }
}
