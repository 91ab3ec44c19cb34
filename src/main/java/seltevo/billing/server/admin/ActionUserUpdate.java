/*
 * Creates or edits a user account. It rejects a login that another user already has, comparing
 * case-insensitively, then inserts a row for id "new" or updates the row with that id. Updates
 * happen only when the session's user_id is 1 or equals id, and the stored password changes only
 * when getDigest returned non-null.
 */
package seltevo.billing.server.admin;

import seltevo.billing.server.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpSession;

public class ActionUserUpdate extends ActionBase {
	
	public void doAction() throws SQLException {
		String id = getParameter("id");
		String login = getParameter("login");
		String name = getParameter("name");
		String descr = getParameter("descr");
		String laf = getParameter("laf");
		// The digest uses the encoding from setup, or Cp1251 when none is set, and is computed
		// before the parameter check.
		String pswd = Utils.getDigest(getParameter("user_pswd"), setup.getStringValue("encoding", "Cp1251"));
		if (id == null || login == null || name == null || descr == null) {
			setErrorStatus("Не достаточно параметров для выполнения запроса");
			return;
		}

		// fl becomes true when the duplicate count below is positive, which rejects the save.
		boolean fl = false;
		
		// Both sides are uppercased, so Admin and admin clash. For an existing user the extra
		// clause excludes that user's own row.
		query = "SELECT count(*) FROM user WHERE upper(login)=?";
		if( !"new".equals(id) ) query = query + "and id<>?";
		ps = getPreparedStatement(query);
		ps.setString(1, login.toUpperCase());
		if( !"new".equals(id) ) ps.setString(2, id);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) if( rs.getInt(1)>0 ) fl = true;
		rs.close();

		if( fl ) {
			setErrorStatus("Пользователь \"" + login + "\"" + " - уже существует!");
			return;
		}

		if ("new".equals(id))
		{
			query = "INSERT INTO user ( login, name, descr, pswd, laf, dt ) VALUES ( ?, ?, ?, ?, ?, now() )";
			ps = getPreparedStatement(query);
			ps.setString(1, login);
			ps.setString(2, name);
			ps.setString(3, descr);
			ps.setString(4, pswd);
			// A missing laf is stored as an empty string; otherwise it is trimmed.
			ps.setString(5, laf == null ? "" : laf.trim());
			ps.executeUpdate();
		}
		else
		{
		  // The session's user_id decides who may edit: user 1 may edit anyone, others only
		  // themselves, and any other caller gets no write and no error status.
		  HttpSession session = request.getSession(true);
      Integer user_id = (Integer)session.getAttribute("user_id");
		  String userID = user_id.toString();
		  
		  // A null digest skips this branch and takes the one below, which leaves the stored
		  // password unchanged.
		  if(  ("1".equals(userID) || id.equals(userID)) && pswd!=null ) {
  			query = "UPDATE user set login=?, name=?, descr=?, pswd=?, laf=? WHERE id=?";
  			ps = getPreparedStatement(query);
  			ps.setString(1, login);
  			ps.setString(2, name);
  			ps.setString(3, descr);
  			ps.setString(4, pswd);
  			ps.setString(5, laf == null ? "" : laf.trim());
  			ps.setString(6, id);
  			ps.executeUpdate();
		  }
		  else if( "1".equals(userID) || id.equals(userID) ){
		    query = "UPDATE user set login=?, name=?, descr=?, laf=? WHERE id=?";
        ps = getPreparedStatement(query);
        ps.setString(1, login);
        ps.setString(2, name);
        ps.setString(3, descr);
        ps.setString(4, laf == null ? "" : laf.trim());
        ps.setString(5, id);
        ps.executeUpdate();
		  }
		}
	}
	
}
