/*
 * Lists every contract parameter, ordered by its sort column, as rows of a table's data element,
 * with the numeric type shown as a text label.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractParameters extends ActionBase{

    public void doAction() throws SQLException{
	Element table = createElement( rootNode, "table" );

	Element data = createElement( table, "data" );

        // Получение списка контрактных параметров
	query = "SELECT id, pt, title FROM contract_parameters_pref ORDER BY sort";
        ps = getPreparedStatement( query );
        ResultSet rs = ps.executeQuery();

        while( rs.next() ){
    	    // Types 1 to 4 get fixed labels, and any other value keeps the "???" placeholder; that
    	    // includes 0 and a NULL column, which getInt reads as 0.
    	    String pt_text = "???";
	    if( rs.getInt( 2 ) == 1 ) pt_text = "Текст. поле";
	    else if( rs.getInt( 2 ) == 2 ) pt_text = "Адрес";
	    else if( rs.getInt( 2 ) == 3 ) pt_text = "Электронный адрес";
	    else if( rs.getInt( 2 ) == 4 ) pt_text = "Обслуживание договора";

	    Element element = createElement( data, "row" );
	    element.setAttribute( "f0", rs.getString( 1 ) ); // id
	    element.setAttribute( "f1", pt_text );
	    element.setAttribute( "f2", rs.getString( 3 ) ); // название
        }
        rs.close();

    }

};
