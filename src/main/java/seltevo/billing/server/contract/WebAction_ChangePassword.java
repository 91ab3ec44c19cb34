/*
 * Changes the service-side login password of the contract whose id is in the request attribute
 * clid, and reports the outcome in the status attribute of rootNode.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.Utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.w3c.dom.Document;

/**
* Реализует смену пароля авторизации на сервисной части
*/
public class WebAction_ChangePassword extends ActionBase
{
	public void doAction()
	{
		Document doc = rootNode.getOwnerDocument();
		String pswd1=getParameter("pswd1");
		String pswd2=getParameter("pswd2");
		rootNode.setAttribute("status", "");
		if (pswd1 != null && pswd2 != null) {
			int down_limit = setup.getIntValue("contract.passw.down", 5);
			int up_limit = setup.getIntValue("contract.passw.up", 15);
			// Length bounds come from setup, 5 to 15 by default, and apply to the trimmed pswd1,
			// so "  abc  " (length 3) fails.
			if(pswd1.trim().length() < down_limit || pswd1.trim().length() > up_limit) {
				rootNode.setAttribute("status", "error");
				rootNode.appendChild(doc.createTextNode("Длина пароля должна быть от "+down_limit+" до "+up_limit+" символов!"));
			} else {
				// The comparison uses the untrimmed values, so "secret1 " and "secret1" do not
				// match, even though only the digest of the trimmed value is stored.
				if (!pswd1.equals(pswd2)) {
					rootNode.setAttribute("status", "error");
					rootNode.appendChild(doc.createTextNode("Пароли не совпадают!"));
				} else {
					try{
						Integer clid=(Integer)request.getAttribute("clid");
						// With no connection or no clid, the status stays empty and nothing is
						// written.
						if (con!=null && clid!=null) {
							String query="UPDATE contract set pswd=? where id=?";
							PreparedStatement ps=con.prepareStatement(query);
			    			ps.setString(1, Utils.getDigest(pswd1.trim()));
							ps.setInt(2, clid.intValue());
							ps.executeUpdate();
							rootNode.setAttribute("status", "ok");
						}
					} catch (SQLException e){
						rootNode.setAttribute("status", "error");
						rootNode.appendChild(doc.createTextNode(e.getLocalizedMessage()));
					}
				}
			}
		}
	}
}
