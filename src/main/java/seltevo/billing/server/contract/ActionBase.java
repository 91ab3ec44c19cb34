/*
 * Shared helpers for contract actions: filling the response with tariff plan, payment type and
 * charge type lists, and adding, editing or deleting payment and charge records. Record changes
 * respect the closed-period date and, once a write succeeds, call Utils.updateBalance for the
 * affected months and then Utils.updateLock.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

public abstract class ActionBase extends seltevo.billing.server.ActionBase {

	protected void listTariffPlans () throws SQLException {
		Element tariffPlans = createElement( rootNode, "tariffPlans" );
		// A placeholder item with id 0 comes first, ahead of the plans sorted by title.
		addListItem( tariffPlans, "tariffPlan", "0", "Выберите тарифный план" );
		
		query = "SELECT id, title FROM tariff_plan ORDER BY title";
		ps = getPreparedStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() ) {
			addListItem( tariffPlans, "tariffPlan", rs.getString(1), rs.getString(2) );
		}
		rs.close();
	}

	/** 
	 * Добавляет в ответ список типов платежей
     * @param title заголовок первого элемента списка (id 0), null - не добавлять
     * @param flag флаг не отображаемых типов платежей
     * 			-1 отобразить все
     * @throws SQLException
     */
	protected void listPaymentTypes(String title, int flag)
			throws SQLException {
		Element paymentTypes = createElement(rootNode, "paymentTypes");

		if (title != null) {
			addListItem(paymentTypes, "item", "0", title);
		}

		query = "SELECT id, title FROM contract_payment_types WHERE type=0";

		// The flag filter and its parameter are added together, so parameter index 1 exists only
		// when flag is not -1.
		if (flag != -1) {
			query += " AND flag<>?";
		}

		query += " ORDER BY title";
		ps = getPreparedStatement(query);

		if (flag != -1) {
			ps.setInt(1, flag);
		}

		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			addListItem(paymentTypes, "item", rs.getString(1), rs
					.getString(2));
		}
		rs.close();
	}

	/**
	 * Добавляет в ответ список типов списаний
	 * @param title заголовок первого элемента списка (id 0), null - не добавлять
	 * @param flag флаг не отображаемых типов списаний
	 * 		-1 отобразить все
	 * @throws SQLException
	 */
	protected void listChargeTypes(String title, int flag)
			throws SQLException {
		Element paymentTypes = createElement(rootNode, "chargeTypes");

		if (title != null) {
			addListItem(paymentTypes, "item", "0", title);
		}

		// Only rows with type 0 are listed, mirroring listPaymentTypes for the charge table.
		query = "SELECT id, title FROM contract_charge_types WHERE type=0";

		if (flag != -1) {
			query += " AND flag<>?";
		}

		query += " ORDER BY title";
		ps = getPreparedStatement(query);

		if (flag != -1) {
			ps.setInt(1, flag);
		}

		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			addListItem(paymentTypes, "item", rs.getString(1), rs
					.getString(2));
		}
		rs.close();
	}

	/** 
	 * добавление или изменение платежа (mode 1) или списания (mode 2)
     * @throws SQLException
     */
    protected void updateContractChargeOrPayment( int mode ) throws SQLException {
    	int id = getIntParameter( "id", -1 );
    	// id -1 means insert a new record and any other non-negative id edits that record; mode 1
    	// targets payments and mode 2 charges.
    	if( id < -1 || mode < 1 || mode > 2 )
    		return;
    	
    	String tableName = mode == 2 ? "contract_charge" : "contract_payment";
        Date date = getDateParameter( "date" );
        String summa = getParameter( "summa" );
        String comment = getParameter( "comment" );
        int cid = getIntParameter( "cid", -1 );
        int pt = getIntParameter( "pt", -1 );

    	// Without a date, contract or type the call returns with no error status.
    	if( date == null || "".equals( date ) || cid == -1 || pt == -1 )
    		return;

    	// Dates before periodCloseDate belong to a closed period and are refused.
    	if( date.before( periodCloseDate.getTime() ) ) {
    		setErrorStatus( "Дата в закрытом периоде" );
    		return;
    	}
    	
    	// An empty or missing sum is stored as 0 and a missing comment as an empty string.
    	summa = summa != null && !"".equals( summa ) ? summa : "0";
	    comment = comment == null ? "" : comment;
	    
	    java.sql.Date sqlDate = convertDateToSQL( date );
	    
	    boolean cidIsOk = true;
	    // the stored date of an edited record, whose month is recomputed too
	    Date oldDate = null;
    	// The contract counts as valid when its date1 is unset or on or before the date and its
    	// date2 is unset or on or after it; otherwise nothing is written and no error is set.
    	query = "SELECT count(*) FROM contract WHERE id=? AND ( isNull(date1) OR date1<=? ) AND ( isNull(date2) OR date2>=? )";
    	ps = getPreparedStatement( query );
    	ps.setInt( 1, cid );
    	ps.setDate( 2, sqlDate );
    	ps.setDate( 3, sqlDate );
    	ResultSet rs = ps.executeQuery();
    	while( rs.next() ) {
    		cidIsOk = rs.getInt( 1 ) > 0;
    	}
    	
    	if( cidIsOk ) {
		    if( id == -1 ) {
				query =
					"INSERT INTO " + tableName + " " +
					"( dt, cid, pt, summa, comment ) VALUES " +
					"( ?, ?, ?, ?, ? )";
		        ps = getPreparedStatement( query );
		        ps.setDate( 1, sqlDate );
		        ps.setInt( 2, cid );
			    ps.setInt( 3, pt );
			    ps.setString( 4, summa );
			    ps.setString( 5, comment );
				ps.executeUpdate();
				// The value from lastInsertId becomes the id attribute below, as for edits.
				id = lastInsertId();
			}
			else {
				// The stored date is read before the update overwrites it.
				query = "SELECT dt FROM " + tableName + " WHERE id=? AND cid=?";
				ps = getPreparedStatement( query );
				ps.setInt( 1, id );
				ps.setInt( 2, cid );
				rs = ps.executeQuery();
				if( rs.next() ) oldDate = rs.getDate( 1 );
				rs.close();
				// dt>? keeps records already in the closed period from being edited, even when the
				// new date is open; zero changed rows is reported as an error.
				query =
					"UPDATE " + tableName + " " +
					"SET dt=?, pt=?, summa=?, comment=? "+
					"WHERE id=? AND cid=? AND dt>?";
	    		
	    		ps = getPreparedStatement( query );
		        ps.setDate( 1, sqlDate );
		        ps.setInt( 2, pt );
			    ps.setString( 3, summa );
			    ps.setString( 4, comment );
			    ps.setInt( 5, id );
			    ps.setInt( 6, cid );
			    ps.setDate( 7, convertDateToSQL( periodCloseDate.getTime() ) );
			    if( ps.executeUpdate() == 0 ) {
			    	setErrorStatus( "Record not found: id=" + id + "; cid=" + cid + ". Or dt<=closeDate" );
			    	return;
			    }
			}

		    rootNode.setAttribute( "id", String.valueOf( id ) );
		    // Balance and lock are refreshed only after a successful write, and only for positive
		    // cid; an edited record's old month is recomputed first.
		    if( cid > 0 && date != null ) {
		    	Calendar cal = new GregorianCalendar();
		    	if( oldDate != null ) {
		    		cal.setTime( oldDate );
		    		Utils.updateBalance( con, cal, cid );
		    	}
		    	cal.setTime( date );
		    	Utils.updateBalance( con, cal, cid );
		    	Utils.updateLock( request, cid, userID );
		    }
    	}
    }
    
    /**
	 * Удаляет запись платежа или списания
     * mode - тип удаления
     * 		1 - платежи
     * 		2 - списания
     * @throws SQLException
     */
	protected void deleteContractChargeOrPayment( int mode ) throws SQLException {
		int id = getIntParameter( "id", -1 );
	    int cid = getIntParameter( "cid", -1 );
	    
		if( id < 0 || cid < -1 || mode < 1 || mode > 2 )
			return;

	    String tableName = mode == 2 ? "contract_charge" : "contract_payment";
		boolean fl = false;
		
		Calendar date = new GregorianCalendar();
		// Reading the stored date first both proves the record exists for this cid and gives the
		// month whose balance must be recomputed.
		query = "SELECT dt FROM " + tableName + " WHERE id=? AND cid=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, id );
		ps.setInt( 2, cid );
		ResultSet rs = ps.executeQuery();
		while( rs.next() ) {
			fl = true;
			date.setTime( rs.getDate( 1 ) );
		}
		rs.close();
		
		if( !fl ) {
			setErrorStatus( "Payment not found!!!" );
			return;
		}
		else if( date.getTime().before( periodCloseDate.getTime() ) ) {
			setErrorStatus( "Дата в закрытом периоде" );
			return;
		}
		
		query = "DELETE FROM " + tableName + " WHERE id=? AND cid=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, id );
		ps.setInt( 2, cid );
		ps.executeUpdate();
		
		// Balance and lock are refreshed only for positive cid, using the deleted record's date.
		if( cid > 0 ) {
			Utils.updateBalance( con, date, cid );
			Utils.updateLock( request, cid, userID );
		}
	}
}
