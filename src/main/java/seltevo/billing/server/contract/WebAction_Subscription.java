/*
 * Handles a contract's mail subscriptions page. The "delete" command removes a dispatch only if it
 * belongs to the current contract, then rebuilds the list. The "new" and "edit" commands redirect
 * to the editor action of the chosen dispatch type. Any other command just builds the list. The
 * list has two parts: the dispatch types available for the contract's modules, each titled with
 * its module name, and the dispatches the contract already has.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.mail.WebActionBase;
import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.mail.bean.DispatchReference;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.service.bean.BGModule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class WebAction_Subscription extends WebActionBase {

    @Override
    public void doAction() {

        int type = getIntParameter("type", -1);

        DispatchManager dm=new DispatchManager(con);
        ContractUtils    cu=new ContractUtils(con);
        String command = getParameter("command", "");

        // After a delete the list is rebuilt whether or not anything was removed, so an id from
        // another contract just shows the list unchanged.
        if (command.equals("delete")) {
            int id = getIntParameter("id", -1);
            UserDispatch dsp = dm.getUserDispatch(id);
            // only a dispatch of this contract is deleted
            if (dsp != null && dsp.getContractID() == cid)
                dm.deleteDispatch(id);
            buildDispatchList(dm, cu);
        }
        else if ( command.equals("new") || command.equals("edit") ) {
            String id = getParameter("id");

            // Without an "id" parameter nothing is redirected and no list is built, so the page
            // gets no dispatch elements.
            if(id!=null) {
                // The redirect may be null when the type is 0 or less or has no reference.
                String redirect = getEditorRedirect(dm, type, id);
                try {
                    getResponse().sendRedirect(redirect);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        else {
            buildDispatchList(dm, cu);
        }

    }


    // builds the editor URL for the given dispatch type, or null if the type is unknown
    private String getEditorRedirect(DispatchManager dm, int type, String id) {

        String result = null;

        // Example: for module M, module ID 3, action A, id "5" and reference ID 7, the result is
        // "webexecuter?module=M&mid=3&action=A&id=5&type=7". The type comes from the reference,
        // not from the raw parameter.
        if(type > 0) {
            DispatchReference dr=dm.getReference(type);
            if(dr!=null){
                StringBuffer query=new StringBuffer("webexecuter?module=");
                query.append(dr.getModule());
                query.append("&mid=");
                query.append(dr.getModuleID());
                query.append("&action=");
                query.append(dr.getWebAction());
                query.append("&id=");
                query.append(id);

                query.append("&type=");
                query.append(dr.getID());

                result = query.toString();
            }
        }

        return result;
    }

    private void buildDispatchList( DispatchManager dm, ContractUtils cu ) throws DOMException {

        HashMap moduleTitles = new HashMap();

        Vector modules=cu.getContractModules( cid );
        // The list starts with "0" so it is never empty; for modules 3 and 5 it becomes "0,3,5"
        // and is passed to getReferences as text.
        StringBuffer mids=new StringBuffer("0");

        Iterator it = modules.iterator();
        while (it.hasNext()){
            BGModule module=(BGModule)it.next();
            mids.append(",");
            mids.append(module.getID());
            // Module titles are keyed by module ID so that each dispatch reference below can find
            // its module's title.
            moduleTitles.put( new Integer(module.getID()), module.getTitle() );
        }

        //<!-- SELECT TYPE OF SUBSCRIPTION! (CREATE NEW) -->
        Vector references=dm.getReferences(mids.toString());

        Element dispatch_types = createElement(rootNode, "dispatch_types");

        it = references.iterator();
        while(it.hasNext()){
            DispatchReference dr=(DispatchReference)it.next();
            Element type = createElement(dispatch_types, "type");
            type.setAttribute("id", String.valueOf(dr.getID()));
            StringBuffer title = new StringBuffer();
            String moduleTitle = (String) moduleTitles.get(new Integer(dr.getModuleID()));
            // A reference whose module is not among the contract's modules keeps its bare title;
            // otherwise it shows as "Module :: Reference".
            if(moduleTitle!=null){
                title.append( moduleTitle );
                title.append(" :: ");
            }
            title.append(dr.getTitle());
            type.setAttribute("title", title.toString());
        }

        //<!-- SUBSCRIPTION CONFIGURATION! (show all subscriptions) -->

        Element dispatches = createElement(rootNode, "dispatches");

        // The existing dispatches are listed for the current contract cid, separately from the
        // types that can be created.
        Vector userDispatches=dm.getUserDispatches(cid);

        it = userDispatches.iterator();
        while(it.hasNext()) {
            UserDispatch dsp=(UserDispatch)it.next();

            Element dispatch = createElement(dispatches, "dispatch");
            dispatch.setAttribute("id", String.valueOf(dsp.getID()));
            dispatch.setAttribute("type", String.valueOf(dsp.getDispatchType()));
            dispatch.setAttribute("mails", dsp.getMailList());
            dispatch.setAttribute("status",String.valueOf(dsp.getStatus()));
            dispatch.setAttribute("title", dsp.getTitle());
        }
    }

    /**
     * Раздел подписки на рассылку
     */
    private void subscription() {
    }
}
