/*
 * Deletes one row from a directory table chosen by the mode request parameter. A negative id sets
 * an error status.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;

public class ActionDeleteDirectoryItem extends ActionBase{

    public void doAction() throws SQLException{
	int id = getIntParameter( "id", -1 );

	if( id < 0 ){
	    setErrorStatus( "Не достаточно параметров для выполнения запроса" );
	    return;
	}

	String table = null;

	int mode = getIntParameter( "mode", -1 );
	// The table name always comes from these fixed literals. Any mode outside the list, such as 4,
	// 9 or the default -1, returns without changes.
	if( mode == 0 ) table = "contract_charge_types";
	else if( mode == 1 ) table = "contract_payment_types";
	else if( mode == 2 ) table = "firm";
	else if( mode == 3 ) table = "contract_parameter_group_name";
	else if( mode == 5 ) table = "address_city";
	else if( mode == 6 ) table = "address_area";
	else if( mode == 7 ) table = "address_street";
	else if( mode == 8 ) table = "address_quarter";
	else if( mode == 10 ) table = "mail_list";
	else if( mode == 11 ) table = "contract_parameter_type_4_directory";
	else return;

	query = "DELETE FROM " + table + " WHERE id=?";
	ps = getPreparedStatement( query );
	ps.setInt(1,id);
	ps.executeUpdate();

    }

};
