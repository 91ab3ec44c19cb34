/*
 * Lists archived contract files as table rows holding the file name and its last-modified time,
 * optionally limited to a range given by date1 and date2.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.TimeUtils;
import seltevo.billing.server.util.Utils;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;

public class ActionArchiveInfo extends ActionBase {

	@Override
	public void doAction () throws SQLException {
		Date date1 = getDateParameter( "date1" ), date2 = getDateParameter( "date2" );
		ContractRemover cr = new ContractRemover( setup, con );
		
		Element table = createElement( rootNode, "table" );
		Element data = createElement( table, "data" );
		
		Vector files = cr.getContractsFromArchive();
		Iterator it = files.iterator();
		while( it.hasNext() ) {
			File arch = (File)it.next();
			String name = arch.getName();
			Date createTime = new Date( arch.lastModified() );
			String lastModif = TimeUtils.format( createTime, "dd.MM.yyyy HH:mm:ss" );

			// Files modified before date1 or after date2 are skipped; an unset bound does not
			// filter, and a time equal to a bound is kept.
			if( date1 != null && date1.after( createTime ) || date2 != null && date2.before( createTime ) )
				continue;
			
			Element row = Utils.createElement( data, "row" );
			row.setAttribute( "f0", name );
			row.setAttribute( "f1", lastModif );
		}
	}
}
