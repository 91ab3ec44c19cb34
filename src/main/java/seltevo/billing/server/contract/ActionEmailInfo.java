/*
 * Fills an email element with the contract_parameter_type_3 entry for a contract and parameter
 * pair. It adds the mailid values linked to that entry through contract_parameter_type_3_mail,
 * joined by commas. The element is always created; it stays without attributes when either id is
 * missing or no entry exists.
 */
package seltevo.billing.server.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionEmailInfo extends ActionBase
{

  public void doAction() throws SQLException
  {
    int cid = getIntParameter("cid", -1);
    int pid = getIntParameter("pid", -1);

    Element address = createElement(rootNode, "email");

    // Zero is an accepted id here; only the default -1 skips the lookup.
    if (cid > -1 && pid > -1)
    {
      query = "SELECT * FROM contract_parameter_type_3 WHERE cid=? AND pid=?";
      ps = getPreparedStatement(query);
      ps.setInt(1, cid);
      ps.setInt(2, pid);

      ResultSet rs = ps.executeQuery();
      StringBuffer buf = new StringBuffer();
      query = "SELECT mailid FROM contract_parameter_type_3_mail WHERE eid=? ";
      PreparedStatement ps_mail = getPreparedStatement(query);

      // Only the first matching entry is used, and its id keys the mail lookup.
      if (rs.next())
      {
        ps_mail.setInt(1, rs.getInt("id"));
        ResultSet rs1 = ps_mail.executeQuery();

        buf.setLength(0);
        // For example, mailids 4, 9 and 12 give buf "4,9,12"; an entry with no links gives an
        // empty string.
        while (rs1.next())
        {
          if (buf.length() > 0)
            buf.append(",");
          buf.append(rs1.getString("mailid"));

        }
        address.setAttribute("id", rs.getString("id"));
        address.setAttribute("email", rs.getString("email"));
        address.setAttribute("name", rs.getString("name"));
        address.setAttribute("comment", rs.getString("comment"));
        address.setAttribute("buf", buf.toString());
        rs1.close();
      }
      rs.close();

    }
  }

}
