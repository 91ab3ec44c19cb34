/*
 * Gives admin actions a helper that writes user module actions as XML for selection.
 * getModulesActions first emits one module element per installed module, holding that module's
 * type 2 actions. It then adds a fixed kernel module holding the type 1 actions. Any action whose
 * id is in selectedActions is flagged with selected="1".
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.w3c.dom.Element;

public abstract class ActionBase extends seltevo.billing.server.ActionBase {
	protected void getModulesActions( Vector selectedActions ) throws SQLException{
		query = "SELECT t1.title, t1.name, t2.id, t2.description FROM installed_modules AS t1, user_module_action AS t2 WHERE t1.name=t2.module AND t2.type=2 ORDER BY t1.name";
        ps = getPreparedStatement( query );
		ResultSet rs=ps.executeQuery();
		Element module=null;
		Element item;
		String actionID;
		String lastModule="";
		while(rs.next()){
			// A new module element starts only when the title changes, so items stay grouped only
			// while rows of one module arrive together.
			if(!lastModule.equals(rs.getString(1))){
				lastModule=rs.getString(1); module=createElement(rootNode,"module");
				module.setAttribute("title",rs.getString(1));
				module.setAttribute("name",rs.getString(2));
			}
			item=createElement(module,"item");
			actionID=rs.getString(3);
			item.setAttribute("id",actionID);
			item.setAttribute("title",rs.getString(4));
			// Vector.contains compares with equals, so selectedActions must hold String ids like
			// "17" to match; an Integer 17 never would.
			if(selectedActions.contains(actionID))
				item.setAttribute("selected","1");
		}
		
		// строим список акций ядра
		query = "SELECT id, description FROM user_module_action WHERE type=1";
        ps = getPreparedStatement( query );
		rs=ps.executeQuery();
		module=createElement(rootNode,"module");
		module.setAttribute("name","kernel");
		module.setAttribute("title", "Основной модуль" );
		while(rs.next()){
			item=createElement(module,"item");
			actionID=rs.getString(1);
			item.setAttribute("id",actionID);
			item.setAttribute("title",rs.getString(2));
			if(selectedActions.contains(actionID))
				item.setAttribute("selected","1");
		}
	}
}
