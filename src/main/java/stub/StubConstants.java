package stub;

import java.util.logging.Logger;

import common.StringUtils;

public final class StubConstants {

  private static final Logger LOGGER = Logger.getLogger(StubConstants.class.getName());

  /**
   * Key used for passing the stub type in call options.
   */
  static final io.grpc.b_2.a_2<StubKind> stubTypeKey =
          io.grpc.b_2.a_2.b("internal-stub-type");

  /**
   * True only when the variable is set, is not empty and parses as "true" in any letter case. It
   * is evaluated once, at class initialisation.
   */
  static boolean rejectRunnable =
          !StringUtils.isNullOrEmpty(System.getenv("GRPC_CLIENT_CALL_REJECT_RUNNABLE"))
                  && Boolean.parseBoolean(System.getenv("GRPC_CLIENT_CALL_REJECT_RUNNABLE"));

  private StubConstants() {}

  enum StubKind {
    BLOCKING,
    FUTURE,
    ASYNC
  }
}
