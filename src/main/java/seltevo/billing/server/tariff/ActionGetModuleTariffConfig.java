/*
 * Writes the stored tariff configuration bytes of the module named by moduleName straight to the
 * HTTP response taken from the request attribute "response". contentType is set to "binary" only
 * when data exists; otherwise nothing is written, and exceptions are only printed.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

public class ActionGetModuleTariffConfig extends ActionBase {
    public void doAction() throws SQLException {

        String module = getParameter("moduleName", null);
        if (module != null) {
            TariffTreeBuilder ttb = new TariffTreeBuilder(con);
            HttpServletResponse response = (HttpServletResponse)request.getAttribute("response");
            try {
                byte[] data = ttb.getModuleTariffConfig(module);
                if (data != null) {
                    request.setAttribute("contentType", "binary");
                    response.getOutputStream().write(data);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
