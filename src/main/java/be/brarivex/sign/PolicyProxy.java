package be.brarivex.sign;

import be.brarivex.utils.Debug;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * Policy qui delegue tous les appels a la policy d'origine en tracant certains appels.
 */
public class PolicyProxy extends Policy {

    /**
     * All four methods call this wrapped policy, so a null passed to the constructor makes each of
     * them throw NullPointerException.
     */
    private Policy originalPolicy = null;

    public PolicyProxy(Policy originalPolicy) {
        this.originalPolicy = originalPolicy;
    }

    /**
     * getPermissions
     *
     * @param codesource CodeSource
     * @return PermissionCollection
     */
    public PermissionCollection getPermissions(CodeSource codesource) {
        Debug.println("policy: getPerms");
        return originalPolicy.getPermissions(codesource);
    }

    /**
     * getPermissions
     *
     * @param domain ProtectionDomain
     * @return PermissionCollection
     */
    public PermissionCollection getPermissions(ProtectionDomain domain) {
        // Only this overload writes no trace line. The permissions come unchanged from the wrapped
        // policy.
        return originalPolicy.getPermissions(domain);
    }

    /**
     * implies
     *
     * @param domain ProtectionDomain
     * @param permission Permission
     * @return boolean
     */
    public boolean implies(ProtectionDomain domain, Permission permission) {
        Debug.println("policy implies");
        // The wrapped policy makes the decision. This proxy adds only the trace line and grants
        // nothing itself.
        return originalPolicy.implies(domain, permission);
    }

    /**
     * refresh
     */
    public void refresh() {
        Debug.println("policy refresh");
        originalPolicy.refresh();
    }
}
