/*
 * Declares what a pluggable billing module supplies: package names and a web XSLT, one-time init,
 * install and uninstall on a connection, and per-contract hooks to close, delete, serialize into
 * XML and report, each keyed by contract id and module id.
 */
package seltevo.billing.server;

public interface ApplicationModule {

  public abstract String[] getPackages();

  public abstract void init(java.sql.Connection con) throws java.sql.SQLException;

  public abstract void closeContract(int cid, int mid, java.sql.Date date) throws java.sql.SQLException ;

  public abstract void serializeContract(int cid, int mid, org.w3c.dom.Element parent) throws java.sql.SQLException;

  public abstract void deleteContract(int cid, int mid) throws java.sql.SQLException;

  public abstract void reportData(org.w3c.dom.Node parent, int cid, int mid, String summa, String current_day) throws java.sql.SQLException;

  public abstract void install(java.sql.Connection con, int mid) throws java.sql.SQLException;

  public abstract void uninstall(java.sql.Connection con, int mid) throws java.sql.SQLException;

  public abstract String getWebXSLT();

}
