/*
 * Restores one archived contract by file name, first checking that the name matches a file in the
 * archive listing and reporting any error text returned by the restore.
 */
package seltevo.billing.server.contract;

import java.io.File;
import java.sql.SQLException;
import java.util.Iterator;

public class ActionArchiveRestore extends ActionBase {

	@Override
	public void doAction () throws SQLException {
		String file = getParameter( "file" );
		
		if( file != null ) {
			ContractRemover cr = new ContractRemover( setup, con );
			if( !isArchiveFile( cr, file ) ) {
				setErrorStatus( "File not found in archive: " + file );
				return;
			}
			String err = cr.restoreContract( file );
			if( err != null )
				setErrorStatus( err );
		}
	}

	/**
	 * Compares bare file names only, so a name with a directory part never matches.
	 */
	private boolean isArchiveFile( ContractRemover cr, String name ) {
		Iterator it = cr.getContractsFromArchive().iterator();
		while( it.hasNext() ) {
			if( name.equals( ((File)it.next()).getName() ) )
				return true;
		}
		return false;
	}

}
