/*
 * Declares a request action's hooks: init with setup data, an XML element and the request, then
 * doAction, then freeConnection.
 */
package seltevo.billing.server;

public interface Action {
    public abstract void init(seltevo.billing.server.util.SetupData setupData,org.w3c.dom.Element aElem, javax.servlet.http.HttpServletRequest request);
    public abstract void doAction() throws java.sql.SQLException;
    public abstract void freeConnection();

}
