/*
 * Inserts or updates a row of contract_delete from request parameters: id "new" inserts, and any
 * other id updates that row. type is required and stored as type_con. The comment arrives
 * hex-encoded and is decoded by fromHexString before storing, and a missing comment becomes an
 * empty string.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;
import java.util.Date;

public class ActionUpdateDeleteContract extends ActionBase {

	public void doAction() throws SQLException {
		int type = getIntParameter("type", -1);
		String id = getParameter("id");
		String name = getParameter("name");
		String param1 = getParameter("param1");
		String param2 = getParameter("param2");
		Date date1 = getDateParameter("date1");
		Date date2 = getDateParameter("date2");
		String comment = getParameter("comment");
		if ( id == null || type == -1 ) return;

		if ( "new".equals(id) ) {
			query = "INSERT INTO contract_delete ( name, param1, param2, date1, date2, comment, type_con) values ( ?, ?, ?, ?, ?, ?, ?)";
			ps = getPreparedStatement(query);
			ps.setString(1, name);
			ps.setString(2, param1);
			ps.setString(3,param2);
			ps.setDate(4, convertDateToSQL(date1));
			ps.setDate(5, convertDateToSQL(date2));
			// The comment is trimmed first so surrounding whitespace does not shift the
			// 4-character groups.
			ps.setString(6, (comment==null)?"":fromHexString(comment.trim()));
			ps.setInt(7, type);
                        ps.executeUpdate();
		} else {
			query = "UPDATE contract_delete set  name=?, param1=?, param2=?, date1=?, date2=?, comment=?,type_con=? where id=? ";
			ps = getPreparedStatement(query);
			ps.setString(1, name);
			ps.setString(2, param1);
			ps.setString(3, param2);
			ps.setDate(4, convertDateToSQL(date1));
			ps.setDate(5, convertDateToSQL(date2));
			ps.setString(6, (comment==null)?"":fromHexString(comment.trim()));
			ps.setInt(7, type);
			ps.setString(8,id);
                        ps.executeUpdate();
		}
	}

    // decodes a string given as consecutive 4-digit hex character codes
    private String fromHexString(String value)
    {
        StringBuffer buf = new StringBuffer();
        // Each group of 4 hex digits becomes one UTF-16 char; for example "00410042" gives "AB".
        for (int i = 0; i< value.length(); i+=4)
        {
            // A length that is not a multiple of 4 makes substring throw
            // StringIndexOutOfBoundsException, and non-hex digits make parseInt throw
            // NumberFormatException; neither is caught here.
            String st = value.substring(i, i+4);
            int f = Integer.parseInt(st, 16);
            buf.append((char)f);
        }
        return buf.toString();
    }

}
