/*
 * Converts the address parameters stored in contract_parameter_type_2 as separate city, area,
 * quarter, street, house and fraction fields into a reference to an address_house row, kept in the
 * hid column. Constructing the class does the whole job on a pooled connection. It prepares the
 * statements and adds any missing columns. For each unconverted row it finds or creates the house
 * and links it when that house and flat are not already used by another contract. Finally it makes
 * sure area and quarter rows with id 0 exist. The SQL uses MySQL syntax.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.SetupData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
* Класс конвертирует данные пар 2 из адресов из varchar в id адресов
*/
public class ConvertorAddress
{
    private PreparedStatement psShowColumn = null;
    private PreparedStatement psAddColumn = null;
    private PreparedStatement psAddRecord = null;
    private PreparedStatement psUpdateRecord = null;
    private PreparedStatement psSelectRecord = null;
    private PreparedStatement psIsUnique = null;
    private SetupData setup = new SetupData("data.data");
    private Connection con = null;



    public ConvertorAddress()
    {
	process();
    }

    private void process()
    {
	try
	{
	    con = setup.getDBConnectionFromPool();
	    System.err.println(con);
	    String query = "INSERT INTO address_house "
		+" ( cityid, areaid, quarterid, streetid, house, frac, box_index) "
		+"VALUES ( ?, ?, ?, ?, ?, ?, ?)";
	    psAddRecord = con.prepareStatement(query);
	    query = "UPDATE contract_parameter_type_2 "
		+" SET hid=? WHERE cid=? AND pid =?";
	    psUpdateRecord = con.prepareStatement(query);
	    query = "SELECT id FROM address_house "
		+" WHERE cityid=? AND areaid=? AND quarterid=? AND streetid=? AND house=?  AND frac=? ";
	    psSelectRecord = con.prepareStatement(query);
	    query = "SELECT count(*) FROM contract_parameter_type_2 WHERE  cid!=? "
		+" AND hid=? AND flat=?";
	    psIsUnique = con.prepareStatement(query);
	    // The columns are ensured before the SELECT below, which filters on hid and reads areaid,
	    // quarterid and box_index.
	    addColumn("hid", "contract_parameter_type_2");
	    addColumn("areaid", "address_house");
	    addColumn("quarterid", "address_house");
	    addColumn("box_index", "address_house");
	    // Only unlinked rows with a known city, street and house, where city and street are not 0,
	    // are converted; area and quarter must be present but may be 0.
	    query = "SELECT cityid, areaid, quarterid, streetid, frac, box_index, " 
		+"house, cid, pid, flat "
		+"FROM contract_parameter_type_2 "
		+" WHERE isnull(hid) AND !isnull(cityid) AND cityid!=0 AND !isnull(areaid) " 
		+" AND !isnull(quarterid) AND !isnull(streetid) AND streetid!=0 AND !isnull(house)";
	    ResultSet rs = con.prepareStatement(query).executeQuery();
	    while (rs.next())
	    {
		int cityid = rs.getInt("cityid");
		int areaid = rs.getInt("areaid");
		int quarterid = rs.getInt("quarterid");
		int streetid = rs.getInt("streetid");
		int house = rs.getInt("house");
		int cid = rs.getInt("cid");
		int pid = rs.getInt("pid");
		int flat = rs.getInt("flat");
		// a missing fraction is stored in address_house as '', as the house editor stores it
		String frac = rs.getString("frac") == null ? "" : rs.getString("frac");

		psSelectRecord.setInt(1, cityid);
		psSelectRecord.setInt(2, areaid);
		psSelectRecord.setInt(3, quarterid);
		psSelectRecord.setInt(4, streetid);
		psSelectRecord.setInt(5, house);
		psSelectRecord.setString(6, frac);
		ResultSet rs1 = psSelectRecord.executeQuery();
		int hid = 0;
		// When no house row exists one is inserted, and the same lookup is run again to get its
		// id. If that lookup still finds nothing, hid stays 0 and the row is left as it is.
		if (!rs1.next())
		{
		    // box_index is used only when inserting, not in the lookup, so two rows that differ
		    // only in box_index share the house created for the first of them.
		    psAddRecord.setInt(1, rs.getInt("cityid"));
		    psAddRecord.setInt(2, rs.getInt("areaid"));
		    psAddRecord.setInt(3, rs.getInt("quarterid"));
		    psAddRecord.setInt(4, rs.getInt("streetid"));
		    psAddRecord.setInt(5, rs.getInt("house"));
		    psAddRecord.setString(6, frac);
		    psAddRecord.setString(7, rs.getString("box_index"));
		    psAddRecord.executeUpdate(); 
		    psSelectRecord.setInt(1, cityid);
		    psSelectRecord.setInt(2, areaid);
		    psSelectRecord.setInt(3, quarterid);
		    psSelectRecord.setInt(4, streetid);
		    psSelectRecord.setInt(5, house);
		    psSelectRecord.setString(6, frac);
		    ResultSet rs2 = psSelectRecord.executeQuery(); 
		    if (rs2.next()) hid = rs2.getInt("id");
		    rs2.close();
		}
		else
		{
		    hid = rs1.getInt("id");
		}
		// The count skips the current contract: for contract 10 with house 7 and flat 5, another
		// contract already holding house 7 and flat 5 gives a count of 1, and contract 10 stays
		// unlinked.
		psIsUnique.setInt(1, cid);
		psIsUnique.setInt(2, hid);
		psIsUnique.setInt(3, flat);
		rs1 = psIsUnique.executeQuery();
		// hid is set only when a house was found and no other contract already has the same house
		// and flat. Otherwise the row keeps a null hid and is picked up again on the next run.
		if (rs1.next())
		{
		    if (rs1.getInt(1) == 0 && hid > 0)
		    {
			psUpdateRecord.setInt(1,hid);
			psUpdateRecord.setInt(2,cid);
			psUpdateRecord.setInt(3,pid);
			psUpdateRecord.executeUpdate();
		    }
		}
		rs1.close();
	    }
	    // Area and quarter id 0 are accepted by the conversion above, so a row with id 0 titled Не
	    // указан is added when it is missing.
	    rs = con.prepareStatement("Select id FROM address_area WHERE id=0 ").executeQuery();
	    if (!rs.next())
	    {
		con.prepareStatement("INSERT INTO address_area (id, title) VALUES (0,'Не указан') ").executeUpdate();
		// If id is an auto-increment column, MySQL may give the inserted 0 a new number, so this
		// update sets id back to 0 by its title.
		con.prepareStatement("Update address_area SET id=0 WHERE title='Не указан'").executeUpdate();
	    }
	    rs = con.prepareStatement("SELECT id FROM address_quarter WHERE id=0 ").executeQuery();
	    if (!rs.next())
	    {
		con.prepareStatement("INSERT INTO address_quarter (id, title) VALUES (0,'Не указан') ").executeUpdate();
		con.prepareStatement("Update address_quarter SET id=0 WHERE title='Не указан'").executeUpdate();
	    }

	    rs.close();
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	}
	// Runs after the catch, so the connection is returned whether or not the conversion failed.
	setup.returnConToPool(con);
    }


    public static void main(String args[])
    {
	new ConvertorAddress();
    }

    /**
     * Adds column as int(11) to table when SHOW COLUMNS does not list it, matching the name
     * exactly and case-sensitively. Errors are printed and ignored, so later statements may fail
     * if the column is still missing.
     */
    private void addColumn(String column, String table)
    {
	try
	{
	    String query= new StringBuffer()
		.append("SHOW COLUMNS from ").append(table).toString();
	    psShowColumn = con.prepareStatement(query);
	    ResultSet rs = psShowColumn.executeQuery();
	    boolean isColumn = false;
	    while (rs.next())
	    {
		if (column.equals(rs.getString("field"))) 
		{
		    isColumn = true;
		}
	    }
	    if (!isColumn)
	    {
		query = new StringBuffer()
		    .append("ALTER TABLE ").append(table).append(" ADD COLUMN ").append(column)
		    .append("  int(11)").toString();
		psAddColumn = con.prepareStatement(query);
		psAddColumn.executeUpdate();
	    }   
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	}
    }

}
