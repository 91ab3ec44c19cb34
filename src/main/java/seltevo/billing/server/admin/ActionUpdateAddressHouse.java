/*
 * Saves a house row in address_house, inserting it when id is "new" and otherwise updating it by
 * id. After an update it reloads the city, area, quarter and street titles for the house. It then
 * rewrites the text address of every contract_parameter_type_2 row that points to the house
 * through hid. Each address is built by getAddress from those titles, the posted house fields and
 * the row's own entrance, floor and flat.
 */
package seltevo.billing.server.admin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class ActionUpdateAddressHouse extends ActionBase{
    public void doAction() throws SQLException {
        String id = getParameter("id");
        int cityid = getIntParameter("cityid", -1);
        int streetid = getIntParameter("streetid",-1);
        int areaid = getIntParameter("areaid", 0);
        int quarterid = getIntParameter("quarterid", 0);
        int house = getIntParameter("house", -1);
        String box_index = getParameter("box_index", "");
        int amount = getIntParameter("amount", 0);
        String frac = getParameter("frac", "");
        String comment = getParameter("comment","");
        Date dt = getDateParameter("dt");
// City, street and house default to -1, so leaving any of them out ends the action with no write
// and no error status; amount defaults to 0 and aborts only when -1 is sent explicitly, while area
// and quarter default to 0.
if(id==null||cityid==-1||streetid==-1||house==-1||amount==-1) return;
        // Any id other than exactly "new" is treated as an existing row's key and bound as a
        // string.
        if("new".equals(id)){
            query = "INSERT INTO address_house " +
                    "( cityid,  areaid, quarterid, streetid, house, frac, box_index, amount, comment, dt) " +
                    "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            ps = getPreparedStatement(query);
            ps.setInt(1,cityid);
            ps.setInt(2,areaid);
            ps.setInt(3,quarterid);
            ps.setInt(4,streetid);
            ps.setInt(5,house);
            ps.setString(6,frac);
            ps.setString(7,box_index);
            ps.setInt(8,amount);
            ps.setString(9,comment);
            ps.setDate(10, convertDateToSQL(dt));
            ps.executeUpdate();
        }else{
            query = "UPDATE address_house SET " +
                    "cityid=?, " +
                    "areaid=?, " +
                    "quarterid=?, " +
                    "streetid=?, "+
                    "  house=?, " +
                    "frac=?, " +
                    "box_index=?," +
                    "amount=?, " +
                    "comment=?, " +
                    "dt=? " +
                    " WHERE id=?";
            ps = getPreparedStatement(query);
            ps.setInt(1,cityid);
            ps.setInt(2,areaid);
            ps.setInt(3,quarterid);
            ps.setInt(4,streetid);
            ps.setInt(5,house);
            ps.setString(6,frac);
            ps.setString(7,box_index);
            ps.setInt(8,amount);
            ps.setString(9,comment);
            ps.setDate(10, convertDateToSQL(dt));
            ps.setString(11,id);
            ps.executeUpdate();

            // The joins are inner, so titles come back only when the house's city, street, area
            // and quarter ids each match a row; the values are read from the first row.
            query = "SELECT t1.id, t2.title as city, t4.title as area ," +
                    " t5.title as quarter, t3.title as street, t1.house as house," +
                    "t1.frac, t1.amount, t1.box_index " +
                    "FROM address_house  AS t1, " +
                    "address_city AS t2, " +
                    "address_street AS t3, " +
                    "address_area AS t4, " +
                    "address_quarter AS t5 " +
                    " WHERE t1.id=? AND t1.cityid=t2.id AND t1.quarterid=t5.id " +
                   " AND t1.streetid=t3.id " +
                    " AND t1.areaid=t4.id ";
            ps = getPreparedStatement(query);
            ps.setString(1,id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            String city = rs.getString("city");
            String area = rs.getString("area");
            String quarter = rs.getString("quarter");
            String street = rs.getString("street");

            // Only the update path refreshes contract addresses; an insert leaves
            // contract_parameter_type_2 untouched.
            query = "SELECT pod, cid, pid, floor, flat FROM contract_parameter_type_2 " +
                    "WHERE hid=?";
            ps = getPreparedStatement(query);
            ps.setString(1, id);
            rs = ps.executeQuery();
            // подготавливаем адреса
            query = "UPDATE contract_parameter_type_2 SET address=? WHERE cid=? AND pid=?";
            // Kept in its own local variable so the statement that produced rs is not replaced
            // while rs is still being read; it is rebound for each row.
            PreparedStatement updatePs = getPreparedStatement(query);
            while(rs.next()){
                String pod = rs.getString("pod");
                String floor = rs.getString("floor");
                String flat = rs.getString("flat");
                String cid = rs.getString("cid");
                String pid = rs.getString("pid");
                // box_index, frac and house come from the request, not from the stored row.
                String address = getAddress(box_index, city, area, quarter, street, house, frac, pod, floor, flat);
                updatePs.setString(1,address);
                updatePs.setString(2,cid);
                updatePs.setString(3,pid);
                updatePs.executeUpdate();
            }
        }
    }
    /**
     * Joins the parts with a bare comma and puts fixed labels before house, fraction, entrance,
     * floor and flat; e.g. index "123", city "A", area "B", quarter "C", street "D", house 5, frac
     * "1", entrance "2", floor "3" and flat "10" give "123,A,B,C,D,д. 5,др. 1,подъезд 2,этаж 3,кв.
     * 10". A null part is written as "null", and an empty one still keeps its separator and label.
     */
    public String getAddress(String box_index,
                             String city, String area, String quarter,String street, int house, String frac,
                             String pod, String floor, String flat){
        String dev = ",";
        StringBuffer address = new StringBuffer();
        address.append(box_index);
        address.append(dev);
        address.append(city);
        address.append(dev);
        address.append(area);
        address.append(dev);
        address.append(quarter);
        address.append(dev);
        address.append(street);
        address.append(dev);
        address.append("д. ");
        address.append(house);
        address.append(dev);
        address.append("др. ");
        address.append(frac);
        address.append(dev);
        address.append("подъезд ");
        address.append(pod);
        address.append(dev);
        address.append("этаж ");
        address.append(floor);
        address.append(dev);
        address.append("кв. ");
        address.append(flat);
       return address.toString();
    }
}
