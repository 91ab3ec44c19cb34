/*
 * Prepares the data for a single charge form. When an id is given, the charge types are always
 * listed. A stored charge is also loaded into a charge element, unless the id is "new".
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractCharge extends ActionBase
{

	public void doAction() throws SQLException
	{
        String id = getParameter("id");
        if(id==null) return;
        // The types are listed before the "new" check, so a blank form also gets its choice list.
        listChargeTypes(null, 1);
        if("new".equals(id)) return;
        Element charge = createElement(rootNode, "charge");
        // MySQL format gives two decimals with thousands separators; removing the commas turns
        // "1,234.50" into "1234.50".
        query = "SELECT pt, comment, dt, replace( format( summa, 2 ), ',', '' ) as s FROM contract_charge WHERE id=?";
        ps = getPreparedStatement( query );
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		while( rs.next() ){
            charge.setAttribute("date", formatDate(rs.getDate("dt")));
			charge.setAttribute("pt", rs.getString("pt"));
            charge.setAttribute("summa", rs.getString("s"));
            charge.setAttribute("comment", rs.getString("comment"));
        }
		rs.close();
    }

}
