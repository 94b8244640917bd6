// Server stand-in (not part of any SDK): one family of MiLink commands. See Server.java.
package standin;

public interface Commands {

    /** True for each command this family answers. */
    boolean accepts(String cmd);

    /**
     * Answers one request of a logged-in session: the reply payload, or null for no reply. An
     * exception is logged and answered as "no such command".
     */
    byte[] handle(Session from, String cmd, byte[] data) throws Exception;

    /** Called after a session logs in. */
    default void onLogin(Session session) throws Exception {
    }

    /** Called after a logged-in session is gone. */
    default void onLogout(Session session) throws Exception {
    }
}
