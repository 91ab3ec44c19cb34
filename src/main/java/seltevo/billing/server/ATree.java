/*
 * Builds an in-memory permission tree from the database: action codes keyed by module and action,
 * user groups, users, and readable action titles. The constructor loads each of these once,
 * through a pooled connection that is returned after every load. hasAction joins two of these
 * maps: it resolves the name to a code and the user id to a User, then asks that User. A failed
 * load prints its error and leaves that map partly or wholly empty, so later lookups return null
 * or false.
 */
package seltevo.billing.server;

import seltevo.billing.server.admin.TreeElement;
import seltevo.billing.server.admin.User;
import seltevo.billing.server.util.SetupData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

public class ATree  {
    /**
     * User objects keyed by Integer user id, filled by loadUsers and read by hasAction.
     */
    private HashMap users = new HashMap();
    private HashMap groups = new HashMap();
    /**
     * Integer action codes keyed by the "module_action" string, the same key form hasAction
     * expects.
     */
    private HashMap actions = new HashMap();
    /**
     * Display titles keyed the same way as actions.
     */
    private HashMap actionsTitles = new HashMap();
    private SetupData _setup;

    /**
     * The groups map is filled before any User is built, and each User receives this tree, so
     * groups are already present when users are constructed.
     */
    public ATree(SetupData data) {
        _setup = data;
        loadActions();
        loadGroups();
        loadUsers();
        // загружаем названия действий модулей
        loadActionTitles();
    }

    private void loadActions(){
        String query = "SELECT id, module, action FROM user_module_action";
        Connection con = _setup.getDBConnectionFromPool();
        try {
            ResultSet rs = con.createStatement().executeQuery(query);
            while ( rs.next() ) {
                int code = rs.getInt(1);
                // The key joins module and action with an underscore: module "m" and action "a"
                // give "m_a". A repeated pair keeps the code from the last row.
                String name = rs.getString(2) + "_" + rs.getString(3);
                actions.put(name,new Integer(code));
            }
            rs.getStatement().close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            _setup.returnConToPool(con);
        }
    }

    private void loadActionTitles(){
        String query = null;
        ResultSet rs = null;
        Connection con = _setup.getDBConnectionFromPool();
        try {
            query = "SELECT module, action, description FROM user_module_action WHERE type=1";
            Statement st = con.createStatement();
            rs = st.executeQuery(query);
            while (rs.next()) {
                // Titles of type-1 actions get a fixed main-module prefix, so module "m", action
                // "a" and description "d" become "Основной модуль - a (d)".
                actionsTitles.put(rs.getString(1) + "_" + rs.getString(2),
                        (new StringBuffer().append("Основной модуль - ").append(rs.getString(2)).append(" (").append(rs.getString(3)).append(")"))
                        .toString());
            }
            // Runs second, so rows whose module is installed overwrite the earlier title with the
            // module's title: title "T" gives "T - a (d)". Running a new query on the same
            // Statement closes the first result set.
            query = "SELECT t1.module, t1.action, t1.description, t2.title FROM user_module_action AS t1, installed_modules AS t2 WHERE t1.module=t2.name";
            rs = st.executeQuery(query);
            while (rs.next()) {
                actionsTitles.put(rs.getString(1) + "_" + rs.getString(2),
                        (new StringBuffer().append(rs.getString(4)).append(" - ").append(rs.getString(2)).append(" (")
                        .append(rs.getString(3)).append(")")).toString());
            }
            st.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            _setup.returnConToPool(con);
        }
    }

    private void loadGroups(){
        // Install groups
        String query = "SELECT gr_code FROM user_group ";
        Connection con = _setup.getDBConnectionFromPool();
        try {
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int code = rs.getInt(1);
                // Every TreeElement is given the same pooled connection, which stays borrowed
                // until the finally block returns it.
                TreeElement te = new TreeElement(con, code, this);
                groups.put(new Integer(code), te);
            }
            ps.close();
            // child groups are linked once every group is loaded
            Iterator it = groups.values().iterator();
            while (it.hasNext()) ((TreeElement)it.next()).loadChildGroups();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            _setup.returnConToPool(con);
        }
    }

    /**
     * загрузка пользователей
     */

    protected void loadUsers() {
        String query = "SELECT id FROM user";
        Connection con = _setup.getDBConnectionFromPool();
        try {
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int uid = rs.getInt(1);
                // Each User is built with the same pooled connection and this tree while the
                // connection is still borrowed.
                User user = new User(con,this,uid);
                users.put(new Integer(uid), user);
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            _setup.returnConToPool(con);
        }
    }

    /**
     * Returns null for an unknown code or when group loading failed.
     */
    public TreeElement getGroupByCode(int code){
        return (TreeElement)groups.get(new Integer(code));
    }



    /**
     * The name must be the module_action key. An unknown user or an unknown action yields false
     * without consulting any User.
     */
    public boolean hasAction(int user_id,String name){
        boolean result = false;
        Integer actionCode = (Integer)actions.get(name);
        User user = (User)users.get(new Integer(user_id));
        if (user != null && actionCode != null) {
            result = user.hasAction(actionCode);
        }
        return result;
    }

    /**
     * Returns null when the key has no title, for instance when neither title query matched it.
     */
    public String getActionTitle(String key) {
        return (String)actionsTitles.get(key);
    }
}
