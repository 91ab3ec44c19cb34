/*
 * Represents one user group in an access tree: its action ids are loaded from user_group_access
 * when it is built. loadChildGroups links child groups by looking up each child code in the ATree,
 * skipping codes the tree cannot resolve. findGroup and hasAction search this group and then its
 * descendants depth first, so a group is granted every action held by any group beneath it.
 */
package seltevo.billing.server.admin;

import seltevo.billing.server.ATree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class TreeElement
{
    private int gr_code;
    /**
     * Child group code to its TreeElement; filled only by loadChildGroups.
     */
    private HashMap childs = new HashMap();
    /**
     * Action ids granted directly to this group.
     */
    private HashSet actions = new HashSet();
    private Connection con;
    private ATree accessTree;

    public TreeElement(Connection con, int code, ATree tree)
    {
        gr_code = code;
        this.con = con;
        accessTree = tree;
        // Child groups are loaded by the tree once all groups exist. Both use the connection passed in.
        loadActionsList();
    }

    public void   loadChildGroups()
    {
        String      query = "SELECT gr_code FROM user_group_entry WHERE parent_gr_code=?";
        PreparedStatement ps;
        ResultSet rs;
        try
        {
            ps = con.prepareStatement(query);
            ps.setInt(1, gr_code);
            for (rs = ps.executeQuery(); rs.next();)
            {
                TreeElement te;
                int code = rs.getInt(1);
                te = accessTree.getGroupByCode(code);
                if (te != null )
                   childs.put ( new Integer(code), te);
            }
            ps.close();
        }
        catch (Exception ex)
        {
            // Errors are printed and swallowed, leaving this group with whatever children were
            // read before the failure.
            ex.printStackTrace();
        }
    }

    private void loadActionsList()
    {
      String query = "SELECT ma_id FROM user_group_access WHERE  gr_code=?";
      PreparedStatement ps;
      ResultSet rs;
      try
      {
          ps = con.prepareStatement(query);
          ps.setInt (1, gr_code);
          for (rs = ps.executeQuery(); rs.next();)
              actions.add(new Integer(rs.getInt(1)));
          ps.close();
      }
      catch(Exception ex)
      {
          ex.printStackTrace();
      }
    }


    public  TreeElement findGroup(int code)
    {
          TreeElement result = null,
                      te;
          Iterator    childElements;

          // Checks this group, then direct children by key, then recurses into each child,
          // returning null when the code is nowhere below; the recursion assumes the parent links
          // form no cycle.
          if(gr_code == code)
            result = this;
          else
          {
            result = (TreeElement) childs.get(new Integer(code));
            if(result == null)
            {
              for(childElements = childs.entrySet().iterator(); childElements.hasNext();)
              {
                te = (TreeElement)((Map.Entry)childElements.next()).getValue();
                result = te.findGroup(code);
                if(result != null)
                  break;
              }
            }
          }
          return result;
    }

    public boolean hasAction(int code)
    {
        TreeElement te;
        boolean     result = false;
        Iterator childList;

        // Example: if only a grandchild holds action 5, this group's hasAction(5) returns true
        // through the child's recursive call.
        result = actions.contains (new Integer(code));
        if (!result)
        {
          for (childList = childs.entrySet().iterator(); childList.hasNext(); )
          {
            te = (TreeElement)((Map.Entry)childList.next()).getValue();
            result = te.hasAction (code);
            if (result) break;
          }
        }
        return result;
    }
}
