/*
 * Checks the installation's license: the constructor decrypts RSA-encrypted license strings from
 * SetupData with a private key also kept there. It stores the main license number, version and
 * firm name, plus ModuleLicense entries per module, and _keysOK records whether this worked.
 * normalize() is called repeatedly, and about one call in four it queries the database. It returns
 * a message for the first module without a current license or over its licensed contract count,
 * otherwise null. Contract counts are cached per module and recomputed only when the integer from
 * normalize's first query changes between checks.
 */
package seltevo.billing.server.admin;

import seltevo.billing.common.CommonUtils;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceUtils;
import seltevo.billing.server.service.bean.Service;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.TimeUtils;
import seltevo.billing.server.util.Utils;

import gnu.crypto.key.rsa.GnuRSAPrivateKey;
import gnu.crypto.sig.rsa.RSA;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

public class LM
{
    private SetupData _setup;
    private boolean _keysOK = true;
    private String _firmName;
    private String _licenseNumber;
    private String _licenseVersion;
    private HashMap _modulesLicenses = new HashMap();
    /**
     * License numbers of module entries already seen; a repeated number is skipped even if its
     * first occurrence was rejected for naming a different main license.
     */
    private HashSet _modulesLicenseNumbers = new HashSet();
    /**
     * Starts at -1, so the first check in normalize almost always recomputes the contract counts.
     */
    private int _lastContractServiceCount = -1;
    /**
     * Module name to the number of distinct active contracts last counted for it; read by every
     * check and rewritten only on refresh.
     */
    private HashMap _modulesContractCount = new HashMap();

    public LM(SetupData setup)
    {
        _setup = setup;
        // выборка из настроечного файла закодированного приватного ключа
        String prvKey = _setup.getStringValue(Utils.swapWords("il.ceky"));
        String licence = null;
        if(prvKey != null)
        {
            try
            {
                // The key and each license value are hex strings; each license is RSA-decrypted as
                // one big integer, and its bytes are read as Cp1251 text.
                PrivateKey privateKey = GnuRSAPrivateKey.valueOf(Utils.hexStringToBytes(prvKey));
                licence = setup.getStringValue(Utils.swapWords("il.ceknrle"));
                if(licence != null)
                {
                    BigInteger decryptedLic = RSA.decrypt(privateKey, new BigInteger(Utils.hexStringToBytes(licence)));
                    licence = new String(decryptedLic.toByteArray(),"Cp1251");
                    // The main license text is split on underscores into two prefix tokens, then
                    // number, version and firm name, so a firm name containing an underscore keeps
                    // only its first segment.
                    if(licence.startsWith(Utils.swapWords("gbibllni_geknrle")))
                    {
                        StringTokenizer st = new StringTokenizer(licence, "_");
                        st.nextToken(); // стандартная приставка
                        st.nextToken(); // стандартная приставка
                        _licenseNumber = st.nextToken();
                        _licenseVersion = st.nextToken();
                        _firmName = st.nextToken();
                    }
                    // Module licenses are read whenever the main license value is present, even if
                    // its prefix did not match.
                    Hashtable pairs = setup.getValuesWithPrefix(Utils.swapWords("ileccne"));
                    Iterator it = pairs.entrySet().iterator();
                    while(it.hasNext())
                    {
                        Map.Entry pair = (Map.Entry)it.next();
                        licence = (String) pair.getValue();
                        decryptedLic = RSA.decrypt(privateKey, new BigInteger(Utils.hexStringToBytes(licence)));
                        licence = new String(decryptedLic.toByteArray(), "Cp1251");
                        if(licence!= null && licence.startsWith(Utils.swapWords("gbibllnig")))
                        {
                            StringTokenizer st = new StringTokenizer(licence, "_");
                            st.nextToken(); // стандартная приставка
                            // стандартная гарантированная структура записи дополнительного лицензионного ключа
                            if(st.nextToken().equals("module")) // в случае, если записана строка, указывающая на модуль
                            {
                                String licenceNum  = st.nextToken();
                                if(!_modulesLicenseNumbers.contains(licenceNum))
                                {
                                    // The number is recorded before the main-license test below,
                                    // so a later duplicate is ignored whatever the outcome here.
                                    _modulesLicenseNumbers.add(licenceNum);
                                    String kernelLicenseNumber = st.nextToken();
                                    // If the main license lacked its prefix, _licenseNumber is
                                    // null here and this call throws, which the catch turns into
                                    // _keysOK = false.
                                    if(_licenseNumber.equals(kernelLicenseNumber))
                                    {
                                        String moduleName = st.nextToken();
                                        String contractCount = st.nextToken();
                                        Calendar toDate = TimeUtils.parseCalendar(st.nextToken(),"dd.MM.yyyy");
                                        // Several entries for one module merge into one
                                        // ModuleLicense, so their contract counts add up while
                                        // they are valid.
                                        ModuleLicense moduleLic = (ModuleLicense)_modulesLicenses.get(moduleName);
                                        if(moduleLic == null)
                                        {
                                            moduleLic = new ModuleLicense();
                                            _modulesLicenses.put(moduleName,moduleLic);
                                        }
                                        moduleLic.addLicense(new License(toDate, CommonUtils.parseIntString(contractCount,0)));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // Any exception, such as malformed hex or too few tokens, marks the keys unusable;
                // fields already set before the failure keep their values.
                _keysOK = false;
            }
        }
        else
        {
            _keysOK = false;
        }
        // Even with no exception, the keys count as usable only if the main license supplied both
        // a number and a version.
        _keysOK = _licenseNumber!=null && _licenseVersion!=null && _keysOK;
    }

    public String getFirmTitle()
    {
        return _firmName;
    }

    /**
     * Returns null when the check is skipped or finds nothing, otherwise a message to show; a
     * fresh time-seeded Random makes roughly one call in four do the work.
     */
    public String normalize()
    {
        String result = null;
        Random rnd = new Random(System.currentTimeMillis());
        if (rnd.nextInt(4) == 2)
        {
            if (!_keysOK)
            {
                // Bad keys give a fixed message without touching the database.
                result = Utils.swapWords("\u0448\u043e\u0431\u0438\u0430\u043a\u0437 \u0433\u0430\u0443\u0440\u043a\u0437 \u0438\u043b\u043a\u0447\u044e\u0439\u0435");
            }
            if (result == null)
            {
                Connection con = _setup.getDBConnectionFromPool();
                try
                {
                    boolean refresh = true;
                    ResultSet rs = con.prepareStatement(Utils.swapWords("ESELTCC UOTN*( )RFMOc nortca_tesvrcie")).executeQuery();
                    if (rs.next())
                    {
                        // Example: a value of 120 on two checks in a row sets refresh to false, so
                        // cached counts are reused; if the query returns no row, refresh stays
                        // true.
                        refresh = !(_lastContractServiceCount == rs.getInt(1));
                        _lastContractServiceCount = rs.getInt(1);
                    }

                    rs = con.prepareStatement(Utils.swapWords("ESELTC* F OR Momudel")).executeQuery();
                    while (rs.next())
                    {
                        String moduleName = rs.getString("name");
                        // Module rows are read by their name column, and the loop stops at the
                        // first module that yields a message.
                        if ((result = checkModuleLicense(con, moduleName, refresh)) != null)
                            break;
                    }
                }
                catch (Exception ex)
                {
                    // Errors are only printed, so the result can stay null even though later
                    // modules were never checked.
                    ex.printStackTrace();
                }
                finally
                {
                    _setup.returnConToPool(con);
                }
            }
        }
        return result;
    }

    /**
     * Missing and fully expired licenses give the same message; the count limit applies only when
     * an entry is valid, and a valid total of 0 means no limit. Example: valid entries of 50 and
     * 30 allow 80 contracts, so 81 gives the second message.
     */
    private String checkModuleLicense(Connection con, String moduleName, boolean refresh) throws SQLException
    {
        String result = null;
        ModuleLicense lic = (ModuleLicense)_modulesLicenses.get(moduleName);
        if(lic == null)
        {
            result = new StringBuffer().append(Utils.swapWords("\u044b\u0412\u043d  \u0435\u043c\u0438\u0435\u0435\u0435\u0442\u0430 \u0442\u043a\u0432\u0438\u043e\u043d \u0439\u0438\u043b\u0435\u0446\u0437\u043d\u0438\u0438\u0434 \u044f\u043b\u043c \u0434\u043e\u043b\u0443\u044f")).append(" ").append(moduleName).toString();
        }
        else
        {
            // Counted before the validity test, so the cache is refreshed even for modules whose
            // licenses have expired.
            int contractCount = countContractsForModule(con, moduleName, refresh);
            int competentCount = lic.getCompetentContractCount();
            if(!lic.hasValidLicense())
                result = new StringBuffer().append(Utils.swapWords("\u044b\u0412\u043d  \u0435\u043c\u0438\u0435\u0435\u0435\u0442\u0430 \u0442\u043a\u0432\u0438\u043e\u043d \u0439\u0438\u043b\u0435\u0446\u0437\u043d\u0438\u0438\u0434 \u044f\u043b\u043c \u0434\u043e\u043b\u0443\u044f")).append(" ").append(moduleName).toString();
            else if(competentCount!=0 && contractCount > competentCount)
                result = new StringBuffer().append(Utils.swapWords("\u043e\u043a\u0438\u043b\u0435\u0447\u0442\u0441\u043e\u0432\u0434 \u0433\u043e\u0432\u043e\u0440\u043e\u0432\u043e\u043b \u0446\u0438\u043d\u0435\u0438\u0437 \u0438\u0440\u043f\u0432\u0435\u0448\u044b\u043d\u0435 \u043e\u043b\u0434 \u044f\u043e\u043c\u0443\u0434\u044f\u043b ")).append(" ").append(moduleName).toString();
        }
        return result;
    }

    /**
     * Counts distinct contracts with a service from any module row of this name that is active
     * today, where each of the start and end dates is either null or encloses the current date.
     */
    private int countContractsForModule(Connection con, String moduleName, boolean refresh) throws SQLException
    {
        int result = 0;
        if(refresh)
        {
            ModuleAndServiceUtils msu = new ModuleAndServiceUtils(con);
            ArrayList modules = msu.getModules(moduleName);
            // Starting with -1 keeps the IN list non-empty when no module or service matches.
            StringBuffer sids = new StringBuffer("-1");
            for(int i = 0; i < modules.size(); i++)
            {
                BGModule module = (BGModule)modules.get(i);
                ArrayList services = msu.getServices(module.getID());
                for(int k = 0; k < services.size(); k++)
                {
                    Service service = (Service)services.get(k);
                    sids.append(",");
                    sids.append(service.getId());
                }
            }
            StringBuffer query = new StringBuffer("SELECT cid FROM contract_service ");
            query.append("WHERE ( date1 IS NULL OR date1 <= CURDATE() ) AND ( date2 IS NULL OR date2 >= CURDATE() ) ");
            query.append("AND sid IN ( ");
            query.append(sids);
            query.append(") GROUP BY cid");
            ResultSet rs = con.createStatement().executeQuery(query.toString());
            // With GROUP BY cid each row is one contract, so the last row number is the count; for
            // example, contracts 7, 9 and 12 give 3. With no rows the cached value stays as it
            // was, and a module never cached returns 0.
            if(rs.last())
                _modulesContractCount.put(moduleName, new Integer(rs.getRow()));
        }
        Integer resultInteger = (Integer)_modulesContractCount.get(moduleName);
        if(resultInteger != null)
            result = resultInteger.intValue();
        return result;
    }
}
