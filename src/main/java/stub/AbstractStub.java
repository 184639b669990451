package stub;

import rpc.RpcChannel;

/**
 * Base class for concrete stubs.
 */
public abstract class AbstractStub<S extends AbstractStub<S>> extends AbstractStubBase<S> {
  /**
   * Adds only the async factory helpers; the null checks on channel and options happen in the base
   * constructor.
   */
  protected AbstractStub(RpcChannel channel, io.grpc.b_2 callOptions) {
    super(channel, callOptions);
  }

  /**
   * Returns a new async stub with the given channel for the provided service.
   *
   * @param factory  The client factory to create the stub of the specified type
   * @param channel  The channel for the remote service
   *
   * @return A new async stub
   *
   * @param <T>      Actual type of requested async stub
   */
  public static <T extends AbstractStubBase<T>> T newStub(
          StubFactory<T> factory, RpcChannel channel) {
    // Delegates so that both entry points prepare the options in the same way.
    return newStubWithOptions(factory, channel, io.grpc.b_2.k);
  }

  /**
   * Returns a new async stub with the given channel for the provided service
   * with custom call options.
   *
   * @param factory  The client factory to create the stub of the specified type
   * @param channel  The channel for the remote service
   * @param callOptions  Call options previously configured
   *
   * @return A new async stub
   *
   * @param <T>      Actual type of requested async stub
   */
  public static <T extends AbstractStubBase<T>> T newStubWithOptions(
          StubFactory<T> factory, RpcChannel channel, io.grpc.b_2 callOptions) {
    // Always passes StubConstants.stubTypeKey with StubKind.ASYNC into the options before the
    // factory sees them, whatever options the caller gave.
    return factory.create(channel,
            callOptions.p(StubConstants.stubTypeKey, StubConstants.StubKind.ASYNC));
  }
}
