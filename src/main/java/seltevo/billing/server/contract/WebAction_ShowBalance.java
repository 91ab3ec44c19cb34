/*
 * Builds a monthly balance report for one contract as XML under rootNode. The contract comes from
 * the "clid" request attribute, and the month and year come from request parameters that default
 * to the current date. Four queries run in turn: the balance change, the payments, the charges and
 * the service accounts. Each row becomes a child element and its amount is added to a running
 * float total. After any failure the totals gathered so far are still written, along with an error
 * status and the exception message.
 */
package seltevo.billing.server.contract;

import seltevo.billing.common.CommonUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

public class WebAction_ShowBalance extends ActionBase {

    public void doAction() {

        Element date;

        PreparedStatement ps;
        ResultSet rs;

        Calendar nowDate = new GregorianCalendar();
        rootNode.setAttribute("status", "");

// parse request params
        int clid = (Integer) request.getAttribute("clid");
        // Calendar.MONTH counts from 0, so 1 is added to match the 1–12 month numbers used in the
        // queries.
        int mm = CommonUtils.parseIntString( request.getParameter("month"), nowDate.get(Calendar.MONTH) + 1);
        int yy = CommonUtils.parseIntString( request.getParameter("year"), nowDate.get(Calendar.YEAR));


// create "date" node
        date = createElement( rootNode, "date" );
        date.setAttribute("month", mm+"");
        date.setAttribute("year", yy+"");

// create years list
        int year = (new GregorianCalendar()).get(Calendar.YEAR);
        // The list holds the current year and the three before it, newest first; for year Y the
        // values are Y, Y-1, Y-2, Y-3.
        for (int i = year; i > (year - 4); i--) {
            Element element = createElement(date, "year");
            element.setAttribute("value", i + "");
        }
        
// create balance node
        Element balance = createElement( rootNode, "balance" );

        Element accounts = createElement( balance, "accounts" );
        Element payments = createElement( balance, "payments" );
        Element charges = createElement( balance, "charges" );


        // In the balance attributes, summa1 is the balance change, summa2 the payments, summa3 the
        // accounts, summa4 the charges and summa5 the result.
        float summa1 = 0, summa2 = 0, summa3 = 0, summa4 = 0, summa5 = 0;
        try {
            
            //--- read summa1 (изменение баланса)
            query = "SELECT summa1 FROM contract_balance WHERE  cid=? and mm=? and yy=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, clid);
            ps.setInt(2, mm);
            ps.setInt(3, yy);
            rs = ps.executeQuery();
            // If contract_balance has no row for the month, summa1 stays 0; if it has several, the
            // last one read wins.
            while (rs.next()) {
                summa1 = rs.getFloat(1);
            }
            rs.close();

            //--- read payments
            query = "SELECT t2.title, summa FROM contract_payment as t1, contract_payment_types as t2 WHERE  t1.pt=t2.id AND t1.cid=? AND month(t1.dt)=? AND year(dt)=? ORDER BY dt";
            ps = con.prepareStatement(query);
            ps.setInt(1, clid);
            ps.setInt(2, mm);
            ps.setInt(3, yy);
            rs = ps.executeQuery();
            while (rs.next()) {
                float value = rs.getFloat(2);
                Element payment = createElement(payments, "payment");
                payment.setAttribute("title", rs.getString(1));
                payment.setAttribute("value", value + "");
                summa2 += value;
            }
            rs.close();
            

            //--- read charges
            query = "SELECT t2.title, summa FROM contract_charge as t1, contract_charge_types as t2 WHERE t1.pt=t2.id AND t1.cid=? AND month(t1.dt)=? AND year(dt)=? ORDER BY dt";
            ps = con.prepareStatement(query);
            ps.setInt(1, clid);
            ps.setInt(2, mm);
            ps.setInt(3, yy);
            rs = ps.executeQuery();
            while (rs.next()) {
                float value = rs.getFloat(2);
                Element charge = createElement(charges, "charge");
                charge.setAttribute("title", rs.getString(1));
                charge.setAttribute("value", value + "");
                summa4 += value;
            }
            rs.close();

            //--- read accounts
            query = "SELECT t2.title, t1.summa FROM contract_account as t1, service as t2 WHERE t1.sid=t2.id AND cid=? AND mm=? AND yy=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, clid);
            ps.setInt(2, mm);
            ps.setInt(3, yy);
            rs = ps.executeQuery();
            while (rs.next()) {
                float value = rs.getFloat(2);
                Element account = createElement(accounts, "account");
                account.setAttribute("title", rs.getString(1));
                account.setAttribute("value", value + "");
                summa3 += value;
            }
            rs.close();


        } catch (Exception e) {
            // The partially filled balance node is kept; the status attribute and the message text
            // mark the failure for the page.
            e.printStackTrace();
            rootNode.setAttribute("status", "error");
            rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(e.getLocalizedMessage()));
        }

        // находим итоговые суммы
        summa5 =  summa1 + summa2 - summa3 - summa4;
        

// set balance summa's
        balance.setAttribute("summa1", summa1 + "");
        balance.setAttribute("summa2", summa2 + "");
        balance.setAttribute("summa3", summa3 + "");
        balance.setAttribute("summa4", summa4 + "");
        balance.setAttribute("summa5", summa5 + "");
        
    }
}
