package stub;

import java.util.concurrent.Executor;

import common.Checks;
import rpc.RpcChannel;
import rpc.RpcCredentials;

/**
 * Base class for concrete stubs.
 */
public abstract class AbstractStubBase<S extends AbstractStubBase<S>> {
  /**
   * Both fields are final, so the with methods never change this stub; they return a new one from
   * build.
   */
  private final RpcChannel channel;
  private final io.grpc.b_2 callOptions;

  /**
   * Constructor for use by subclasses.
   */
  protected AbstractStubBase(RpcChannel channel, io.grpc.b_2 callOptions) {
    // Rejects null here, so subclasses and the copies made by the with methods never hold a null
    // channel or null options.
    this.channel = Checks.checkNotNull(channel, "channel");
    this.callOptions = Checks.checkNotNull(callOptions, "callOptions");
  }

  /**
   * The call options used by this stub.
   */
  public final io.grpc.b_2 getCallOptions() {
    return callOptions;
  }

  /**
   * Returns a new stub with the given call credentials.
   */
  public final S withCallCredentials(RpcCredentials credentials) {
    // The channel is passed on unchanged and only the options differ. The subclass's build decides
    // the concrete type returned.
    return build(channel, callOptions.k(credentials));
  }

  /**
   * Returns a new stub that uses the given {@link Executor}.
   */
  public final S withExecutor(Executor executor) {
    return build(channel, callOptions.m(executor));
  }

  /**
   * Subclasses implement this to create a new instance of the subclass stub from a channel and
   * options.
   */
  protected abstract S build(RpcChannel channel, io.grpc.b_2 callOptions);

  /**
   * Interface for a stub factory throughout stub creation
   *
   * @param <T> The actual type of the stub
   */
  public interface StubFactory<T extends AbstractStubBase<T>> {

    /**
     * Actual stub creator for the stub class.
     *
     * @param channel  The channel for the remote service
     * @param callOptions  Call options previously configured
     */
    T create(RpcChannel channel, io.grpc.b_2 callOptions);
  }
}
