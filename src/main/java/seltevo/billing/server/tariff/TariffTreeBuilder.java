package seltevo.billing.server.tariff;

import seltevo.billing.server.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Reads and writes tariff trees through the given connection. A tariff_tree row may name a parent
 * tree. Each module's part of a tree is a module_tariff_tree row (an mtree) that owns mtree_node
 * rows. Every method catches and prints its own exceptions, so callers only ever see the fallback
 * value (-1, 0, null or an empty string).
 */
public class TariffTreeBuilder
{
    // Режимы получения дерева
    public static final int TREE_FOR_TP   = 1; // в качесва параметра задается id тарифного плана
    public static final int TREE_FOR_CID  = 2; // в качесва параметра задается id договора

    private Connection con; // соединение с базой

    public TariffTreeBuilder(Connection con)
    {
        this.con = con;
    }

    /**
     * Возвращает конфигурацию дерева для модуля
     */
    public byte[] getModuleTariffConfig(String module)
    {
        byte[] result = null;
        try{
            String query = "SELECT data FROM tariff_tree_config WHERE module=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1,module);
            ResultSet rs = ps.executeQuery();
            // Only the first row is used. With no row, or on any error, null is returned.
            if(rs.next()){
                result = rs.getBytes(1);
            }
            ps.close();
        }catch(Exception ex){ex.printStackTrace();}
        return result;
    }

    /**
     * Получает id текущего дерева для заданного режима и параметра
     *
     * @param mode режим получения дерева
     * @param param id объекта договор/тарифныйплан (зависит от режима)
     * @return tree id >0 - если найдено дерево, -1 в противном случае
     */
    public int getTree(int mode, int param)
    {
        // -1 means either that no link row exists or that the query failed; callers cannot tell
        // these apart.
        int result=-1;
        try{
            String query = null;
            if (mode == TariffTreeBuilder.TREE_FOR_CID) {
                query = "SELECT tree_id FROM contract_tree_link WHERE cid=?";
            }else if(mode == TariffTreeBuilder.TREE_FOR_TP){
                query = "SELECT tree_id FROM tariff_tree_link WHERE tpid=?";
            }

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1,param);
            ResultSet rs = ps.executeQuery();
            // Only the first link row is read. linkTree deletes before inserting, so links made
            // through it leave one row per cid or tpid.
            if(rs.next()){
                result = rs.getInt(1);
            }
            ps.close();
        }catch(Exception ex){ex.printStackTrace();}
        return result;
    }

    /**
     * Связывает tariff_tree с указанным mode (и параметром param)
     *
     * @param id id дерева для связывания
     * @param mode режим получения дерева
     * @param param id объекта договор/тарифныйплан (зависит от режима)
     */
    public void linkTree(int id, int mode, int param)
    {
        try{
            String query;
            PreparedStatement ps;

            // Удаляеи старую связку
            query = null;
            ps = null;
            // query is prepared as DELETE and then overwritten with the matching INSERT, which
            // runs below. The old link must be deleted first so that the param ends up with a
            // single link.
            if (mode == TariffTreeBuilder.TREE_FOR_CID) {
                query = "DELETE FROM contract_tree_link WHERE cid=?";
                ps = con.prepareStatement(query);
                query = "INSERT INTO contract_tree_link ( cid, tree_id ) VALUES ( ?, ? )";
            }else if(mode == TariffTreeBuilder.TREE_FOR_TP){
                query = "DELETE FROM tariff_tree_link WHERE tpid=?";
                ps = con.prepareStatement(query);
                query = "INSERT INTO tariff_tree_link ( tpid, tree_id ) VALUES ( ?, ? )";
            }
            ps.setInt(1,param);
            ps.executeUpdate();
            ps.close();

            // создаем новую
            ps = con.prepareStatement(query);
            ps.setInt(1,param);
            ps.setInt(2,id);
            ps.executeUpdate();
            ps.close();

        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Создает записи в таблице tariff_tree
     *
     * @param parent_tree root_id дерева из которого берутся узлы
     * @param mid_list список id(module_config) для которых создаются запиcи
     * @return id созданного дерева, либо -1 в случае ошибки
     */
    public int createTree(int parent_tree, Vector mid_list)
    {
        int result=-1;
        try{

            String query;
            PreparedStatement ps;

            // Создаем запись дерева
            query = "INSERT INTO tariff_tree ( parent_tree ) VALUES ( ? ) ";
            ps = con.prepareStatement(query);
            ps.setInt(1,parent_tree);
            ps.executeUpdate();
            ps.close();
            int tree_id = Utils.lastInsertId(con);

            // создаем записи в module_tariff_tree для каждого модуля
            for(int i=0;i<mid_list.size();i++){
                // mid_list must hold Integer elements. If it fails partway, the rows already
                // inserted stay and -1 is still returned.
                Integer mid = (Integer)mid_list.get(i);
                query = "INSERT INTO module_tariff_tree ( mid, tree_id ) VALUES ( ?, ? )";
                ps = con.prepareStatement(query);
                ps.setInt(1,mid.intValue());
                ps.setInt(2, tree_id);
                ps.executeUpdate();
                ps.close();
            }
            // result is set only after every module row has been inserted.
            result=tree_id;

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Делает запрос к mtree в модуле mid в дереве tree_id. При отсутствии записи для
     * данного модуля ее еще создает.
     * Результат записывает в переданный tree, id module_tariff_tree заносится в атрибут id
     *
     * @param tree_id дерево из которого берутся данные
     * @param mid идентификатор модуля который запрашивает данные
     * @param tree ссылка на узел tree в который будут переданы данные
     * @param editable данные из этого дерева доступны для редактирования
     */
    public synchronized void addMTreeItems(int tree_id, int mid, Element tree, boolean editable, int deep)
    {
        try {

            PreparedStatement ps;
            ResultSet rs;
            String query;

            // получаем id дерева иерархически выше
            query = "SELECT parent_tree FROM tariff_tree WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, tree_id);
            rs = ps.executeQuery();
            if (rs.next()) {
                int parent_tree = rs.getInt(1);
                // parent_tree 0 marks a root tree and ends the recursion.
                if (parent_tree != 0) // если есть выше - то добавляем их тоже
                {
                    addMTreeItems(parent_tree, mid, tree, false, deep + 1);
                }
            }
            ps.close();

            // получаем данные дерева для данного модуля
            query = "SELECT id FROM module_tariff_tree WHERE mid=? AND tree_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, mid);
            ps.setInt(2, tree_id);
            rs = ps.executeQuery();
            if (rs.next()) {
                int mtree = rs.getInt(1);
                tree.setAttribute("id", String.valueOf(mtree));
                // получаем ветки из дерева для данного модуля
                query = "SELECT id, type, parent_node, data FROM mtree_node WHERE mtree_id=? ORDER BY pos";
                ps = con.prepareStatement(query);
                ps.setInt(1, mtree);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Element item = Utils.createElement(tree, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("type", rs.getString(2));
                    item.setAttribute("parent", rs.getString(3));
                    item.setAttribute("data", rs.getString(4));
                    item.setAttribute("editable", String.valueOf(editable));
                    item.setAttribute("deep", String.valueOf(deep));
                }
                ps.close();

            } else { // этот модуль не имеет данных в этом дереве
                // создаем новую ветку для этого модуля с этим деревом

                // create module_tariff_tree
                query = "INSERT INTO module_tariff_tree( mid, tree_id ) VALUES(?,?)";
                ps = con.prepareStatement(query);
                ps.setInt(1, mid);
                ps.setInt(2, tree_id);
                ps.executeUpdate();
                tree.setAttribute("id", String.valueOf(Utils.lastInsertId(con)));
                ps.close();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Возвращает описание дерева, и его родителя (если он есть)
     *
     * @param tree_id id запрашиваемого дерева
     * @param el ссылка на элемент xml в элемент которого будут занесены данные
     */
    public void getTreeInfo(int tree_id, Element el)
    {
         // ref stays empty when the tree is linked to neither a plan nor a contract.
         String ref="";
         String query;
         PreparedStatement ps;
         ResultSet rs;
         try{

            // A tariff plan link is checked first. The contract link is tried only if no plan link
            // is found.
            query = "SELECT t1.title FROM tariff_plan AS t1, tariff_tree_link AS t2 WHERE t2.tree_id=? AND t2.tpid=t1.id";
            ps = con.prepareStatement(query);
            ps.setInt(1, tree_id);
            rs = ps.executeQuery();
            if (rs.next()) {
                ref = "Тарифный план '" + rs.getString(1) + "'";
            }else{
                query = "SELECT t1.title FROM contract AS t1, contract_tree_link AS t2 WHERE t2.tree_id=? AND t2.cid=t1.id";
                ps = con.prepareStatement(query);
                ps.setInt(1, tree_id);
                rs = ps.executeQuery();
                if(rs.next()){
                    ref = "Тариф для договора '" + rs.getString(1) + "'";
                }
            }

            el.setAttribute("ref", ref);

            // parent is written as stored, so "0" means no parent. The attribute is not set at all
            // if the tree row is missing.
            query = "SELECT parent_tree FROM tariff_tree WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, tree_id);
            rs = ps.executeQuery();
            if(rs.next()){
                el.setAttribute("parent", rs.getString(1));
            }

         }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Удаляет дерево.
     *   1. Проверяет, что на него нет ни одной ссылки от tariff_tree
     *   2. Если ссылок нет - удаляет ссылки на него в tariff_tree_link/contract_tree_link
     *
     * @param tree_id id дерева для удаления
     * @return сообщение о результате удаления
     */
    public String deleteTree(int tree_id)
    {
        // The report doubles as the flag for the check: it stays empty only when no child tree was
        // found.
        StringBuffer report = new StringBuffer();
        try{

            String query;
            PreparedStatement ps;
            ResultSet rs;

            // 1.
            query = "SELECT id FROM tariff_tree WHERE parent_tree=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, tree_id);
            rs = ps.executeQuery();
            while (rs.next()) {
                int child_id = rs.getInt(1);
                Element el = Utils.createDocument().createElement("el");
                getTreeInfo(child_id, el);

                report.append("Дерево имеет потомка: ");
                report.append(el.getAttribute("ref"));
                report.append("\n");

            }

            // Only the link rows are removed. The tariff_tree row, its module rows and its nodes
            // are not touched here.
            if(report.length()==0){
                // 2.
                query = "DELETE FROM tariff_tree_link WHERE tree_id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, tree_id);
                ps.executeUpdate();

                query = "DELETE FROM contract_tree_link WHERE tree_id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, tree_id);
                ps.executeUpdate();
            }else{
                report.append("Удаление не возможно.");
            }
        }catch(Exception ex){
            // The error text is appended after any child lines already collected, so a failure
            // always returns a non-empty report.
            report.append("Ошибка удаления дерева с кодом:" + tree_id);
            ex.printStackTrace();
        }
        return report.toString();
    }


    /**
     * Создает новый узел в дереве, всталяет его в конец списка
     * Возвращает id созданного узла
     *
     * @param mtree id дерева создаваемого узла
     * @param parent код внутри которого создается узел
     * @param type тип узла
     * @return -1 в случае ошибки и код узла в случае успеха
     */
    public int createMtreeNode(int mtree, int parent, String type) {
        // The new node goes after its siblings, at MAX(pos)+1. With no siblings MAX is SQL NULL,
        // getInt gives 0, and the first child gets pos 1. A failed lookup also gives 0 and so pos
        // 1.
        int pos = getMaxPosIntNode(parent);
        pos++;

        String query = "INSERT INTO mtree_node( parent_node, mtree_id, type, pos ) VALUES( ?, ? ,?, ? )";
        PreparedStatement ps;
        int result = -1;
        try {
            ps = con.prepareStatement(query);
            ps.setInt(1, parent);
            ps.setInt(2, mtree);
            ps.setString(3, type);
            ps.setInt(4, pos);
            ps.executeUpdate();
            // The id is read right after the insert, before updateMTreeModifTime runs its own
            // statements.
            result = Utils.lastInsertId(con);

            updateMTreeModifTime(mtree);
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("Ошибка создания узла: ").
                               append("MTREE:").append(mtree).append(" ;").
                               append("parent:").append(parent).append(" ;").
                               append("type:").append(type).toString());
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Обновляет содержимое узла
     *
     * @param id код узла для обновления
     * @param data содержимое которое устанавливается узлу
     */
    public void updateMtreeNode(int id, String data) {

        try {
            String query = "UPDATE mtree_node SET data=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, data);
            ps.setInt(2, id);
            ps.executeUpdate();

            // The mtree is stamped after the write. If the node is not found, the id is -1, no
            // module_tariff_tree row matches, and nothing is stamped.
            updateMTreeModifTime(getMtreeIdForNode(id));

        } catch (Exception ex) {
            System.err.println(new StringBuffer().
                               append("Ошибка обновления содержания узла:").
                               append(id).
                               append(" ;").
                               append("data:").
                               append(data).toString());
            ex.printStackTrace();
        }

    }

    /**
     * Удаляет ветку, содержащую код и все ее содержимое.
     *
     * @param code код узла, который необходимо удалить.
     */
    public void deleteMtreeNode(int code)
    {
        try {

            // The stamp must come before the delete, because the mtree id is looked up through the
            // node row, which is gone afterwards.
            updateMTreeModifTime(getMtreeIdForNode(code));

            // удаляем детей
            String query = "SELECT id FROM mtree_node WHERE parent_node=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1,code);
            ResultSet rs = ps.executeQuery();
            // Children are deleted depth-first before the node itself, and each recursive call
            // stamps the mtree again.
            while(rs.next())
            {
                deleteMtreeNode(rs.getInt(1));
            }

            // удаляем сам узел
            query = "DELETE FROM mtree_node WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1,code);
            ps.executeUpdate();
        }catch(SQLException ex)
        {
            System.err.println("Ошибка удаления узла: " + code);
            ex.printStackTrace();
        }
    }

    /**
     * Модифицирует время модификации для modula_tariff_tree
     *
     * @param mtree_id код mtree для модификации
     */
    private void updateMTreeModifTime(int mtree_id)
    {
        // Finds the tree and module of this mtree, then stamps it and the matching mtrees of
        // descendant trees.
        try{
            String query = "SELECT tree_id, mid FROM module_tariff_tree WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1,mtree_id);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
                int tree_id = rs.getInt(1);
                int mid = rs.getInt(2);

                updateMTreeModifTime(mtree_id, tree_id, mid);

            }

        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Sets lm to the current millis. It then repeats for each tree whose parent_tree is tree_id,
     * using that tree's row for the same mid, so trees that inherit the changed nodes also look
     * modified. A child tree with no row for this module is skipped, and so are its own children.
     */
    private void updateMTreeModifTime(int mtree_id, int tree_id, int mid)
    {
        try{
            String query = "UPDATE module_tariff_tree SET lm=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setLong(1,System.currentTimeMillis());
            ps.setInt(2,mtree_id);
            ps.executeUpdate();

            // модифицируем все деревья которые имеют на это текущее дерево ссылки
            query = "SELECT id FROM tariff_tree WHERE parent_tree=?";
            ps = con.prepareStatement(query);
            ps.setInt(1,tree_id);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                int child_tree_id = rs.getInt(1);

                query = "SELECT id FROM module_tariff_tree WHERE tree_id=? AND mid=?";
                ps = con.prepareStatement(query);
                ps.setInt(1,child_tree_id);
                ps.setInt(2,mid);
                ResultSet rsMtreeData = ps.executeQuery();
                if(rsMtreeData.next()){
                    int child_mtree_id = rsMtreeData.getInt(1);
                    updateMTreeModifTime(child_mtree_id, child_tree_id, mid);
                }
            }

        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Возвращает id mtree для псосланного узла
     *
     * @param node_id id узла для которого получают данные
     * @return id mtree для указанного узла, либо -1 в случае проблем
     */
    private int getMtreeIdForNode(int node_id)
    {
        int result = -1;
        try{

            String query = "SELECT mtree_id FROM mtree_node WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1,node_id);
            ResultSet rs = ps.executeQuery();
            if(rs.next()){
                result = rs.getInt(1);
            }

        }catch(Exception ex){ex.printStackTrace();}
        return result;
    }

    /**
     * Возвращает дату последней модификации дерева treeId для модуля mid
     *
     * @param treeId id дерева tariff_tree
     * @param mid id модуля
     * @return время последней модификации {@code System.currentTimeMillis()}
     *   или 0 в случае проблем
     */
    public long getLastModificationTimeForTree(int treeId, int mid)
    {
        // The module_tariff_tree id is found first, then lm is read by that id. 0 is returned when
        // there is no row or on error.
        long result=0;
        try{
            String query = "SELECT id FROM module_tariff_tree WHERE mid=? AND tree_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, mid);
            ps.setInt(2, treeId);
            ResultSet rs = ps.executeQuery();
            if(rs.next()){
                int mtree_id = rs.getInt(1);
                query = "SELECT lm FROM module_tariff_tree WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1,mtree_id);
                rs = ps.executeQuery();
                if(rs.next()){
                    result = rs.getLong(1);
                }
            }

        }catch(Exception ex){ex.printStackTrace();}
        return result;
    }

    /**
     * Изменяет позицию узла
     *
     * @param code код узла который модифицируется
     * @param pos новая позиция узла
     */
    public void setNodePos(int code, int pos) {

         try {
            String query = "UPDATE mtree_node SET pos=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, pos);
            ps.setInt(2, code);
            ps.executeUpdate();

            // Same stamping rule as in updateMtreeNode.
            updateMTreeModifTime(getMtreeIdForNode(code));

        } catch (Exception ex) {
            System.err.println(new StringBuffer().
                               append("Ошибка установления позиции узла: ").
                               append(code).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Возвращает максимальную позицию внутри узла.
     *
     * @param code код узла, позиция внутри которого определяется
     * @return 0 в случае ошибки, позиция в случае успеха
     */
    private int getMaxPosIntNode(int code)
    {
        // Returns 0 both when the node has no children and on error, so the next position is 1.
        int result=0;
        try{
            String query = "SELECT MAX(pos) FROM mtree_node WHERE parent_node=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1,code);
            ResultSet rs = ps.executeQuery();
            if(rs.next()){
                result = rs.getInt(1);
            }

        }catch(Exception ex){
            System.err.println(new StringBuffer().
                               append("Ошибка получения максимальной позиции внутри узла: ").
                               append(code).toString());
            ex.printStackTrace();
        }
        return result;
    }

}
