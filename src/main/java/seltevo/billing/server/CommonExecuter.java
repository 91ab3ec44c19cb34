/*
 * Base servlet for request handling helpers. findAction resolves an action class through a
 * module's package list. log writes one row per request to a table named by the current month.
 * getLoginAndPassword puts the user name and password into request attributes, taken from an HTTP
 * Basic header or from the user and pswd parameters. setErrorStatus marks an XML root element as
 * failed. Subclasses supply checkUser, and getLoginAndPassword reads the setup field for the
 * character encoding.
 */
package seltevo.billing.server;

import seltevo.billing.common.CommonUtils;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

public abstract class CommonExecuter extends HttpServlet {
  /**
   * Read by getLoginAndPassword for the header encoding; while it is null that call throws inside
   * its try block, so credentials from the Basic header are dropped and only parameters are used.
   */
  protected SetupData setup = null;
  
  /**
   * Loads the class seltevo.billing.server.<module>.Module and tries each of its package prefixes in
   * order, joined to actionName with no separator added. The first class that loads wins. An
   * unknown module, a failed cast or any other exception gives null.
   */
  protected Action findAction(String module, String actionName) {
    Action action = null;
    try {
      String moduleClass = "seltevo.billing.server." + module + ".Module";
      ApplicationModule am = (ApplicationModule)CommonUtils.classByName( moduleClass );   
      
      String[] packs = am.getPackages();
      if (packs != null) {
        for (int i=0; i<packs.length; i++) {
          String actionClass = packs[i] + actionName;
          action = (Action)CommonUtils.classByName( actionClass );
          // A null from classByName moves on to the next prefix, but an object that is not an
          // Action throws ClassCastException, which ends the search at once without trying later
          // prefixes.
          if (action != null) break;
        }
      }
    } catch (Exception ex) {
    }
    return action;
  }
  
  protected void log(HttpServletRequest request, Connection con) {
    String query;
    PreparedStatement ps;
    // getSession(true) creates a session when none exists, so logging an anonymous request also
    // starts one; its user is logged as -1.
    HttpSession session = request.getSession(true);
    Integer user_id = (Integer)session.getAttribute("user_id");
    if (user_id == null) {
      user_id = new Integer(-1);
    }
    String remoteAddr = request.getRemoteAddr();
    if (remoteAddr == null) {
      remoteAddr = "0.0.0.0";
    }
    String module = request.getParameter( "module" );
    if (module == null) {
      module = "-";
    }
    String action = request.getParameter( "action" );
    if (action == null) {
      action = "-";
    }

    StringBuffer txt = new StringBuffer();
    String cid = "0";

    Enumeration en = request.getParameterNames();
    while (en.hasMoreElements()) {
      String name  = (String)en.nextElement();
      // Skips the credentials and the two values that already have their own columns.
      if ("user".equals( name ) || "pswd".equals( name ) || "module".equals( name ) || "action".equals( name ) ) 
      {
      } else {
        txt.append( name );
        txt.append( " => " );
        // Each entry becomes a line such as "cid => 42"; only the first value of a repeated
        // parameter is kept, since getParameter returns one.
        txt.append( request.getParameter( name ) );
        txt.append( "\n" );
        if ( "cid".equals( name ) ) {
          cid = request.getParameter( name );
        }
      }
    }


    SimpleDateFormat yyyyMM = new SimpleDateFormat("yyyyMM");
    // The name changes with the month, so the first insert of a new month fails and triggers the
    // CREATE TABLE below.
    String tableName = "query_log_" + yyyyMM.format( new Date() );

    // on failure the monthly table is created and the insert is tried once more
    for (int i=0; i<2; i++) {
      try {
        // NOW() is the database server's clock, while the table name comes from the JVM's local
        // date.
        query = "INSERT INTO " + tableName + " VALUES ( NOW(), ?, ?, ?, ?, ?, ? )";
        ps = con.prepareStatement(query);
        ps.setInt(1, user_id.intValue());
        ps.setString(2, remoteAddr);
        ps.setString(3, module);
        ps.setString(4, action);
        ps.setString(5, cid);
        ps.setString(6, txt.toString());
        ps.executeUpdate();
        ps.close();
      } catch (Exception ex) {
        System.err.println("Error: Executer.log() => " + ex.getLocalizedMessage());
        try {
          // Column order must match the insert: dt from NOW(), then user, ip, module, action, cid
          // and the parameter dump.
          query = "CREATE TABLE " + tableName + " ( " +
              "dt datetime NOT NULL default '0000-00-00 00:00:00', " +
              "user int(11) NOT NULL default '0', " +
              "ip varchar(20) NOT NULL default '', " +
              "module varchar(15) NOT NULL default '', " +
              "action varchar(30) NOT NULL default '', " +
              "cid int(11) NOT NULL default '0', " +
              "query blob NOT NULL ) ENGINE=MyISAM";

          ps = con.prepareStatement(query);
          ps.executeUpdate();
          ps.close();
        } catch (Exception ex1) {
          ex1.printStackTrace();
        }
        // The second pass repeats the insert against the new table; if it fails again nothing more
        // is tried and only stderr shows it.
        continue;
      }
      break;
    }
  }
  
    protected void getLoginAndPassword(HttpServletRequest request) {
        String userName = null;
        String userPswd = null;
        String value;
        
        // Header credentials take priority; the name and the password each fall back separately to
        // the user or pswd parameter when the header did not supply them.
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            authorization = authorization.substring(6).trim();
            String unencoded = Utils.base64Decode( authorization );
            int colon = unencoded.indexOf(':');
            // colon > 0 needs a non-empty name: "u:p" gives "u" and "p", while ":p" or a token
            // with no colon is ignored. The split is at the first colon, so a password may contain
            // colons.
            if (colon > 0) {
              try {
                String encoding= setup.getStringValue("encoding", "Cp1251");
                userName = unencoded.substring(0, colon);
                userName = Utils.charsetConvert( userName , encoding );
                userPswd = unencoded.substring(colon+1);
                userPswd = Utils.charsetConvert( userPswd , encoding );
              } catch (Exception ex) {
                userName = null;
                userPswd = null;
                ex.printStackTrace();
              }
            }
          
        }
        if (userName == null) {
            value = request.getParameter("user");
            if (value != null) {
                userName = value;
            }
        }
        if (userPswd == null) {
            value = request.getParameter("pswd");
            if (value != null) {
                userPswd = value;
            }
        }
        // An attribute that neither source supplied is left unset, so readers of userName or
        // userPswd get null for it.
        if (userName != null) {
            request.setAttribute("userName", userName);
        }
        if (userPswd != null) {
            request.setAttribute("userPswd", userPswd);
        }
    }
    
    
    
    protected void setErrorStatus(Element rootNode, String msg) {
    	// A null message is replaced by a fixed fallback text, so the element always gets
    	// status="error" plus some text.
    	if (msg == null) msg = "Не известная ошибка ...";
      rootNode.setAttribute("status", "error");
      Utils.createTextNode(rootNode, msg);
    }
    
    protected abstract boolean checkUser(HttpServletRequest request, Element rootNode, Connection con) throws Exception;
}
