/*
 * A security manager that refuses outgoing socket connections and SocketPermission checks with
 * SecurityException unless setAllowExternalConnection(true) has been called. Every other check it
 * handles returns without throwing.
 */
package be.brarivex.sign;

import be.brarivex.utils.Debug;

import java.net.SocketPermission;
import java.security.Permission;

/**
 * Classe qui interdit les connections externes (SocketPermission), sauf si
 * setAllowExternalConnection(true) a ete appele.
 */
public class SignAppSecurityManager extends SecurityManager {

    /**
     * The flag starts false, so each connect check and SocketPermission check on this instance
     * fails until it is set to true.
     */
    private boolean allowExternalConnection = false;

    public void setAllowExternalConnection(boolean allowExtConn) throws SecurityException {
        allowExternalConnection = allowExtConn;
    }

    /**
     * Overrides the inherited check so that incoming connections are only logged and never
     * refused, whatever the flag.
     */
    public void checkAccept(String host, int port) throws SecurityException, NullPointerException {
        Debug.println("SecManager: checkAccept host,port");
    }

    /**
     * The empty bodies allow any thread or thread group to be modified.
     */
    public void checkAccess(Thread t) throws SecurityException {
    }

    public void checkAccess(ThreadGroup g) throws SecurityException {
    }

    /**
     * checkConnect
     *
     * @param host String
     * @param port int
     */
    public void checkConnect(String host, int port) throws SecurityException {
        Debug.println("checkConnect host:" + host + " port" + port);
        if (!allowExternalConnection) {
            Debug.println("Throws exception...");
            throw new SecurityException("Access denied");
        }
    }

    /**
     * checkConnect
     *
     * @param host String
     * @param port int
     * @param context Object
     */
    public void checkConnect(String host, int port, Object context) throws SecurityException {
        Debug.println("checkConnect (context) host: " + host + ",port:" + port + ", conext");
        if (!allowExternalConnection) {
            Debug.println("Throws exception...");
            throw new SecurityException("Access denied");
        }
    }

    /**
     * Only SocketPermission is refused. Other permissions are granted, including those reached
     * through inherited check methods that build a permission and call this one.
     */
    public void checkPermission(Permission perm) throws SecurityException {
        if (perm instanceof SocketPermission) {
            if (!allowExternalConnection) {
                Debug.println("Throws exception :" + perm.getName() + " & actions: " + perm.getActions());
                throw new SecurityException("Access denied");
            }
        }
    }

    /**
     * The context is ignored, so the same socket rule applies as in the single-argument check.
     */
    public void checkPermission(Permission perm, Object context) {
        Debug.println("check perm,context");
        checkPermission(perm);
    }

}
