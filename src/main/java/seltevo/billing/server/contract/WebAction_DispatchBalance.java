/*
 * Shows and saves a contract's balance dispatch from web request parameters. The dispatch named by
 * "id" is loaded through DispatchManager and written into a "dispatch" element, but only when it
 * belongs to the current contract cid. On the "save" command the title, mail list and day-of-week
 * mask are checked in order, and the first failure sets an error status. When all three pass, a
 * new DispatchBalance is filled, stored with updateUserDispatch and the browser is redirected to
 * the dispatch editor.
 */
package seltevo.billing.server.contract;

import seltevo.billing.common.MaskUtils;
import seltevo.billing.server.contract.bean.DispatchBalance;
import seltevo.billing.server.mail.bean.DispatchManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class WebAction_DispatchBalance extends ActionBase {

    @Override
    public void doAction() throws SQLException {
        // читаем данные запроса
        String id = getParameter("id", "");
        // The same "id" parameter is read twice: as text for updateUserDispatch and as a number
        // (default -1) for the lookup.
        int id_int= getIntParameter("id", -1);
        String command = getParameter("command", "");
        String title = getParameter("title", "");
        String mails = getParameter("mails", "");
        // The default "1-7" covers days 1 through 7, which is the range MaskUtils(1, 7) accepts
        // below.
        String dayOfWeek = getParameter("dw", "1-7");
        String balanceLimit = getParameter("balance_limit", "");
        int status = getIntParameter("status", 0);
        int type = getIntParameter("type", -1);

        rootNode.setAttribute("command", command);

        // создаем экземпляры классов
        DispatchManager dm = new DispatchManager(con);

        Element dispatch = createElement(rootNode, "dispatch");
        // заполняем тэг "dispatch" начальными значениями
        dispatch.setAttribute("id", id);
        dispatch.setAttribute("type", String.valueOf(type));


        // The result is cast to DispatchBalance, so the id is expected to name a balance-type
        // dispatch.
        DispatchBalance db = (DispatchBalance)dm.getUserDispatch(id_int);
        // a dispatch of another contract is a wrong id: it is neither shown nor saved
        if (db != null && db.getContractID() != cid)
            id = null;
        else if (db != null)
            db.addInfo(dispatch);

        // id can only be null here after the ownership check above; a missing or negative type
        // also leads to the error branch.
        if (id != null && type >= 0) {
            // если нажата кнопка "Сохранить"
            if (command.equals("save")) {
                // Only the first failing check sets its message, and nothing is saved when any
                // check fails.
                if (title.length() == 0)
                    setErrorStatus("Укажите название рассылки");
                else if (mails.length() == 0)
                    setErrorStatus("Укажите адреса");
                else if (new MaskUtils(1, 7).stringToLong(dayOfWeek) == 0L)
                    setErrorStatus("Неверные дни недели");
                else {
                    // заполняем объект значениями
                    db = new DispatchBalance();
                    // The mask is computed again from the same string that already passed the
                    // non-zero check.
                    db.setDaysOfWeek(new MaskUtils(1, 7).stringToLong(dayOfWeek));
                    db.setMailList(mails);
                    db.setTitle(title);
                    db.setDispatchType(type);
                    db.setStatus(status);
                    db.setContractID(cid);

                    // пытаемся распарсить значение лимита
                    try {
                        // An empty or non-numeric limit throws inside parseFloat, so
                        // setBalanceLimit is skipped and the bean keeps its own default.
                        db.setBalanceLimit( new Float(Float.parseFloat(balanceLimit)) );
                    } catch (Exception ex) {
                    }

                    // сохраняем рассылку
                    dm.updateUserDispatch( id, db);

                    // осуществляем перенаправление
                    try {
                        // The redirect happens only after a save; if it fails, the stack trace is
                        // printed and the page is rendered normally.
                        getResponse().sendRedirect( DispatchManager.editorURL );
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        else
            setErrorStatus("Ошибка в параметрах запроса.");
    }
}
