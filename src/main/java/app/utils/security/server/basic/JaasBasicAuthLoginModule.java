/*
 * JAAS login module whose login() asks the callback handler for a name and password and checks
 * them with isValid against the configured user. commit() then adds a principal for that name to
 * the subject, and logout() or abort() removes it again. isValid is also called directly by the
 * Basic filter, so both paths apply one rule.
 */
package app.utils.security.server.basic;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import app.utils.config.AppConfig;

import org.apache.cxf.common.security.SimplePrincipal;

/**
 * Accepts only the name and password equal to security.user.name and security.user.password.
 */
public class JaasBasicAuthLoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler callbackHandler;
    private SimplePrincipal principal;
    private String userName;

    /**
     * Both values are read from AppConfig on every call, so a reload changes the accepted
     * credentials at once; an unset key makes equals return false.
     */
    static boolean isValid(String name, String password) {
        return name.equals(AppConfig.getString("security.user.name")) && password.equals(AppConfig.getString("security.user.password"));
    }

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("No credentials");
        }
        final NameCallback nameCallback = new NameCallback("name");
        final PasswordCallback passwordCallback = new PasswordCallback("password", false);
        try {
            // Any handler failure, including an unsupported callback, becomes a LoginException
            // that carries only the message.
            callbackHandler.handle(new Callback[] {nameCallback, passwordCallback});
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
        final char[] password = passwordCallback.getPassword();
        // A null name or password fails in the same way as a wrong one.
        if (nameCallback.getName() == null || password == null || !isValid(nameCallback.getName(), new String(password))) {
            throw new FailedLoginException("Wrong user name or password");
        }
        userName = nameCallback.getName();
        return true;
    }

    @Override
    public boolean commit() {
        // Uses the name stored by the last successful login.
        principal = new SimplePrincipal(userName);
        subject.getPrincipals().add(principal);
        return true;
    }

    @Override
    public boolean abort() {
        return logout();
    }

    @Override
    public boolean logout() {
        // The null check makes logout and abort harmless when commit never ran or its principal
        // was already removed.
        if (principal != null) {
            subject.getPrincipals().remove(principal);
            principal = null;
        }
        return true;
    }
}
