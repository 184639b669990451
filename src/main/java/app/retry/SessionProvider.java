package app.retry;

import v9.Provider;

public final class SessionProvider implements Provider<Session> {
    /**
     * The holder defers creating the singleton until getInstance first runs, and JVM class
     * initialization makes that thread-safe.
     */
    private static final class InstanceHolder {
        private static final SessionProvider instance = new SessionProvider();
    }

    public static SessionProvider getInstance() {
        return InstanceHolder.instance;
    }

    public static Session createSession() {
        return new Session();
    }

    /**
     * Returns a new Session on every call; nothing is cached.
     */
    @Override
    public Session get() {
        return createSession();
    }
}
