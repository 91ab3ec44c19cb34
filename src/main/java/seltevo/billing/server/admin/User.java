/*
 * Holds one user's access rights: the constructor loads the user's groups from user_group_member,
 * resolved through the ATree, and the action ids granted directly from user_user_access. hasAction
 * checks the direct actions first and then asks each group, whose own check also covers its
 * descendant groups.
 */
package seltevo.billing.server.admin;

import seltevo.billing.server.ATree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class User
{
    private Connection con;
    private ATree tree;
    private int id = 0;
    private Vector groups = new Vector();
    private Vector actions = new Vector();

    public User(Connection con, ATree tree, int id)
    {
        this.con = con;
        this.id = id;
        this.tree = tree;
        loadGroupsList();
        loadActionsList();
    }

    private void loadGroupsList()
    {
        String      query = "SELECT gr_code FROM user_group_member  WHERE user_id=?";
        PreparedStatement ps;
        ResultSet rs;

        try
        {
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            for (rs = ps.executeQuery(); rs.next();)
            {
                TreeElement group;
                group = tree.getGroupByCode(rs.getInt(1));
                // A code the tree cannot resolve is stored as null and skipped in hasAction.
                groups.add(group);
            }
            ps.close();
        }
        catch (Exception ex)
        {
            // Failures are only printed; the user keeps whatever was loaded, so rights that were
            // never read come out as false.
            ex.printStackTrace();
        }
    }

    private void loadActionsList()
    {
        String      query = "SELECT ma_id FROM user_user_access  WHERE user_id=?";
        PreparedStatement ps;
        ResultSet rs;
        try
        {
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            for (rs = ps.executeQuery(); rs.next();)
                actions.add(new Integer(rs.getInt(1)));
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Example: action 12 missing from the direct list but held by a child of one of the user's
     * groups still returns true.
     */
    public boolean hasAction(int actionCode)
    {
        boolean result = false;
        TreeElement te;
        int i;
        int size;
        Integer code = new Integer(actionCode);
        result = actions.contains(code);
        if(!result)
        {
            for(i = 0, size = groups.size(); i < size; i++)
            {
                te = (TreeElement) groups.get(i);
                if (te != null  )
                    result = te.hasAction(actionCode);
                if(result)
                    break;
            }
        }
        return result;
    }
}
