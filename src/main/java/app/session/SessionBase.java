/*
 * Abstract base that requires each subclass to supply a session handle and a label.
 */
package app.session;

import f5.SessionHandle;

public abstract class SessionBase {
    public abstract SessionHandle getSession();

    public abstract String getLabel();

}
